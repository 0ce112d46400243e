/*
 * Copies cookies from an Apache HttpClient cookie store into the WebView's CookieManager for one
 * URL.
 */
package com.peldelia.emp.client.core.component.net;

import android.content.Context;
import android.webkit.CookieManager;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * 应用与 webview 之间的 cookie 同步
 */
public class ConnCookie {

	/**
	 * 把 cookieStore 里的 cookie 交给 webview，供其加载 url 时带上
	 */
	public static void syncToWebview(Context context, CookieStore cookieStore, String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (Cookie cookie : cookieStore.getCookies()) {
			// Only name, value and path are carried: name a, value 1 and path / give "a=1;
			// path=/". With no expiry, each one becomes a session cookie for the url's host.
			String value = cookie.getName() + "=" + cookie.getValue();
			if (cookie.getPath() != null) {
				value += "; path=" + cookie.getPath();
			}
			cookieManager.setCookie(url, value);
		}
		// Writes the cookies to persistent storage at once.
		cookieManager.flush();
	}
}

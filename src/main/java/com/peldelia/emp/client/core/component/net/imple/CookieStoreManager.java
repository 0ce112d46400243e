/*
 * Hands out one BasicCookieStore per host, made on first request, kept for the life of the process
 * and shared by all callers.
 */
package com.peldelia.emp.client.core.component.net.imple;

import android.net.Uri;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

import java.util.HashMap;
import java.util.Map;

/**
 * 每个主机一个 cookie 仓库
 */
public class CookieStoreManager {

	private static final Map<String, CookieStore> cookieStores = new HashMap<String, CookieStore>();

	public static synchronized CookieStore getCookieStore(String url) {
		String host = Uri.parse(url).getHost();
		CookieStore cookieStore = cookieStores.get(host);
		if (cookieStore == null) {
			cookieStore = new BasicCookieStore();
			cookieStores.put(host, cookieStore);
		}
		return cookieStore;
	}
}

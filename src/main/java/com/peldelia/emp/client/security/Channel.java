/*
 * Sends a form POST to the app server on a new thread for each call. It then hands either the
 * client's error or the response text to the processor on the main thread.
 */
package com.peldelia.emp.client.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.peldelia.emp.client.core.component.net.PostParams;
import com.peldelia.emp.client.http.HttpClient;
import com.peldelia.emp.client.http.HttpClientFactory;
import com.peldelia.emp.client.manager.ConfigManager;

/**
 * 与应用服务器的通道
 */
public class Channel {

	/**
	 * 不加密地把 params 表单编码 POST 到 appUrl + path，在后台线程请求，结果在主线程交给 processor
	 */
	public static void appPostUnsafely(final String path, final PostParams params, Context context,
			final ChannelResultProcessor processor) {
		// The URL is built on the caller's thread when the call is made, so a later change to
		// appUrl does not affect this request.
		final String url = ConfigManager.getClientConfig().getAppUrl() + path;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client = HttpClientFactory.getHttpClient();
				client.setRequestURL(url);
				client.send(params.toFormString());
				// An error wins over the body: if any error is set, the processor gets that error
				// object, otherwise it gets the output stream's toString().
				final Object result = client.getError() != null ? client.getError()
						: client.getOutputStream().toString();
				main.post(new Runnable() {
					@Override
					public void run() {
						// A null processor is allowed, and the result is then dropped.
						if (processor != null) {
							processor.processResult(result);
						}
					}
				});
			}
		}).start();
	}
}

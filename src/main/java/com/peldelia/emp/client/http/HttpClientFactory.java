/*
 * Hands out a new HttpClient on each call, so no buffer or error is shared.
 */
package com.peldelia.emp.client.http;

public class HttpClientFactory {

	public static HttpClient getHttpClient() {
		return new HttpClient();
	}
}

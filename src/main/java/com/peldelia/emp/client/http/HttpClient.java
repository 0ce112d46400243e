/*
 * A reusable synchronous POST client: set the url, call send off the main thread, then read the
 * buffer and the error. Each send clears both first, so they always describe only the last call.
 */
package com.peldelia.emp.client.http;

import com.peldelia.emp.client.debug.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 同步的 HTTP POST：send 把请求体发到 requestURL，应答正文留在 getOutputStream() 里；
 * 请求失败时应答为空，异常见 getError()
 */
public class HttpClient {

	private String requestURL;
	private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	private IOException error;

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public void send(String body) {
		outputStream.reset();
		error = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
			// Timeouts are in milliseconds: 15 s to connect and 30 s between reads. A timeout
			// shows up as an IOException in getError.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			// 4xx and 5xx answers are not treated as errors: their body goes into the buffer and
			// getError stays null, so callers tell them apart by content. getErrorStream may be
			// null, which leaves the buffer empty.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				try (InputStream is = in) {
					byte[] buf = new byte[4096];
					for (int n; (n = is.read(buf)) > 0;) {
						outputStream.write(buf, 0, n);
					}
				}
			}
			conn.disconnect();
		} catch (IOException e) {
			error = e;
			Log.e("HttpClient", requestURL + ": " + e);
		}
	}

	public ByteArrayOutputStream getOutputStream() {
		return outputStream;
	}

	public IOException getError() {
		return error;
	}
}

/*
 * Downloads one URL to a file on its own thread once start() is called. Every DownFileProcess
 * callback runs on that thread, not the UI thread. A run ends with onSuccess, or with onFailure on
 * a non-200 status or an I/O error.
 */
package com.peldelia.emp.client.core.component.downfile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在自己的线程里把 url 下载到 localPath，通过 DownFileProcess 报告进度与结果
 */
public class DownFile extends Thread {

	private final String url;
	private final String localPath;
	private final DownFileProcess process;

	public DownFile(Context context, String url, String localPath, DownFileProcess process) {
		this.url = url;
		this.localPath = localPath;
		this.process = process;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Any status but 200 ends the run here, with the status and message; nothing is
				// written.
				process.onFailure(code, conn.getResponseMessage());
				return;
			}
			// -1 when the server sends no length, so loading then gets a total of -1.
			int total = conn.getContentLength();
			File file = new File(localPath);
			// The file at localPath is created or truncated; its parent directory must exist.
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int current = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					current += count;
					// Called after every chunk of up to 8192 bytes, with the byte count written so
					// far.
					process.loading(total, current);
				}
			}
			process.onSuccess(file);
		} catch (IOException e) {
			// -1 marks an I/O error rather than an HTTP status.
			process.onFailure(-1, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

/*
 * Callbacks that DownFile calls from its download thread.
 */
package com.peldelia.emp.client.core.component.downfile;

import java.io.File;

/**
 * 下载进度与结果
 */
public interface DownFileProcess {

	void loading(int totalSize, int currentSize);

	void onSuccess(File file);

	/**
	 * errorNo is the HTTP status, or -1 for an I/O error.
	 */
	void onFailure(int errorNo, String strMsg);
}

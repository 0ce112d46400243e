/*
 * A bridge reachable from pages that hands a local file to another app for viewing, through a
 * content URI.
 */
package com.peldelia.emp.client.core.component.bridge;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;

import java.io.File;
import java.net.URLConnection;

/**
 * 设备基础能力：打开文件等
 */
public class BaseCapacityBridge extends BaseBridge {

	public BaseCapacityBridge(BaseActivity context) {
		super(context);
	}

	/**
	 * 用能查看该类型文件的应用打开文件
	 * 
	 * @param param {"file":{"filename":文件路径}}
	 */
	public void openFile(JSONObject param) {
		File file = new File(param.getJSONObject("file").getString("filename"));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority is the package name plus ".fileprovider" and must match a provider in the
		// manifest. The file must lie under a path that provider shares, or getUriForFile throws.
		// ".pdf" gives "application/pdf"; an unknown extension gives a null type.
		intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file),
				URLConnection.guessContentTypeFromName(file.getName()));
		// Lets the receiving app read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// With no app able to open it, ActivityNotFoundException goes back to the caller.
		context.startActivity(intent);
	}
}

/*
 * Builds the intent that asks WPS to open a local file, typed by its extension. It carries the
 * save path, the read-only flag, this app's package name and the caller's params as extras.
 */
package com.peldelia.emp.client.core.nativeAbility.wps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Map;

/**
 * 打开 WPS 的意图
 */
public class Util {

	/** WPS 的包名 */
	public static final String WPS_PACKAGE = "cn.wps.moffice_eng";

	/**
	 * 用 WPS 打开 source 的意图：保存路径 destination 与 params 的每一项作为附加数据；
	 * Android 7 起 source 经本应用的 FileProvider 交给 WPS
	 */
	public static Intent getOpenIntent(Context context, String source, String destination,
			JSONObject params, boolean readOnly) {
		File file = new File(source);
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage(WPS_PACKAGE);
		Uri uri = Uri.fromFile(file);
		if (Build.VERSION.SDK_INT >= 24) {
			// Android 7+ refuses file:// URIs handed to other apps: the app's FileProvider with a read grant
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setDataAndType(uri, type == null ? "*/*" : type);
		intent.putExtra("wpsDestinationPath", destination);
		intent.putExtra("readOnly", readOnly);
		intent.putExtra("thirdPackage", context.getPackageName());
		if (params != null) {
			// Booleans stay booleans so WPS receives them as flags. Every other value, numbers and
			// nested JSON included, is sent as its String.valueOf text, so 3 becomes "3". A param
			// keyed readOnly, thirdPackage or wpsDestinationPath overwrites the extra set above.
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() instanceof Boolean) {
					intent.putExtra(entry.getKey(), (Boolean) entry.getValue());
				} else {
					intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
		}
		return intent;
	}
}

/*
 * Takes the device token from a registration broadcast's byte extra, decodes it as UTF-8, keeps it
 * in a static field and persists it. A broadcast without the extra changes nothing.
 */
package com.peldelia.emp.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;

/**
 * 接收华为推送服务下发的 token：保存供 getHuaweiToken() 取用，并以 huawei_msg_token 写入默认
 * SharedPreferences（MsgUtil.getTokenId 从那里读）
 */
public class HuaweiPushReceiver extends BroadcastReceiver {

	public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";

	/**
	 * volatile, so a token written on the receiver's thread is seen on other threads; it is null
	 * until the first token arrives in this process.
	 */
	private static volatile String huaweiToken;

	public static String getHuaweiToken() {
		return huaweiToken;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		byte[] token = intent.getByteArrayExtra("device_token");
		if (token == null) {
			return;
		}
		huaweiToken = new String(token, StandardCharsets.UTF_8);
		// commit() writes synchronously before onReceive returns.
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
				.putString("huawei_msg_token", huaweiToken).commit();
	}
}

/*
 * Reacts to any broadcast it is registered for by reloading the client config and making sure a
 * notify token is set. It then starts PushService, but only when a message server address is
 * configured and the service is not already running.
 */
package com.peldelia.emp.client.core.component.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldelia.emp.client.manager.ConfigManager;
import com.peldelia.emp.client.manager.config.ClientConfig;
import com.peldelia.emp.client.uitl.Tools;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		ConfigManager.init();
		ClientConfig config = ConfigManager.getClientConfig();
			
		String tokenId = config.getNotifyToken(); 
		// MsgUtil.getTokenId already saves a token it builds. On Huawei devices its result may be
		// the Huawei token, which is what gets saved here.
		if(tokenId==null||"".equals(tokenId.trim())){
			String mDeviceID = MsgUtil.getTokenId(context);
			config.setNotifyToken(mDeviceID);
			ConfigManager.saveClientConfig(config);
		}
		
		if (!Tools.isStrEmpty(config.getMessageServerAddress())) {
			if (!Tools.isServiceWork(context,
					"com.peldelia.emp.client.core.component.msg.PushService")) {
				PushService.checkAndStart(context);
			} else {
				Log.e("msginfo", "service正在运行，不重新启动");
			}
			Log.e("msginfo", "检测启动PushService");
		}
	}
}

/*
 * Connects app-local broadcasts and system package install or uninstall events to script
 * callbacks, and also posts a status-bar notification. sendBroadCast puts a type, a string payload
 * and an object flag into an intent. registReceiveBroadCast adds a new receiver to the activity's
 * receiver list and registers it. Each receiver copies the intent into a Bundle and posts it to a
 * shared Handler, whose callback turns the payload into a JSON array. EventManager.callBack then
 * receives that array along with the receiver's backId.
 */
package com.peldelia.emp.client.core.nativeAbility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.component.EventManager;
import com.peldelia.emp.client.core.component.bridge.BaseBridge;
import com.peldelia.emp.client.uitl.JsonUtil;

/**
 * 广播相关功能
 *
 */
public class BroadcastBridge extends BaseBridge {

	/**
	 * 接收完广播，的处理
	 */
	private Handler handler;

	public BroadcastBridge(BaseActivity context) {
		super(context);
		// The Handler uses the looper of the thread running this constructor, so the callback runs
		// there and not inside onReceive.
		handler = new Handler(new MyCallback(context));
	}

	/**
	 * 发送广播消息
	 * 
	 * @param param
	 */
	public void sendBroadCast(JSONObject param) {
		// The "type" value becomes the intent action, which is what a filter built by
		// registReceiveBroadCast matches.
		Intent intent = new Intent(param.getString("type"));
		intent.putExtra("params", param.getString("param"));
		intent.putExtra("paramIsObject", param.getBooleanValue("paramIsObject"));
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * 注册一个广播，接收消息
	 * 
	 * @param param
	 */
	public void registReceiveBroadCast(JSONObject param) {
		IntentFilter intentFilter = new IntentFilter();
		String type = param.getString("type");
		intentFilter.addAction(type);
		// The two system types come from the platform, so they are registered without
		// RECEIVER_NOT_EXPORTED below.
		boolean systemType = "systemInstallApp".equals(type)
				|| "systemUninstallApp".equals(type);
		if ("systemInstallApp".equals(type)) {
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			// Package add and remove intents carry a "package:" data URI, so the filter must
			// declare that scheme or they never match.
			intentFilter.addDataScheme("package");
		} else if ("systemUninstallApp".equals(type)) {
			intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			intentFilter.addDataScheme("package");
		}
		String backId=param.getString("backId");
		MyBroadcast myBroadcast=new MyBroadcast(backId,type);
		// Every call creates a new receiver, so registering the same type twice delivers each
		// broadcast twice.
		context.getReceiverList().add(myBroadcast);
		if (!systemType && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(myBroadcast, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(myBroadcast, intentFilter);
		}
	}

	private class MyCallback implements Handler.Callback {
		private BaseActivity context;

		public MyCallback(BaseActivity context) {
			this.context = context;
		}

		@Override
		public boolean handleMessage(Message msg) {
			// System-type messages never store this key, so it reads as false for them.
			boolean paramIsObject = msg.getData().getBoolean("paramIsObject");
			JSONArray jsonArray = JsonUtil.dealCallBackData(msg.getData()
					.getString("args"), paramIsObject);
			EventManager.callBack(context, msg.getData().getString(
					"backId"),jsonArray.toJSONString());
			// Returning false lets Handler.handleMessage also run after this callback.
			return false;
		}
	}

	private class MyBroadcast extends BroadcastReceiver {
		private String backId;
		private String type;

		public MyBroadcast(String backId, String type) {
			this.backId = backId;
			this.type = type;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle=new Bundle();
			bundle.putString("backId", backId);
			if ("systemInstallApp".equals(type)) {
				// For package events the payload is the data URI string, for example "package:"
				// followed by the package name.
				bundle.putString("args", intent.getDataString());
			} else if ("systemUninstallApp".equals(type)) {
				bundle.putString("args", intent.getDataString());
			} else {
				// Custom broadcasts pass on the string and flag that sendBroadCast stored.
				bundle.putString("args", intent.getStringExtra("params"));
				bundle.putBoolean("paramIsObject",
						intent.getBooleanExtra("paramIsObject", false));
			}
			Message message=new Message();
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	/**
	 * Every call posts with notification id 0, so a new notification replaces the one already
	 * shown.
	 */
	public void notification(JSONObject param) {
		// 获取NotificationManager实例
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 实例化Notification.Builder并设置相关属性
		Notification.Builder mBuilder = new Notification.Builder(context);
		// Android 8 and later show only notifications that belong to a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not reset its importance, so calling
			// this each time keeps one channel.
			mNotificationManager.createNotificationChannel(new NotificationChannel("notification",
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
			mBuilder.setChannelId("notification");
		}
		// 设置默认声音和默认震动
		mBuilder.setDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE);
		// The timestamp uses the current wall-clock time in milliseconds.
		mBuilder.setWhen(System.currentTimeMillis());// 通知产生的时间，会在通知信息里显示
		// 设置通知的小图标
		mBuilder.setSmallIcon(context.getApplicationInfo().icon);
		// 设置状态栏提示文字
		mBuilder.setTicker(param.getString("title"));
		// 设置通知标题
		mBuilder.setContentTitle(param.getString("title"));
		// 设置通知内容
		mBuilder.setContentText(param.getString("content"));
		// 创建通知
		Notification notification = mBuilder.build();
		// 发送通知
		mNotificationManager.notify(0, notification);
	}

}

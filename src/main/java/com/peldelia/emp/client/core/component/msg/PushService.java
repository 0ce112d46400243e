/*
 * Keeps one MQTT client per service instance. The first start command reads the host, port and
 * token from the msgInfo preferences, builds the client, then connects and subscribes on a
 * background thread, because connect blocks. Later start commands find the client set and only
 * return START_STICKY. An arriving message is only a signal: its payload is ignored and MsgUtil
 * fetches the real messages. onDestroy disconnects and drops the client.
 */
package com.peldelia.emp.client.core.component.msg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.peldelia.emp.client.uitl.Tools;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 消息推送服务：按 msgInfo 中的 mqttHost、mqttPort 连接 MQTT 服务器，订阅以 tokenId 为名的主题，
 * 每收到一条通知就用 MsgUtil.serviceGetNewMessage 拉取新消息入库
 */
public class PushService extends Service {

	private static final String TAG = "PELDELIA_PUSH_SERVICE";

	private MqttClient client;

	/** 服务没有运行时启动它 */
	public static void checkAndStart(Context context) {
		// If the service is already running, a second start would only reach onStartCommand, which
		// returns early once the client exists.
		if (!Tools.isServiceWork(context, PushService.class.getName())) {
			context.startService(new Intent(context, PushService.class));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The guard keeps repeated start commands from making a second client.
		if (client == null) {
			SharedPreferences sp = getSharedPreferences("msgInfo", Context.MODE_PRIVATE);
			final String host = sp.getString("mqttHost", "");
			final String port = sp.getString("mqttPort", "");
			final String tokenId = sp.getString("tokenId", "");
			if (Tools.isStrEmpty(host) || Tools.isStrEmpty(tokenId)) {
				// With no host or token there is nothing to connect to; START_NOT_STICKY keeps the
				// system from recreating the service.
				stopSelf();
				return START_NOT_STICKY;
			}
			try {
				// MQTT 3.1 的 clientId 最长 23 个字符，与 token 的长度限制一致
				client = new MqttClient("tcp://" + host + ":" + port, tokenId, new MemoryPersistence());
			} catch (MqttException e) {
				Log.e(TAG, "MQTT地址错误", e);
				stopSelf();
				return START_NOT_STICKY;
			}
			// The callback is set before connect and subscribe, so messages arriving right after
			// subscribing are not lost.
			client.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					Log.e(TAG, "MQTT连接断开", cause);
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) {
					Log.d(TAG, "收到推送通知，获取新消息");
					// Runs on the Paho callback thread; the topic and payload are never read.
					MsgUtil.serviceGetNewMessage(PushService.this);
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			// The thread keeps working on this client even if onDestroy nulls the field meanwhile.
			final MqttClient c = client;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						MqttConnectOptions options = new MqttConnectOptions();
						options.setAutomaticReconnect(true);
						// With a persistent session the broker keeps the subscription and QoS 1
						// messages while the device is offline, as long as the clientId, the
						// token, stays the same.
						options.setCleanSession(false);
						c.connect(options);
						// QoS 1 delivers at least once, so messageArrived may run more than once
						// for one notification.
						c.subscribe(tokenId, 1);
						Log.d(TAG, "已订阅 " + tokenId);
					} catch (MqttException e) {
						Log.e(TAG, "MQTT连接失败", e);
					}
				}
			}).start();
		}
		// If the process is killed, the system recreates the service and calls this again with a
		// null intent; the intent is not read, and the client is rebuilt.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (client != null) {
			try {
				// Disconnect applies only to a live connection; close releases the client either
				// way.
				if (client.isConnected()) {
					client.disconnect();
				}
				client.close();
			} catch (MqttException e) {
				Log.e(TAG, "MQTT断开失败", e);
			}
			client = null;
		}
	}
}

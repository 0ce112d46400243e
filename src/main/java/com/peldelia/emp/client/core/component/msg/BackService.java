/*
 * Times how long the app stays in the background: once started, it waits one hour and then stops
 * itself. actionStart and actionStop send intents carrying ACTION_START or ACTION_STOP to start or
 * stop it. onStartCommand schedules a Task on that Task's own Timer thread. When the Task fires,
 * it posts message 1 to the handler built in onCreate, and that handler cancels the timer and
 * calls stopSelf.
 */
package com.peldelia.emp.client.core.component.msg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 后台超时服务：进入后台后开始计时，超时后停止
 */
public class BackService extends Service {
	public static String MQTT_CLIENT_ID = "ABCDEF12345678";
	
	private static final String ACTION_START = MQTT_CLIENT_ID + ".START";
	private static final String ACTION_STOP = MQTT_CLIENT_ID + ".STOP";
	private static Context appContext;

	public static void actionStart(Context ctx) {
		appContext = ctx.getApplicationContext();
		Intent i = new Intent(ctx, BackService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, BackService.class);
		i.setAction(ACTION_STOP);
		ctx.stopService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class Task extends TimerTask {
		private Timer timer = new Timer();

		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}

		public void start(int startTimer, int duration) {
			timer.schedule(this, startTimer, duration);
		}

		public void stop() {
			timer.cancel();
		}

	}

	@Override
	public void onDestroy() {
		
		task.stop();    //销毁时终止计时器
		stopSelf();

	}

	private Handler handler;
	private Task task;

	@Override
	public void onCreate() {
		// The handler is created in onCreate on the main thread, so the message sent from the
		// timer thread is handled there.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Log.i("dealback", "后台超时，销毁程序");
				task.stop();
				stopSelf();
				return true;
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("dealback", "程序进入后台，开始计时");
		task = new Task();    //启动计时器
		// The first run comes after 3,600,000 ms (one hour), then repeats every 5,000 ms. The
		// first message already stops the service.
		task.start(60 * 60 * 1000, 5 * 1000);
		return START_STICKY;
	}
}

/*
 * Shows a loading screen while an outside activity opens a document. onCreate reads the source
 * path, destination path and JSON params from the launching intent, resolves both paths against
 * the install root and starts the intent built by Util.getOpenIntent. The onWPSClose broadcast
 * receiver and the back key both finish the screen and unregister the receiver, nulling the field
 * so onDestroy skips its own unregister. The stopped flag links onStop to onResume, so the loading
 * view comes back only on return from the opened activity.
 */
package com.peldelia.emp.client.core.nativeAbility.wps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.manager.ResourceManager;
import com.peldelia.emp.client.uitl.ResourceUtil;

/**
 * 打开文件的页面
 */
public class openWPSActivity extends Activity{
	private HHEmptyView emptyView;
	private TextView textView;
	Context context;
	/**
	 * Set in onStop and never cleared, so after the first stop every later resume shows the
	 * loading view again.
	 */
	boolean stopped = false;
	private WPSCloseBroadcastReceiver receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "openwps_activity"));
		emptyView = (HHEmptyView) findViewById(ResourceUtil.getId(this, "hh_empty_view"));
        textView = (TextView) findViewById(ResourceUtil.getId(this, "name"));
        emptyView.bindView(textView);
        View view = getLayoutInflater().inflate(ResourceUtil.getLayoutId(this, "openwps_loading_view"), null);
        emptyView.setCustomLoadingView(view);
        // Must be assigned before registReceiveWPSClose, which registers through this field.
        context = this;
        registReceiveWPSClose();        
        String wpsSourcePath = getIntent().getStringExtra("wpsSourcePath");
        String wpsDestinationPath = getIntent().getStringExtra("wpsDestinationPath");
        // The params extra is parsed with fastjson and cast, so it has to hold JSON object text.
        JSONObject paramsData = (JSONObject) JSONObject.parse(getIntent().getStringExtra("params"));
        openWPS(wpsSourcePath,wpsDestinationPath,paramsData);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(stopped){
			emptyView.loading();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.v("stop", "stop");
		stopped = true;
		emptyView.success();
	}
	private void registReceiveWPSClose() { 
			IntentFilter filter = new IntentFilter(); 
			filter.addAction("com.peldelia.mobile.onWPSClose");
			receiver = new WPSCloseBroadcastReceiver();
			context.registerReceiver(receiver, filter);
	}

	 private class WPSCloseBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context _context, Intent intent) {
			// The field is nulled after unregistering so onDestroy does not unregister the same
			// receiver a second time.
			finish();
			emptyView.success();
			try {
				context.unregisterReceiver(receiver);
				receiver = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	public void openWPS(String wpsSourcePath, String wpsDestinationPath,
			JSONObject paramsData) {

		// Both paths are install-root relative and are resolved through ResourceManager before the
		// intent is built.
		Intent intent = Util.getOpenIntent(getApplicationContext(),
				ResourceManager.getResourcePathFromInstallRoot(wpsSourcePath),
				ResourceManager.getResourcePathFromInstallRoot(wpsDestinationPath),
				paramsData,false);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here by returning true, so the default key handling never runs for it.
		if( keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		emptyView.success();
		try {
			context.unregisterReceiver(receiver);
			receiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
       }
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Turns Cordova's onPageFinished message into a broadcast limited to this app's package. Every
 * other message id is ignored, and null is returned for all of them.
 */
package org;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CordovaPlugin;

/**
 * Cordova plugin (res/xml/config.xml, onload) that tells NativeCordovaWebView a page has
 * finished: a "cordovaWebProcessEvent" broadcast with eventType "onFinished" and the page's url.
 */
public class WebProcessEventPlugin extends CordovaPlugin {

	@Override
	public Object onMessage(String id, Object data) {
		if ("onPageFinished".equals(id)) {
			Activity activity = cordova.getActivity();
			Intent intent = new Intent("cordovaWebProcessEvent");
			intent.putExtra("eventType", "onFinished");
			// The message data is cast to String, so any other type throws ClassCastException
			// here.
			intent.putExtra("url", (String) data);
			// setPackage limits delivery to receivers inside this app.
			intent.setPackage(activity.getPackageName());
			activity.sendBroadcast(intent);
		}
		return null;
	}
}

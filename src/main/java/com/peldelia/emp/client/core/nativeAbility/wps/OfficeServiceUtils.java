/*
 * Keeps one bound connection to the WPS office service and hands out its proxy. getOfficeService
 * starts a bind whenever the context from ResourceManager differs from the one bound before. The
 * connection callback fills officeService later, so calls return null until the service connects.
 * A disconnect clears it again, and while the context is unchanged the next call returns null
 * without binding again.
 */
package com.peldelia.emp.client.core.nativeAbility.wps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.peldelia.emp.client.manager.ResourceManager;
import com.wps.office.service.OfficeService;

/**
 * WPS 的办公服务：第一次取服务时开始绑定，绑定之前取到的是 null
 */
public class OfficeServiceUtils {
	/**
	 * Volatile because the connection callbacks write it on the main thread while getOfficeService
	 * may read it from any thread.
	 */
	private static volatile OfficeService officeService;
	/** 当前打开的文档 */
	static volatile OfficeService.Document currentDocument;
	private static Context boundContext;

	private static final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			officeService = OfficeService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			officeService = null;
		}
	};

	public static synchronized OfficeService getOfficeService() {
		Context context = ResourceManager.getContext();
		// Comparing by identity means a new context object, even one for the same app, starts a
		// fresh bind and drops the proxy held so far.
		if (context != boundContext) {
			boundContext = context;
			officeService = null;
			Intent intent = new Intent(OfficeService.class.getName()).setPackage(Util.WPS_PACKAGE);
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
		return officeService;
	}

	public static void setCurrentDocument(OfficeService.Document document) {
		currentDocument = document;
	}
}

/*
 * Shows the same loading screen as the plain open activity, but opens the document through an
 * office service reached via OfficeServiceUtils. openWPS hands off to cleanCopy, which does
 * nothing if the service is null and otherwise starts a CleanCopyThread. That thread builds the
 * open intent and creates the source file if it is missing. It sets the file's URI on the intent:
 * a FileProvider content URI from Android 7.0 on, a file URI before. It then asks the service for
 * a document intent, starts it in a new task, and waits for the document to record it as current.
 * The close receiver, back key, stopped flag and onDestroy work as in the plain activity.
 */
package com.peldelia.emp.client.core.nativeAbility.wps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.manager.ResourceManager;
import com.peldelia.emp.client.uitl.ResourceUtil;

import java.io.File;
import java.io.IOException;

/**
 * 打开文件的页面
 */
public class openWPSActivityNew extends Activity{
	private HHEmptyView emptyView;
	private TextView textView;
	Context context;
	boolean stopped = false;
	private static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();//获取SD卡根目录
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
        // Must be set before registReceiveWPSClose, and the worker thread also uses it for
        // FileProvider.
        context = this;
        registReceiveWPSClose();        
        String wpsSourcePath = getIntent().getStringExtra("wpsSourcePath");
        String wpsDestinationPath = getIntent().getStringExtra("wpsDestinationPath");
        // The params extra must hold JSON object text, because the parsed value is cast to
        // JSONObject.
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
		cleanCopy(wpsSourcePath,wpsDestinationPath,paramsData);
	}
	
	private void cleanCopy(String wpsSourcePath,String wpsDestinationPath,JSONObject paramsData) {
		// When the service is missing, nothing is launched and the loading screen stays until back
		// or a close broadcast.
		if (OfficeServiceUtils.getOfficeService() == null)
			return;
		CleanCopyThread thread = new CleanCopyThread(wpsSourcePath,wpsDestinationPath,paramsData);
      thread.start();
	}
	 /**
	  * Inner thread bound to this activity, so the remote service calls, including
	  * waitForDocument, run off the UI thread while it can still use the activity's context and
	  * startActivity.
	  */
	 class CleanCopyThread extends Thread {
		 
		 private String wpsSourcePath;
		 private String wpsDestinationPath;
		 private JSONObject paramsData;
		 
	        public CleanCopyThread(String wpsSourcePath,String wpsDestinationPath,JSONObject paramsData) {
	        	this.wpsSourcePath = wpsSourcePath;
	        	this.wpsDestinationPath = wpsDestinationPath;
	        	this.paramsData = paramsData;
	        }
	          @Override
	          public void run() {
	        	  // The service is checked again because it may have gone away between cleanCopy
	        	  // and this thread running.
	        	  if (OfficeServiceUtils.getOfficeService() == null){
	        		  toast("");
	      		 return;
	        	  }
	      		 else {
	                  try {
	        	   			// The intent is built first so that its data can be replaced below
	        	   			// with the URI of the actual file.
	        	   			Intent intent = Util.getOpenIntent(openWPSActivityNew.this.getApplicationContext(),
	        	   					ResourceManager.getResourcePathFromInstallRoot(wpsSourcePath),
	        					ResourceManager.getResourcePathFromInstallRoot(wpsDestinationPath),
	        					paramsData,false);
	          			 // This is resolved the same way as the source path given to the intent,
	          			 // so the URI and the service lookup name the same file.
	          			 File file = new File(ResourceManager.getResourcePathFromInstallRoot(wpsSourcePath));
	                       // A missing file is created empty; an IOException is only shown as a
	                       // toast and the launch still goes ahead.
	                       if(file==null||!file.exists()){
	                           try {
	                               file.createNewFile();
	                           } catch (IOException e) {
	                        	   toast(e.getMessage());
	                           }
	                       }
	                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	                           //由于wps要读取文件的权限，因此需要添加Flag，否则调用不到wps了
	                           intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                           // The authority is the package name plus ".fileprovider" and must
	                           // match the provider declared in the manifest, or getUriForFile
	                           // throws IllegalArgumentException.
	                           Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName()
	                        		   +".fileprovider", file);
	                           intent.setData(uriForFile);
	                       } else {
	                           //7.0版本之前
	                           intent.setData(Uri.fromFile(file));
	                       }
	                  // The service gets the resolved source path, an empty string and the
	                  // prepared intent, and returns the intent that is actually started.
	                  Intent documentIntent = 
	                		  OfficeServiceUtils.getOfficeService().getDocuments().
	       					getDocumentIntent(ResourceManager.getResourcePathFromInstallRoot(wpsSourcePath), "",intent);
	                  // The returned intent is launched in its own task.
	                  documentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(documentIntent);
	                  // The absolute path of the same file is passed to waitForDocument, and its
	                  // result is stored through setCurrentDocument.
	                  OfficeServiceUtils.setCurrentDocument(
	                          OfficeServiceUtils.getOfficeService().getDocuments().
	                                  waitForDocument(file.getAbsolutePath())
	                  );
	              } catch (RemoteException e) {
	            	  // Only RemoteException from the service calls is caught here; it is shown as
	            	  // a toast and the screen stays open.
	            	  toast(e.getMessage());
	              }
	      		}
	          }
	      }

	/** Shows a toast from the worker thread on the UI thread, where toasts need a Looper. */
	private void toast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only if neither the close broadcast nor the back key has already done it.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and unregisters the receiver, returning true so default
		// handling is skipped.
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

/*
 * Wraps a Cordova web view as a native widget that loads pages, HTML text or values given through
 * its properties. creatUi must run first: it builds the engine and plugins from the app's Cordova
 * config, exposes JavascriptHandler to page script as "Emp", installs the download prompt and
 * registers a receiver for "cordovaWebProcessEvent" broadcasts. render then routes the url,
 * loadData and value properties to the load methods, and setHttpUrl syncs stored cookies into the
 * web view before each HTTP load. When a broadcast reports a finished page, dealCookie copies the
 * web view's cookies back into the store. Downloads resolve a file name and fetch on a background
 * thread, reporting as events named after getModelId().
 */
package org;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.component.EventManager;
import com.peldelia.emp.client.core.component.bridge.BaseCapacityBridge;
import com.peldelia.emp.client.core.component.downfile.DownFile;
import com.peldelia.emp.client.core.component.downfile.DownFileProcess;
import com.peldelia.emp.client.core.component.net.ConnCookie;
import com.peldelia.emp.client.core.component.net.imple.CookieStoreManager;
import com.peldelia.emp.client.core.javascriptEngine.IJavascriptEngine;
import com.peldelia.emp.client.core.nativemodel.BaseWidgetModel;
import com.peldelia.emp.client.debug.Log;
import com.peldelia.emp.client.manager.ConfigManager;
import com.peldelia.emp.client.manager.ResourceManager;
import com.peldelia.emp.client.uitl.FileUtil;
import com.peldelia.emp.client.uitl.ImageUtil;
import com.peldelia.emp.client.uitl.Log4j;
import com.peldelia.emp.client.uitl.Tools;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * This class defines a view control to render html including resources such as image, css, js 
 * It encapsulate a web view inside.
 *
 */
public class NativeCordovaWebView extends BaseWidgetModel implements
		Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until creatUi runs; every setter and navigation method dereferences it, so none may be
	 * called earlier.
	 */
	private WebView nativeView = null;
	private WebProcessEventBroadcast receiver=null;

	public NativeCordovaWebView(BaseActivity context) {
		super(context);
	}

	@Override
	@SuppressLint({ "JavascriptInterface", "NewApi" })
	public void creatUi(){
		// Only broadcasts with the action "cordovaWebProcessEvent" reach WebProcessEventBroadcast.
		IntentFilter filter=new IntentFilter();
		filter.addAction("cordovaWebProcessEvent");
		receiver=new WebProcessEventBroadcast();
		context.getReceiverList().add(receiver); // unregistered when the activity is destroyed
		context.registerReceiver(receiver, filter);
		
		ConfigXmlParser parser=new ConfigXmlParser();
		parser.parse(context);
		CordovaPreferences preferences=parser.getPreferences();
		// The engine is created from the parsed preferences; init below then receives the same
		// preferences together with the plugin entries.
		CordovaWebViewImpl cordovaWebViewImpl=new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(context, preferences));
		nativeView=(WebView) cordovaWebViewImpl.getView();
		
		ArrayList<PluginEntry> pluginEntries=parser.getPluginEntries();
		CordovaInterfaceImpl cordovaInterface=new CordovaInterfaceImpl(context);
		cordovaWebViewImpl.init(cordovaInterface, pluginEntries, preferences);
		
		// Stored on the activity so code holding only the activity can reach the Cordova interface
		// of this web view.
		context.cordova=cordovaInterface;

		setNativeWidget(nativeView);
		// Page script reaches JavascriptHandler.execute as Emp.execute(...).
		nativeView.addJavascriptInterface(new JavascriptHandler(), "Emp");
		nativeView.setDownloadListener(new MyWebViewDownLoadListener());
	}
	
	
	/**
	 * 获取真实文件名
	 * 
	 * @param url
	 * @return
	 */
	private String getReallyFileName(String url) {
		// Returns null for a null or empty URL and "" when the connection fails.
		String filename = "";
		HttpURLConnection conn = null;
		if (url != null && url.length() >= 1) {
			try {
				URL myURL = new URL(url);
				conn = (HttpURLConnection) myURL.openConnection();
				// getResponseCode forces the request to complete, so getURL below gives the
				// address after any redirect the connection followed.
				conn.connect();
				conn.getResponseCode();
				URL absUrl = conn.getURL();
				filename = conn.getHeaderField("Content-Disposition");
				if (filename == null || filename.length() < 1) {
					// Without the header the URL's path plus query is used, e.g.
					// "/files/a.pdf?v=1"; the caller keeps only the part after the last "/".
					filename = absUrl.getFile();
				} else if (filename.indexOf("filename=") != -1) { // the header's filename parameter alone
					// For example 'attachment; filename="a.pdf"; size=10' yields '"a.pdf"' with
					// its quotes; the download code strips them.
					filename = filename.substring(filename.indexOf("filename=") + 9).split(";")[0];
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(conn!=null){
					conn.disconnect();
				}
			}
		} else {
			filename = null;
		}
		return filename;
	}
	
	@SuppressWarnings("deprecation")
	private void dealCookie(String url){
	  // Cookies go into the store kept for this URL, the same store setHttpUrl copies into the web
	  // view before later loads.
	  CookieStore cookieStore = CookieStoreManager.getCookieStore(url);
	  String cookie=CookieManager.getInstance().getCookie(url);
	  Log.i("cookie", "webview加载完成后同步 cookie:"+cookie);
	  if(cookie!=null)try {
		  String host=new URL(url).getHost();
		  // The web view gives its cookies as one string like "a=1; b=2"; each pair becomes a
		  // cookie for the URL's host.
		  String [] pair=cookie.split(";");
		  for(int i=0;i<pair.length;i++){
			 String [] kv=pair[i].split("=");
			 // Pairs that do not split into exactly two parts, such as values that contain "=",
			 // are skipped.
			 if(kv.length==2){ 
				 BasicClientCookie ck=new BasicClientCookie(kv[0], kv[1]);
				 ck.setDomain(host); 
				 String path=new URL(url).getPath();
				 if(path!=null){ 
					 if(path.indexOf("/")!=-1){
						 path=path.substring(0, path.indexOf("/"));	 
					 }else{
						 path="";
					 } 
				 }
				 ck.setPath("/"+path); 
				 cookieStore.addCookie(ck);
			 } 
		  }
	 }  catch (MalformedURLException e) { 
		e.printStackTrace();
	}   
	}
	/**
	 * 渲染webView控件
	 */
	
	@Override
	public void render(){
		// Each setter ignores an empty or null property, so only properties present take effect;
		// loadData and value run after url, so either can replace the page url started.
		super.render();
		setBackgroundImage(getProperty("backgroundImage"));
		setUrl(getProperty("url"));
		setLoadData(getProperty("loadData"));
		setValue(getProperty("value"));
		setScaleEnable(getProperty("enableScale"));
	}
	
	/**
	 * 设置是否可以缩放
	 * @param enableScale
	 */
	private void setScaleEnable(String enableScale){
		if(!Tools.isStrEmpty(enableScale)){ 
			// Parsed with Boolean.parseBoolean, so any text other than "true" in any letter case
			// turns zoom controls off.
			this.nativeView.getSettings().setBuiltInZoomControls(Boolean.parseBoolean(enableScale));//是否支持屏幕缩放和图片放大
		} 
	}

	/**
	 * 设置页面url路径 以http或/开头时加载网络地址，否则先看本地文件是否存在，不存在再取assets路径
	 * 
	 * @param url
	 *            设备存储地址/网络路径/assets路径/绝对路径
	 */
	public void setUrl(String url) {
		if (!Tools.isStrEmpty(url)) {
			if (url.startsWith("http") || url.startsWith("/")) {
				setHttpUrl(ResourceManager.getRemoteSrc(url)); // 获得远程地址
			} else { // 先看文件是否存在，不存在再取asset

				String resFileSrc = ResourceManager.getResourcePathFromSrcForWebview(url);
				// The "file:" prefix is removed so the existence check gets a plain path, e.g.
				// "file:/data/x.html" becomes "/data/x.html"; if that file is absent the matching
				// asset path is loaded instead.
				if (!FileUtil.isFileExist(resFileSrc.replace("file:", ""))) {
					setLocalUrl(ResourceManager.convertWebviewHtmlToAssetPath(resFileSrc)); // 获取本地资源地址
				} else {
					setLocalUrl(resFileSrc);
				}
			}
		}
	}

	/**
	 * 设置背景图片
	 * 
	 * @param value
	 *            设备存储地址/网络路径/assets路径/绝对路径
	 */
	@Override
	public void setBackgroundImage(String value) {
		if (!Tools.isStrEmpty(value)) {
			setProperty("backgroundImage", value); // 保存图片地址
			// The background colour is cleared to transparent before the drawable is applied.
			this.nativeView.setBackgroundColor(Color.TRANSPARENT);// 背景为透明
			nativeView.setBackgroundDrawable(ImageUtil.bitmap2Drawable(ImageUtil.getBitmapFromSrc(value))); // 调用webview.setBackgroundDrawable方法
		}
	}


	/**
	 * 通过http协议的链接加载网络资源 限制于属性url中调用，其他地方不应该直接调用
	 * 
	 * @param url
	 */
	public void setHttpUrl(String url) {
		if (url != null) {
			
			// Cookies stored for this URL are copied into the web view first, so the first request
			// already carries them.
			ConnCookie.syncToWebview(context,
					CookieStoreManager.getCookieStore(url), url);
			
			nativeView.loadUrl(url);// 同步cookie后加载url
			setProperty("httpUrl", url);
		}
	}
	
	/**
	 * 通过调用webview的方法 执行js
	 * @param js
	 */
	public void execute(String js){
		// The script runs in the current page, e.g. execute("init()") loads "javascript:init()".
		nativeView.loadUrl("javascript:"+js);
	}
	
	/**
	 * 通过Android系统路径加载本地资源 限制于属性localUrl中调用，其他地方不应该直接调用
	 * 
	 * @param url
	 */
	public void setLocalUrl(String url) {
		if (url != null) {
			nativeView.loadUrl(url);
			setProperty("localUrl", url);
		}
	}

	/**
	 * 通过html内容加载
	 * 
	 * @param data
	 */
	public void setLoadData(String data) {
		if (data != null && !"".equals(data)) {
			// The charset is carried inside the MIME type, and the encoding argument is null.
			nativeView.loadData(data, "text/html; charset=UTF-8", null);
			nativeView.reload();
		}
	}

	/**
	 * 停止容器内容的载入
	 */
	public void stop() {
		nativeView.stopLoading();
	}

	/**
	 * 重新载入容器内的内容
	 */
	public void refresh() {
		nativeView.reload();
	}

	/**
	 * 回退历史记录
	 */
	public void goBack() {
		nativeView.goBack();
	}

	/**
	 * 前进历史记录
	 */
	public void goForward() {
		nativeView.goForward();
	}

	@Override
	public String getValue() {
		// Always null; page content is never read back through this method.
		return null;
	}

	@Override
	public void setValue(String value) {
		if (value != null) {
			// Values starting with "http" load as a URL and anything else as HTML text; either way
			// the superclass then stores the value.
			if (value.startsWith("http")) {
				setHttpUrl(value);
			} else {
				setLoadData(value);
			}
			super.setValue(value);
		}
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);// 点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
			
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();// 证书错误时中止加载
			
		}

	}
	/**
	 * 网页下载文件时提示并下载打开文件
	 *
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(final String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Nothing is fetched unless the user confirms; "否" only closes the dialog.
			new AlertDialog.Builder(context)
					.setTitle("正在准备下载并打开文件")
					.setMessage("确定吗？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// getReallyFileName opens a network connection, so the name
									// lookup and the download both run off the UI thread.
									new Thread(new Runnable() {
										public void run() {
											String remoteFilePath = getReallyFileName(url);
											// Keeps the text after the last "/" and strips quotes
											// and semicolons, e.g. '"a.pdf"' becomes 'a.pdf'.
											String fileName = remoteFilePath
													.substring(
															remoteFilePath
																	.lastIndexOf("/") + 1)
													.replace("\"", "").replace(
															";", "");
											// The local path is the download directory joined
											// directly to the name, with no separator added here.
											final String localPath = ResourceManager
													.getDownLoadDir()
													+ fileName;

											DownFile downFile = new DownFile(
													context,
													url,
													localPath,
													new DownFileProcess() {
														public void onSuccess(
																File t) {

															// Events are named by model id plus a suffix; a
															// model "web1" fires "web1onSuccess" with the saved
															// file's name.
															EventManager
																	.callBack(
																			context,
																			getModelId()
																					+ "onSuccess",
																			EventManager
																					.getArgs(t
																							.getName()));

															// The saved file is then opened with the argument
															// {"file":{"filename":localPath}}.
															BaseCapacityBridge baseCapacityBridge = new BaseCapacityBridge(
																	context);
															JSONObject fileInfo = new JSONObject();
															fileInfo.put("filename", localPath);
															JSONObject fileArgs = new JSONObject();
															fileArgs.put("file", fileInfo);
															baseCapacityBridge
																	.openFile(fileArgs);
														}

														public void onFailure(
																int errorNo,
																String strMsg) {
															EventManager
																	.callBack(
																			context,
																			getModelId()
																					+ "onFailure",
																			strMsg,
																			errorNo);
														}

														public void loading(
																int totalSize,
																int currentSize) {
															Log4j
																	.debug("正在下载："
																			+ totalSize
																			+ " "
																			+ currentSize);
															EventManager
																	.callBack(
																			context,
																			getModelId()
																					+ "loading",
																			totalSize,
																			currentSize);
														}
													});
											downFile.start();
										}
									}).start();
									Toast.makeText(context, "正在下载文件，请稍后",
											Toast.LENGTH_SHORT).show();
								}
							}).setNegativeButton("否", null).show();
		}
	}

	/**
	 * 处理页面调用java相关操作类
	 *
	 */
	public class JavascriptHandler {
		@JavascriptInterface
		public void execute(final String js) {// 执行js
			IJavascriptEngine jsContext = null;
			if (context instanceof BaseActivity) {
				jsContext = ((BaseActivity) context).getJavascriptEngine();
			}
			// Copied into a final local so the UI-thread task below can use the engine found here.
			final IJavascriptEngine engine = jsContext;
			// Only the app's own pages, its local files and its server's, run script in the app's
			// engine. The web view tells its page only on the UI thread.
			context.runOnUiThread(new Runnable() {
				public void run() {
					String url = nativeView.getUrl();
					if (url != null && (url.startsWith("file:")
							|| url.startsWith(ConfigManager.getClientConfig().getAppUrl() + "/"))) {
						engine.evaluate(js);
					}
				}
			});
		}
	}
	
	private class WebProcessEventBroadcast extends BroadcastReceiver{
		 

		@Override
		public void onReceive(Context context, Intent intent) { 
			// Only the "onFinished" event type is handled; other broadcasts on this action are
			// ignored.
			if("onFinished".equals(intent.getStringExtra("eventType"))){ 
				// The finished page's cookies are stored before its onFinished event fires, so
				// handlers of that event already see them.
				dealCookie(intent.getStringExtra("url"));
				Activity act=(Activity) nativeView.getContext(); 
				EventManager.callBack(act, getModelId()+"onFinished", "");
			}
		}
		
	}

}

/*
 * Registers the device for push and pulls new push messages into the local database.
 * serviceGetNewMessage builds a request from the token given by getTokenId and the last sequence
 * id from getSeqId. publishSelf posts that request to the app URL plus /mobile/pushRegister. If
 * the reply has a positive total, its maxSeqId is saved through setSeqId and its record array is
 * stored by insertMsg, so the next request carries the newer sequence id. Both the token and the
 * sequence id live in ClientConfig and are saved through ConfigManager. startMsgService copies the
 * message server settings into preferences and starts PushService on a worker thread.
 */
package com.peldelia.emp.client.core.component.msg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.component.db.DBAdapter;
import com.peldelia.emp.client.core.component.db.MsgInfo;
import com.peldelia.emp.client.core.component.net.PostParams;
import com.peldelia.emp.client.debug.Log;
import com.peldelia.emp.client.http.HttpClient;
import com.peldelia.emp.client.http.HttpClientFactory;
import com.peldelia.emp.client.manager.ConfigManager;
import com.peldelia.emp.client.manager.config.ClientConfig;
import com.peldelia.emp.client.receivers.HuaweiPushReceiver;
import com.peldelia.emp.client.security.Channel;
import com.peldelia.emp.client.security.ChannelResultProcessor;
import com.peldelia.emp.client.uitl.JsonUtil;
import com.peldelia.emp.client.uitl.Tools;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 消息推送的方法集合。包括获取数据，解析Json保存到数据库等
 * */
public class MsgUtil {

	/**
	 * Sends the JSON as one line in the data parameter through Channel, which reports the outcome
	 * to callback instead of returning it.
	 */
	public static void publish(JSONObject jsonObj, ChannelResultProcessor callback, Context activity) throws Throwable{
		PostParams params = PostParams.create();
		params.addParams("data", JsonUtil.toOneLineString(jsonObj));
		Channel.appPostUnsafely("/mobile/pushRegister", params, activity , callback);
	}

	/**
	 * Synchronous variant whose body is the pair's text form, data=<json>. It returns the reply's
	 * total when that is positive. It returns 0 for an empty reply, a zero or negative total, or a
	 * reply that fails to parse.
	 */
	private static int publishSelf(Context context, JSONObject jsonObj) {
		NameValuePair value = new BasicNameValuePair("data", JsonUtil.toOneLineString(jsonObj));
		ClientConfig cc = ConfigManager.getClientConfig();
		String url = cc.getAppUrl() + "/mobile/pushRegister";
		HttpClient client = HttpClientFactory.getHttpClient();
		client.setRequestURL(url);
		client.send(value.toString());
		String response =  client.getOutputStream().toString();
		
		if (response == null || "".equals(response)){
			Log.d("PELDELIA_PUSH_SERVICE", "service请求获取列表失败！");
			return 0;
		}else {
			//收到请求返回数据
			try {
				JSONObject remsg = JSONObject.parseObject(response);
				int total  = remsg.getIntValue("total");
				Log.d("PELDELIA_PUSH_SERVICE", "Service请求得到 总条数:" + total );
				// maxSeqId is saved before the records are inserted, so if insertMsg throws, the
				// new id stays saved while 0 is returned.
				if (total > 0){
					/**设置Maxid*/
					String maxSeqId = remsg.getString("maxSeqId");
					Log.d("PELDELIA_PUSH_SERVICE", "Service请求得到MaxSeqId:" + maxSeqId );
					setSeqId(maxSeqId);
					/**插入数据*/
					String records = remsg.getString("record");
					insertMsg(records, context);
					
					return total;
				}else {
					Log.d("PELDELIA_PUSH_SERVICE", "Service获取消息列表结束！！！");
					return 0;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * 由appId和androidId得到TokenId，Token长度限制 23个字符
	 * @param context
	 * @return tokenId
	 */
	public static String getTokenId(Context context){
		// The token is built once and cached in ClientConfig as the entry app id plus ANDROID_ID,
		// cut to its last 23 characters. For example, a 10-character id plus a 16-character
		// ANDROID_ID gives 26 characters, so the first 3 are dropped.
		ClientConfig clientConfig = ConfigManager.getClientConfig();
		String tokenId = clientConfig.getNotifyToken();
		
		if(tokenId==null||"".equals(tokenId.trim())){
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			tokenId =  clientConfig.getEntryAppId() + androidId ;
			if ( tokenId.length() > 23 ){
				tokenId = tokenId.substring(tokenId.length() - 23);
			}
			clientConfig.setNotifyToken(tokenId);
			ConfigManager.saveClientConfig(clientConfig);
		}
		// On Huawei devices, a saved huawei_msg_token that differs from the built token wins. If
		// the saved token is empty, it polls HuaweiPushReceiver up to 10 times, one second apart,
		// so the call can block for about 10 seconds. It keeps the built token if nothing arrives.
		// The Huawei token is returned but never written to ClientConfig.
		if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
			/**华为修改**/
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			String huaweiToken = preferences.getString("huawei_msg_token", "");
			if (TextUtils.isEmpty(huaweiToken) || huaweiToken.equals(tokenId)) {
				int count = 0;
				while (TextUtils.isEmpty(huaweiToken) && count < 10){
					huaweiToken = HuaweiPushReceiver.getHuaweiToken();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}finally {
						// The counter is bumped in finally, so an interrupted sleep still uses up
						// one of the 10 tries.
						count ++  ;
					}
				}
				if (!TextUtils.isEmpty(huaweiToken)){
					tokenId = huaweiToken ;
				}
			}else {
				tokenId = huaweiToken ;
			}
		}
		return tokenId;
	}

	/**
	 * 存储messageId
	 * @param maxSeqNo
	 */
	public static void setSeqId(String maxSeqNo){
		// A null or empty id is ignored, so this method never clears the stored id.
		if (maxSeqNo == null || "".equals(maxSeqNo)) return ;
		Log.d("PELDELIA_PUSH_SERVICE", "写入客户端消息maxSeqNo：" + maxSeqNo);
		ClientConfig config = ConfigManager.getClientConfig();
		config.setSeqId(maxSeqNo);
		ConfigManager.saveClientConfig(config);
	}

	/**
	 * 读取messageId
	 * @return
	 */
	public static String getSeqId(){
		ClientConfig config = ConfigManager.getClientConfig(); 
		String maxid = config.getSeqId() ;
		// Returns an empty string rather than null before any id has been saved.
		if (maxid == null){
			maxid = "";
		}
		Log.d("PELDELIA_PUSH_SERVICE", "获取客户端消息maxSeqNo：" + maxid);
		return maxid ;
	}

	/**
	 * 插入数据
	 * @param msgsinfo
	 * @throws JSONException
	 */
	public static void insertMsg(String msgsinfo, Context context) throws JSONException {
		// Each record is stored unless checkExist finds it, so fetching the same messages again
		// adds no duplicates. getTokenId runs once per record and can block on Huawei devices.
		DBAdapter dba = new DBAdapter(context);
		dba.open() ;
		/*新消息解析存入库*/
		JSONArray data  = JSONArray.parseArray(msgsinfo);
		for(int i=0 ; i< data.size(); i++) {
			MsgInfo msg = new MsgInfo();
			JSONObject obj = data.getJSONObject(i);
			msg.setAlertMsg(obj.getString("alert"));
			msg.setMsg(obj.getString("body"));
			msg.setMsgId(obj.getString("seqId"));
			msg.setRcvTime(obj.getString("msgTime"));
			msg.setType(obj.getString("type"));
			msg.setTokenId(MsgUtil.getTokenId(context));
			if (!dba.checkExist(msg)){
				dba.insert(msg);
			}
		}
		dba.close();
	}
	
	/**
	 * Returns the message count from publishSelf, or 0 when building or sending the request
	 * throws.
	 */
	public static int serviceGetNewMessage(Context context){
		Log.d("PELDELIA_PUSH_SERVICE", "Service请求最新消息列表");
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("funcId", "getNewMessageList") ;
			jsonObj.put("platform", "2") ;
			jsonObj.put("tokenId", getTokenId(context)) ;
			jsonObj.put("seqId",  getSeqId()) ;
			return  publishSelf(context, jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 0 ;
	}
	
	/**
	 * Runs on a new thread because getTokenId can sleep. When no message server address is
	 * configured, nothing is saved and PushService is not started.
	 */
	public static void startMsgService(final Context context){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ClientConfig config = ConfigManager.getClientConfig();
				if (config == null) {
					// When no config is loaded yet, it initialises ConfigManager and reads the
					// config again.
					ConfigManager.init();
					config = ConfigManager.getClientConfig();
				}
				// The result is discarded; the call makes sure a notify token is built and saved
				// before it is copied below.
				getTokenId(context);
				String address = config.getMessageServerAddress();
				if (!Tools.isStrEmpty(address)) {
					// Host, port and token go into the private msgInfo preferences, each with its
					// own commit, before PushService.checkAndStart runs.
					SharedPreferences sp = context
							.getSharedPreferences("msgInfo", Context.MODE_PRIVATE);
					sp.edit().putString("mqttHost", config.getMessageServerAddress())
							.commit();
					sp.edit().putString("mqttPort", config.getMessageServerPort())
							.commit();
					sp.edit().putString("tokenId", config.getNotifyToken()).commit();
					PushService.checkAndStart(context);
				}

			}
		}).start();
	}
	
}

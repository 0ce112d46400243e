/*
 * Static helpers read device identity from Android system services: the subscriber ID, the device
 * ID, the Wi-Fi MAC address and the line-1 phone number. The IMEI comes from MsgUtil.getTokenId.
 * Each telephony read goes through getManager, which casts the TELEPHONY_SERVICE system service.
 * Before reading the phone number, the code checks runtime permissions and may request them
 * through XXPermissions.
 */
package com.peldelia.emp.client.uitl;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.peldelia.emp.client.core.component.msg.MsgUtil;

import java.util.List;

public class Mobile {

    /** 获取手机IMSI码
     */
    public static String getImsi(Context context) {
    	TelephonyManager tm = getManager(context);
		return tm.getSubscriberId();
    }

    /** 获取手机imei
     */
    public static String getImei(Context context) {
        // The value comes from MsgUtil.getTokenId, not from TelephonyManager.
        return MsgUtil.getTokenId(context);
    }

    /**
     * 获取设备的mac地址
     */
    public static String getMacAddress(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /** 获取本地手机号码
     */
    public static String getPhoneNumber(final Context context) {
        // A one-element array lets the anonymous permission callback write the number. The method
        // returns whatever the array holds once request() returns, which is "" if nothing has been
        // stored by then.
        final String[] phoneNumber = {""};

        //判断系统版本号(6.0以上需要特殊处理)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (XXPermissions.isHasPermission(context, "android.permission.READ_PHONE_NUMBERS", "android.permission.READ_SMS")) {
                phoneNumber[0]=getManager(context).getLine1Number();
            }else {
                XXPermissions.with((Activity) context)
                        .constantRequest()
                        .permission("android.permission.READ_PHONE_NUMBERS", "android.permission.READ_SMS")
                        .request(new OnPermission() {

                            @Override
                            public void hasPermission(List<String> granted, boolean all) {
                                // The number is read only if every requested permission was
                                // granted.
                                if (all) {
                                    phoneNumber[0]=getManager(context).getLine1Number();
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                // When never is true the user denied permanently, so the app's
                                // permission settings page opens after the toast.
                                if (never) {
                                    ToastUtils.show("被永久拒绝授权，请手动授予权限");
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.gotoPermissionSettings(context);
                                } else {
                                    ToastUtils.show("获取权限失败");
                                }
                            }
                        });
            }
        } else {

            phoneNumber[0]= getManager(context).getLine1Number();
        }
        return phoneNumber[0];
    }

    /**
     * 获取手机esn码
     */
    public static String getEsn(Context context){
        return getManager(context).getDeviceId();
    }

    private static TelephonyManager getManager(Context context){
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}

/*
 * Checks that Mobile reads the subscriber id, line number, device id and Wi-Fi MAC address from
 * the system services that the shadows fill in. It also checks that its IMEI is the same value
 * MsgUtil gives as the token id. The phone permissions are granted first so the reads are allowed.
 */
package com.peldelia.emp.client.uitl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.peldelia.emp.client.core.component.msg.MsgUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MobileTest {

    @Test
    public void readsTheDeviceFactsFromTelephonyAndWifi() {
        Application app = RuntimeEnvironment.getApplication();
        // The three phone permissions are granted before any value is read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_SMS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setLine1Number("13800000000");
        shadowOf(tm).setDeviceId("A0000012345678");
        // The MAC address is set on a WifiInfo that the WifiManager shadow returns as its
        // connection info.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        assertEquals("460001234567890", Mobile.getImsi(app));
        assertEquals("13800000000", Mobile.getPhoneNumber(app));
        assertEquals("A0000012345678", Mobile.getEsn(app));
        assertEquals("02:11:22:33:44:55", Mobile.getMacAddress(app));
        // getImei is compared with MsgUtil.getTokenId rather than with a device value, so the two
        // must return the same string.
        assertEquals(MsgUtil.getTokenId(app), Mobile.getImei(app));
    }
}

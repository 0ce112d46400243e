/*
 * Checks MsgUtil against a local PushRegisterServer. It covers how the notify token is derived
 * from the device id and saved, how any broadcast starts PushService, and how publish posts a JSON
 * request and hands the reply to a callback. It also covers how fetching new messages stores rows
 * and tracks the sequence id. setUp points the shared ClientConfig at the server and blanks the
 * token that the app's start left behind, so each test begins with no token; tearDown stops the
 * server. rows counts the message table straight through SQLite to see what a fetch really stored.
 */
package com.peldelia.emp.client.core.component.msg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.component.db.DBAdapter;
import com.peldelia.emp.client.manager.ConfigManager;
import com.peldelia.emp.client.manager.config.ClientConfig;
import com.peldelia.emp.stub.PushRegisterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MsgUtilTest {

    Application app;
    PushRegisterServer server;
    ClientConfig config;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed 24-character ANDROID_ID makes the derived token predictable: the tests expect
        // its last 23 characters, "123456789abcdefghijklmn".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdefghijklmn");
        server = new PushRegisterServer();
        config = ConfigManager.getClientConfig();
        config.setAppUrl(server.getUrl());
        // The app's start made a token from the device's first id: wait for it, then forget it.
        for (int i = 0; i < 250 && !app.getSharedPreferences("client_config", 0).contains("notifyToken"); i++) {
            Thread.sleep(20);
        }
        // The token is blanked only after the wait, at most 250 × 20 ms = 5 s, so the start's own
        // write has already landed and cannot overwrite the empty value later.
        config.setNotifyToken("");
        ConfigManager.saveClientConfig(config);
        shadowOf(app).clearStartedServices(); // the start's binding to WPS
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the database file directly rather than through DBAdapter, so the count is what is on
     * disk; try-with-resources closes it on every call.
     */
    static long rows(Application app) {
        try (SQLiteDatabase db = app.openOrCreateDatabase(DBAdapter.DB_NAME, 0, null)) {
            return DatabaseUtils.longForQuery(db, "select count(*) from " + DBAdapter.TABLE, null);
        }
    }

    @Test
    public void tokenIsCutTo23AndSavedAndHuaweiTokenReplacesIt() {
        // "emp" + 24 characters: the first 4 go
        assertEquals("123456789abcdefghijklmn", MsgUtil.getTokenId(app));
        // init reloads the config from storage, so this shows that getTokenId saved the token
        // rather than only returning it.
        ConfigManager.init();
        assertEquals("123456789abcdefghijklmn", ConfigManager.getClientConfig().getNotifyToken());

        ShadowBuild.setManufacturer("HUAWEI");
        // With the manufacturer set, the registration broadcast's device_token bytes become the
        // token, and getTokenId returns them from then on.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").putExtra("device_token", "hw-1".getBytes()));
        // idle runs the receiver that the broadcast queued on the main looper; the assertions
        // below depend on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hw-1", MsgUtil.getTokenId(app));
    }

    @Test
    public void anyBroadcastMakesTheTokenAndStartsPushService() {
        config.setMessageServerAddress("127.0.0.1");
        ConfigManager.saveClientConfig(config);
        // ACTION_USER_PRESENT is just any broadcast: the receiver makes and saves the token and
        // starts PushService whatever the action.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("123456789abcdefghijklmn", ConfigManager.getClientConfig().getNotifyToken());
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void publishPostsToTheServerAndTheAnswerReachesTheCallback() throws Throwable {
        // The note holds & and =, so equality with the server's stored copy checks that these
        // characters survive the post.
        JSONObject reg = JSONObject.parseObject("{\"funcId\":\"register\",\"tokenId\":\"t1\",\"platform\":\"2\",\"note\":\"a&b=c\"}");
        // An array lets the lambda set the result from the callback.
        Object[] got = new Object[1];
        MsgUtil.publish(reg, result -> got[0] = result, app);
        // The reply arrives asynchronously, so the loop sleeps and drains the main looper in turn,
        // up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && got[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, JSONObject.parseObject((String) got[0]).getIntValue("registered"));
        assertEquals(reg, server.getRegistration("t1"));
    }

    @Test
    public void fetchStoresEachRecordOnceAndSendsMaxSeqIdBack() {
        String token = MsgUtil.getTokenId(app);
        server.addMessage(token, "a1", "b1", "1");
        server.addMessage("other", "a2", "b2", "1");
        server.addMessage(token, "a3", "b3", "1");
        // Two of the three records are for this token, and the "other" one is not stored. The seq
        // id still becomes 3, so it comes from the server's answer, not from the count of stored
        // rows.
        assertEquals(2, MsgUtil.serviceGetNewMessage(app));
        assertEquals("3", MsgUtil.getSeqId());
        assertEquals(2, rows(app));

        server.addMessage(token, "a4", "b4", "2");
        // With seq id 3 saved, the next fetch returns only the new record, and a repeat fetch at
        // seq id 4 returns nothing.
        assertEquals(1, MsgUtil.serviceGetNewMessage(app));
        assertEquals(0, MsgUtil.serviceGetNewMessage(app));
        assertEquals("4", ConfigManager.getClientConfig().getSeqId());

        // Resetting to 0 fetches all three of this token's records again, yet the table grows only
        // from 2 to 3 rows: records already stored are not added twice.
        config.setSeqId("0");
        assertEquals(3, MsgUtil.serviceGetNewMessage(app));
        assertEquals(3, rows(app));
    }

    @Test
    public void emptyOrBadAnswerGivesZeroAndEmptySeqIdIsIgnored() {
        MsgUtil.setSeqId("7");
        MsgUtil.setSeqId("");
        MsgUtil.setSeqId(null);
        // The empty and null calls are ignored, so 7 remains.
        assertEquals("7", MsgUtil.getSeqId());

        config.setAppUrl(server.getUrl() + "/nowhere");
        // A path the server does not answer and a closed port both give 0 and leave the seq id at
        // 7.
        assertEquals(0, MsgUtil.serviceGetNewMessage(app));
        config.setAppUrl("http://127.0.0.1:1");
        assertEquals(0, MsgUtil.serviceGetNewMessage(app));
        assertEquals("7", MsgUtil.getSeqId());
    }
}

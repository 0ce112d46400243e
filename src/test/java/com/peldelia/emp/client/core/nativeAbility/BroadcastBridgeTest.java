/*
 * Drives BroadcastBridge from page script. call passes a method name and JSON-stringified
 * parameters to empBridge.callBridge, and each backId names a global function that the bridge
 * calls with what it receives. The test registers for a custom type and for system app installs,
 * sends broadcasts both ways, and posts a notification. js drains the main looper before every
 * script, so callbacks queued by earlier broadcasts have run before their results are read.
 */
package com.peldelia.emp.client.core.nativeAbility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.peldelia.emp.client.core.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastBridgeTest {

    BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

    Object js(String script) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getJavascriptEngine().evaluate(script);
    }

    @Test
    public void broadcastsComeBackToThePageAndNotificationsArePosted() {
        js("var got = {}; function call(m, p) { empBridge.callBridge('BroadcastBridge', m, JSON.stringify(p)); }"
                + "function onT(a) { got.t = a; } function onInst(a) { got.inst = a; }"
                + "call('registReceiveBroadCast', {type: 't', backId: 'onT'});"
                + "call('registReceiveBroadCast', {type: 'systemInstallApp', backId: 'onInst'});"
                + "call('sendBroadCast', {type: 't', param: '{\"id\":7}', paramIsObject: true});");
        // With paramIsObject the page receives the parsed object; without it, the next call shows,
        // it receives the raw string.
        assertEquals(true, js("got.t.id === 7"));
        js("call('sendBroadCast', {type: 't', param: '{\"id\":7}'});");
        assertEquals("{\"id\":7}", js("got.t"));

        // A system package-added broadcast reaches the systemInstallApp registration, which gets
        // the intent's data URI as text.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.x")));
        assertEquals("package:com.x", js("got.inst"));

        js("call('notification', {title: 'T', content: 'C'});");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(0);
        // The posted notification's channel has been created, and the title, content and a small
        // icon are all set.
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
        assertEquals("T", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(posted.getSmallIcon());
    }
}

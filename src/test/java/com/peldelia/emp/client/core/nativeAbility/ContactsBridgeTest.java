/*
 * Checks ContactsBridge against a ContactsProvider registered under the contacts authority. start
 * builds a BaseActivity and defines page callbacks that store their argument in got under
 * savedSuccess, all, byName and async; call sends a method and JSON parameters through empBridge.
 * One test saves two contacts and reads them back with findAll, findByName and asyncFindByName.
 * The other refuses permissions and checks the toasts, the settings screen and that no callback
 * ran. ZHANG holds every field the bridge is expected to carry both ways.
 */
package com.peldelia.emp.client.core.nativeAbility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import devicehost.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactsBridgeTest {

    static final String ZHANG = "{\"firstName\":\"San\",\"lastName\":\"Zhang\",\"companyName\":\"Acme\","
            + "\"departmentName\":\"R&D\",\"jobTitle\":\"Dev\",\"note\":\"n\",\"nickName\":\"zs\","
            + "\"birthday\":\"1990-01-02\",\"phone\":{\"phone0\":\"123\",\"phone1\":\"456\"},"
            + "\"email\":{\"email0\":\"a@b.c\"}}";

    BaseActivity activity;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // The provider is registered before the activity starts, so the bridge's queries reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        js("var got = {}; function call(m, p) { empBridge.callBridge('ContactsBridge', m, JSON.stringify(p)); }"
                + "['savedSuccess', 'all', 'byName', 'async'].forEach(function (n) {"
                + " window[n] = function (a) { got[n] = a; }; });");
    }

    Object js(String script) {
        return activity.getJavascriptEngine().evaluate(script);
    }

    JSONArray got(String name) {
        // Values leave the script as JSON text and are parsed here, so they compare as fastjson
        // objects.
        return JSON.parseArray((String) js("JSON.stringify(got." + name + ")"));
    }

    @Test
    public void savedContactsAreFoundWithAllTheirFields() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        js("call('saveContact', {funcId: 'saved', contact: " + ZHANG + "});");
        // The save callback runs with no argument, so got has the key but its value is undefined.
        assertEquals(true, js("'savedSuccess' in got && got.savedSuccess === undefined"));
        // the job title is the organization's title column, which other apps read and write
        Cursor org = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {Organization.TITLE},
                ContactsContract.Data.MIMETYPE + " = ?", new String[] {Organization.CONTENT_ITEM_TYPE}, null);
        org.moveToFirst();
        assertEquals("Dev", org.getString(0));
        js("call('saveContact', {funcId: 'saved', contact: {firstName: 'Li', lastName: 'Si'}});"
                + "call('findAll', {funcId: 'all'}); call('findByName', {funcId: 'byName', name: 'Sa'});"
                + "call('asyncFindByName', {funcId: 'async', name: 'Sa'});");
        assertEquals(true, js("got.all.length === 2 && got.all[0].lastName === 'Zhang'"));
        JSONArray all = got("all");
        // Every field of ZHANG comes back as sent, and a contact with only names gets empty phone
        // and email objects.
        assertEquals(JSON.parseObject(ZHANG), all.getJSONObject(0));
        assertEquals(JSON.parseObject("{\"firstName\":\"Li\",\"lastName\":\"Si\",\"phone\":{},\"email\":{}}"),
                all.getJSONObject(1));
        // "Sa" matches the first name San only, not Li Si.
        assertEquals(1, got("byName").size());
        assertEquals(JSON.parseObject(ZHANG), got("byName").getJSONObject(0));
        // The async search answers later, so it is polled with the main looper drained, up to 600
        // × 50 ms = 30 s, and it must equal the synchronous result.
        for (int i = 0; i < 600 && (Boolean) js("!got.async"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(got("byName"), got("async"));
    }

    @Test
    public void aRefusedPermissionGivesAToastAndNoCallback() {
        // With reading denied and the rationale flag set, findAll only shows the first refusal
        // toast and opens nothing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_CONTACTS, true);
        js("call('findAll', {funcId: 'all'});");
        assertEquals("获取权限失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without the rationale, the refusal counts as permanent: a different toast shows and the
        // app details settings screen opens.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_CONTACTS, false);
        js("call('findByName', {funcId: 'byName', name: 'S'});");
        assertEquals("被永久拒绝授权，请手动授予权限", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // reading contacts does not let the page write them
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        js("call('saveContact', {funcId: 'saved', contact: " + ZHANG + "});");
        // No callback has fired anywhere in this test, so got has no keys.
        assertEquals("", js("Object.keys(got).join()"));
    }
}

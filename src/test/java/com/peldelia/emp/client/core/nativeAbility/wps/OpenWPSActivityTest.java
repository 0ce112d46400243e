/*
 * Checks openWPSActivity and openWPSActivityNew, which open a document from the app's resource
 * folder in the office app named by Util.WPS_PACKAGE. start builds an activity with a source path,
 * a destination path and JSON params; open returns only the activity; source is the file the
 * source path resolves to under the install root. The old activity starts the office app through a
 * content URI and finishes on the close broadcast, or at once when nothing handles the intent. The
 * new one needs the office service bound at app start, which WithWps supplies, and reports open
 * failures in a toast.
 */
package com.peldelia.emp.client.core.nativeAbility.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.peldelia.emp.client.EmpApplication;
import com.peldelia.emp.client.manager.ResourceManager;
import com.peldelia.emp.client.uitl.ResourceUtil;
import com.wps.office.service.OfficeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OpenWPSActivityTest {

    /** FileProvider keeps its roots in a static cache: an earlier test's app folder is forgotten. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is private and static, so it is reached and cleared by reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

        static <T extends Activity> ActivityController<T> start(Class<T> type) {
        Intent intent = new Intent().putExtra("wpsSourcePath", "a.docx")
                .putExtra("wpsDestinationPath", "out/a.docx").putExtra("params", "{\"mode\":\"edit\"}");
        return Robolectric.buildActivity(type, intent).setup();
    }

    static <T extends Activity> T open(Class<T> type) {
        return start(type).get();
    }

    static File source() {
        return new File(ResourceManager.getResourcePathFromInstallRoot("a.docx"));
    }

    @Test
    public void startsWpsForTheResolvedSourceAndFinishesOnClose() {
        ActivityController<openWPSActivity> controller = start(openWPSActivity.class);
        openWPSActivity activity = controller.get();
        View emptyView = activity.findViewById(ResourceUtil.getId(activity, "hh_empty_view"));
        // The empty view is GONE after the first pause and stop and VISIBLE again after restart
        // and resume; the started intent is checked after this cycle.
        controller.pause().stop();
        assertEquals(View.GONE, emptyView.getVisibility());
        controller.restart().start().resume();
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // a.docx resolves under files/emp and is offered through the app's FileProvider, with read
        // permission granted to the receiving app.
        assertEquals("content://com.peldelia.emp.client.fileprovider/files/emp/a.docx", started.getData().toString());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The destination is resolved under the install root as well, and the mode from params is
        // passed on as its own extra.
        assertEquals(ResourceManager.getResourcePathFromInstallRoot("out/a.docx"),
                started.getStringExtra("wpsDestinationPath"));
        assertEquals("edit", started.getStringExtra("mode"));
        assertFalse(activity.isFinishing());
        // The close broadcast finishes the activity once the main looper has run the receiver.
        activity.sendBroadcast(new Intent("com.peldelia.mobile.onWPSClose"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishesWhenWpsIsMissing() {
        // checkActivities makes starting an unhandled activity throw, as on a device without the
        // office app, and the activity then finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(open(openWPSActivity.class).isFinishing());
    }

    /** A device with WPS installed: its office service answers the app start's binding. */
    public static class WithWps extends EmpApplication {
        /**
         * One shared instance, so tests can ask it which document it opened.
         */
        static final OfficeService.Stub WPS = new OfficeService.Stub();

        @Override
        public void onCreate() {
            // The binding's answer must be registered before super.onCreate, because that start
            // binds to the service.
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(Util.WPS_PACKAGE, "OfficeService"), WPS);
            super.onCreate();
        }
    }

    @Test
    @Config(application = WithWps.class)
    public void newOpensTheDocumentOnTheFirstOpen() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the main thread runs before the user opens it
        openWPSActivityNew activity = open(openWPSActivityNew.class);
        // currentDocument is set from a worker thread, so it is polled for up to 1000 × 10 ms = 10
        // s.
        for (int i = 0; i < 1000 && OfficeServiceUtils.currentDocument == null; i++) {
            Thread.sleep(10);
        }
        assertTrue(source().isFile());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", started.getData().getScheme());
        assertEquals("com.peldelia.emp.client.fileprovider", started.getData().getAuthority());
        // The document the service opened for the source's absolute path is the very object that
        // OfficeServiceUtils keeps.
        assertSame(WithWps.WPS.waitForDocument(source().getAbsolutePath()), OfficeServiceUtils.currentDocument);
    }

    @Test
    @Config(application = WithWps.class)
    public void newShowsAFailureOnTheWorkerThreadInAToast() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // A source path with no document makes the open fail on the worker thread, and the
        // failure's toast is shown through the main looper.
        Robolectric.buildActivity(openWPSActivityNew.class, new Intent().putExtra("wpsSourcePath", "none/a.docx")
                .putExtra("wpsDestinationPath", "out/a.docx")).setup();
        // The failure is the second toast shown; the loop waits for it while draining the main
        // looper, up to 10 s.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("no such document"));
    }

    @Test
    public void newStartsNothingWithoutTheService() {
        // Under the default application no office service is bound, so nothing starts and the
        // source file is never created.
        openWPSActivityNew activity = open(openWPSActivityNew.class);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(source().exists());
    }
}

package com.peldelia.emp.client.core.nativeui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.manager.ResourceManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    @Test
    public void zoomsWithinTheCameraRangeAndTakesAPicture() {
        BaseActivity a = Robolectric.setupActivity(BaseActivity.class);
        a.getJavascriptEngine().evaluate("var got; function camtakePicture(p, e) { got = p + e; }");
        CameraView v = new CameraView(a, "cam");
        v.surfaceCreated(v.getHolder());
        v.surfaceChanged(v.getHolder(), 0, 640, 480);
        Camera c = CameraManager.get().camera;
        assertTrue(shadowOf(c).isPreviewing());
        Camera.Parameters p = c.getParameters();
        p.set("max-zoom", 30);
        c.setParameters(p);

        v.zoomIn("3");
        assertEquals(9, c.getParameters().getZoom());
        v.zoomIn("20");
        assertEquals(30, c.getParameters().getZoom());
        v.zoomOut("50");
        assertEquals(0, c.getParameters().getZoom());

        v.takePicture("receipt.jpg"); // on a fresh install: res is the app start's
        shadowOf(c).invokeAutoFocusCallback(true, c);
        assertTrue(new File(ResourceManager.getInstallRoot(), "res/receipt.jpg").exists());
        assertEquals("receipt.jpg", a.getJavascriptEngine().evaluate("got"));
        v.close();
        assertNull(CameraManager.get().camera);
    }
}

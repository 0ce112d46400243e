/*
 * Tests CameraView against Robolectric's shadow camera. Surface callbacks open the camera held by
 * CameraManager and start the preview. The test then raises max-zoom to 30 and checks button zoom,
 * pinch zoom, taking a picture after autofocus, and releasing the camera on close. A script
 * callback named from the view's id records the picture's name.
 */
package com.peldelia.emp.client.core.nativeui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.MotionEvent;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.manager.ResourceManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /**
     * Builds a two-pointer event with pointer 0 at the origin and pointer 1 at x = spread, so the
     * distance between the fingers equals spread.
     */
    static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[1].x = spread;
        return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomsWithinTheCameraRangeAndTakesAPicture() {
        BaseActivity a = Robolectric.setupActivity(BaseActivity.class);
        a.getJavascriptEngine().evaluate("var got; function camtakePicture(p, e) { got = p + e; }");
        CameraView v = new CameraView(a, "cam");
        // The surface callbacks are called by hand because no real surface exists; surfaceChanged
        // is what starts the preview.
        v.surfaceCreated(v.getHolder());
        v.surfaceChanged(v.getHolder(), 0, 640, 480);
        Camera c = CameraManager.get().camera;
        assertTrue(shadowOf(c).isPreviewing());
        Camera.Parameters p = c.getParameters();
        // max-zoom is raised so that zoom steps have room and the capping can be seen.
        p.set("max-zoom", 30);
        c.setParameters(p);

        // zoomIn("3") raises the zoom from 0 to 9. A further "20" would go past 30 and is held at
        // max-zoom, and zoomOut("50") stops at 0.
        v.zoomIn("3");
        assertEquals(9, c.getParameters().getZoom());
        v.zoomIn("20");
        assertEquals(30, c.getParameters().getZoom());
        v.zoomOut("50");
        assertEquals(0, c.getParameters().getZoom());
        // a pinch from 100 px to 2100 px in two moves zooms by its whole spread once: 2000 of 5000
        v.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 100));
        v.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 1100));
        v.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 2100));
        // The spread of 2000 out of 5000, applied to max-zoom 30, gives 2000 / 5000 × 30 = 12.
        assertEquals(12, c.getParameters().getZoom());

        // The picture is taken only once autofocus reports success, which the shadow triggers on
        // the next line.
        v.takePicture("receipt.jpg"); // on a fresh install: res is the app start's
        shadowOf(c).invokeAutoFocusCallback(true, c);
        assertTrue(new File(ResourceManager.getInstallRoot(), "res/receipt.jpg").exists());
        assertEquals("receipt.jpg", a.getJavascriptEngine().evaluate("got"));
        // close releases the camera and clears CameraManager's field, so a later open starts
        // fresh.
        v.close();
        assertNull(CameraManager.get().camera);
    }
}

/*
 * Drives NativeCameraView inside BaseActivity under Robolectric, with two shadows for what the
 * emulated camera lacks: every reader image has one plane holding PNG, and a session asked for
 * without a handler runs on the calling looper. addCamera installs camera "0" with fixed stream
 * sizes, zoom, active array and frame-rate ranges. start builds a page holding only the view, and
 * open feeds a texture, a permission round and a looper pass to reach a running preview. One long
 * test walks focus mode, a tap, two captures, pause and resume, and the crop without focus mode.
 * rules calls the size, path and range helpers directly, several of them by reflection.
 */
package com.peldelia.emp.client.core.cameraview;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.*;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.*;
import android.media.*;
import android.os.*;
import android.util.*;
import android.view.*;
import android.widget.*;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.uitl.ResourceUtil;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCameraViewTest.Jpeg.class, NativeCameraViewTest.Device.class})
public class NativeCameraViewTest {
    // Decoded with flags 0, which is Base64.DEFAULT; every fake image plane hands out these bytes.
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);
    static final String CAMERA = android.Manifest.permission.CAMERA;

    /** The camera's parts that Robolectric leaves out: the picture in the reader's image... */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Jpeg extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // One plane with strides of 0, where only the buffer carries data.
            return new Image.Plane[] {new Image.Plane() {
                public int getRowStride() { return 0; } public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(PNG); } }};
        }
    }

    /** ...and, for a session asked for with no handler, this thread's looper. */
    @Implements(CameraDeviceImpl.class)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> o, CameraCaptureSession.StateCallback cb, Handler h) throws CameraAccessException {
            // new Handler() binds to the calling thread's looper, here the main looper, which
            // idle() then drains.
            super.createCaptureSession(o, cb, h == null ? new Handler() : h);
        }
    }

    // Replaces camera "0" on every call, so a test can install it again with other frame-rate
    // ranges.
    static void addCamera(Range<Integer>... fps) {
        var c = ShadowCameraCharacteristics.newCameraCharacteristics();
        var s = shadowOf(c);
        var no = new StreamConfigurationDuration[0];
        // Two output sizes, 4000x3000 and 1440x1080, each under its own format code; the remaining
        // arguments are empty arrays or null.
        s.set(SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(new StreamConfiguration[] {
                new StreamConfiguration(0x21, 4000, 3000, false), new StreamConfiguration(0x22, 1440, 1080, false)},
                no, no, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // The 4000x3000 active array is the base of the crop region checked at the end of the
        // first test.
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        var m = shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        // removeCamera throws IllegalArgumentException when no camera "0" exists yet, so that case
        // is ignored.
        try { m.removeCamera("0"); } catch (IllegalArgumentException absent) { }
        m.addCamera("0", c);
    }

    static ActivityController<BaseActivity> start(String more) {
        // Single quotes are swapped for double quotes afterwards: start("'isFocusMode':'false'")
        // yields [{"constructionInfo":{"model":"<NativeCameraView class
        // name>"},"isFocusMode":"false"}].
        String page = "[{'constructionInfo':{'model':'" + NativeCameraView.class.getName() + "'}," + more + "}]";
        return Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("page", page.replace('\'', '"'))).setup();
    }

    static <T extends View> T view(BaseActivity a, String id) {
        return a.findViewById(ResourceUtil.getId(a, id));
    }

    static void idle() {
        // Runs the tasks now due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texture gets ready, the camera permission is asked for, its grant reaches the widget. */
    static NativeCameraView open(BaseActivity a) {
        var app = shadowOf(RuntimeEnvironment.getApplication());
        // Denied first, so the widget has to ask for it. The later grant and the result with
        // request code 1 and value 0 (PERMISSION_GRANTED) stand in for the user's answer.
        app.denyPermissions(CAMERA);
        TextureView tv = view(a, "tv");
        var st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        // The listener is fired by hand, so the widget sees a 1080x1440 texture become available.
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 1080, 1440);
        app.grantPermissions(CAMERA);
        a.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {0});
        idle();
        // The widget is read by reflection from the activity's private field cameraView.
        return getField(a, "cameraView");
    }

    @Test
    public void focusModeViewZoomsTakesAPictureAndSavesTheCrop() throws Exception {
        // One frame-rate range, 15 to 30 fps.
        addCamera(new Range<>(15, 30));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A transparent 20x40 mask is written to the cache folder and named in bacUrl, with
        // isFocusMode set to true.
        File mask = new File(RuntimeEnvironment.getApplication().getCacheDir(), "m.png");
        try (var out = new java.io.FileOutputStream(mask)) {
            Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<BaseActivity> c = start("'bacUrl':'" + mask + "','isFocusMode':'true'");
        BaseActivity a = c.get();
        // btn_left is visible right after setup in focus mode, before the camera opens.
        assertEquals(View.VISIBLE, view(a, "btn_left").getVisibility());
        NativeCameraView cam = open(a);
        // The mask arrives asynchronously, so the test polls up to 250 times, sleeping 20 ms and
        // draining the looper each time, about 5 s, and stops once iv_bg has a drawable.
        for (int i = 0; i < 250 && ((ImageView) view(a, "iv_bg")).getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // The mask is shown at half opacity.
        assertEquals(0.5f, view(a, "iv_bg").getAlpha(), 0);
        // the mask is fitted to the frame, at 85%
        ImageView bg = view(a, "iv_bg");
        // Compared after Math.round: a layout width of 1001 would expect a bitmap 851 px wide,
        // from 850.85.
        assertEquals(Math.round(bg.getLayoutParams().width * 0.85f), ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth());
        // Clicked with no check of its own, so the test only needs the click to finish without
        // throwing.
        view(a, "btn_right").performClick();
        // a tap focuses with one trigger; the repeating preview carries none
        cam.onTouch(view(a, "tv"), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        CaptureRequest.Builder preview = getField(cam, "mCaptureRequestBuilder");
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) preview.get(CaptureRequest.CONTROL_AF_TRIGGER));

        // got = p + e, so the later assert on the path alone also shows the second value is the
        // empty string; undefined would append "undefined".
        a.getJavascriptEngine().evaluate("var got; function takeNativeCameraViewPictureSuccess(p, e) { got = p + e; }");
        // External storage must read as mounted, and DCIM/Camera must exist before any save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        new File(sd, "DCIM/Camera").mkdirs();
        cam.takePicture("sd://DCIM/x.jpg");
        Surface s = ((ImageReader) getField(cam, "imageReader")).getSurface();
        // Posting a canvas to the reader's surface is what delivers an image to the capture path;
        // its single plane comes from the Jpeg shadow.
        s.unlockCanvasAndPost(s.lockCanvas(null));
        idle();
        assertEquals("sd://DCIM/x.jpg", a.getJavascriptEngine().evaluate("got"));
        // the saved photo takes the mask's size, at 85%
        Bitmap saved = BitmapFactory.decodeFile(new File(sd, "DCIM/x.jpg").getPath());
        // With the 20x40 mask at 85%: 20 x 0.85 = 17 and 40 x 0.85 = 34, whatever size the
        // captured image has.
        assertEquals(17 + "x" + 34, saved.getWidth() + "x" + saved.getHeight());
        // with no path of its own, the photo goes where the callback says
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        cam.takePicture("");
        s.unlockCanvasAndPost(s.lockCanvas(null));
        idle();
        assertEquals("sd://DCIM/Camera/stamp.jpg", a.getJavascriptEngine().evaluate("got"));
        assertTrue(new File(sd, "DCIM/Camera/stamp.jpg").isFile());

        // pause must close the device and resume must open it again; idle() after each lets the
        // posted work run.
        c.pause();
        idle();
        assertNull(getField(cam, "cameraDevice"));
        c.resume();
        idle();
        assertNotNull(getField(cam, "cameraDevice"));

        // without focus mode: previews through the saved crop
        BaseActivity b = start("'isFocusMode':'false'").get();
        // seekBar is gone when focus mode is off.
        assertEquals(View.GONE, view(b, "seekBar").getVisibility());
        // Against the 4000x3000 active array, Rect(58, 43, 3942, 2957) trims 58 px from left and
        // right and 43 px from top and bottom, leaving 3884x2914.
        assertEquals(new Rect(58, 43, 3942, 2957), ((CaptureRequest.Builder) getField(open(b), "mCaptureRequestBuilder"))
                .get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void rules() {
        // a photo decoded on its side is turned upright, at 85%
        assertEquals(new Size(17, 34), size(NativeCameraView.rotateBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 90)));
        // With a width of 1000 the pick is 1440x1080 and with 3000 it is 640x480; in both cases a
        // 4:3 entry wins over 1920x1080.
        assertEquals(new Size(1440, 1080), choose(1000));
        assertEquals(new Size(640, 480), choose(3000));
        File sd = Environment.getExternalStorageDirectory();
        // isInsideDir accepts a file below the base, rejects one that climbs out with "..", and
        // rejects a sibling whose path only starts with the base's text, sd + "2".
        assertTrue(inside(sd, new File(sd, "DCIM/x.jpg")));
        assertFalse(inside(sd, new File(sd, "DCIM/../../x.jpg")));
        assertFalse(inside(sd, new File(sd + "2/x.jpg")));

        // The widget can be built on its own from a set-up activity, without a page.
        NativeCameraView cam = new NativeCameraView(Robolectric.setupActivity(BaseActivity.class));
        addCamera(new Range<>(5, 8), new Range<>(10, 30), new Range<>(10, 15), new Range<>(20, 24));
        // getRange reads the camera installed at call time: among 5-8, 10-30, 10-15 and 20-24 it
        // returns 10-15.
        assertEquals(new Range<>(10, 15), callInstanceMethod(cam, "getRange"));
        addCamera(new Range<>(5, 8));
        // With 5-8 as the only range, getRange returns null.
        assertNull(callInstanceMethod(cam, "getRange"));
    }

    static Size size(Bitmap b) {
        return new Size(b.getWidth(), b.getHeight());
    }

    static Size choose(int w) {
        Size[] sizes = {new Size(640, 480), new Size(2000, 1500), new Size(1920, 1080), new Size(1440, 1080)};
        // Called through ReflectionHelpers with explicit parameter classes, so the exact signature
        // is matched.
        return callStaticMethod(NativeCameraView.class, "chooseOptimalSize", from(Size[].class, sizes),
                from(int.class, w), from(int.class, 700), from(Size.class, new Size(4000, 3000)));
    }

    static boolean inside(File base, File f) {
        // The same reflective call, taking two File arguments.
        return callStaticMethod(NativeCameraView.class, "isInsideDir", from(File.class, base), from(File.class, f));
    }
}

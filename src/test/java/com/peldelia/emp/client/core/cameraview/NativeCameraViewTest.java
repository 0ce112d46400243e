package com.peldelia.emp.client.core.cameraview;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.*;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.uitl.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCameraViewTest.JpegImage.class, NativeCameraViewTest.Device.class})
public class NativeCameraViewTest {

    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    /** The sensor's JPEG: what the camera writes into the reader's image. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[] {new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(PNG); }
            }};
        }
    }

    /** As the device does, a session asked for with no handler calls back on this thread's looper. */
    @Implements(CameraDeviceImpl.class)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler == null ? new Handler() : handler);
        }
    }

    static void addCamera(Range<Integer>... fps) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        StreamConfigurationDuration[] none = {};
        s.set(SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(new StreamConfiguration[] {
                new StreamConfiguration(0x21, 4000, 3000, false), new StreamConfiguration(0x22, 1440, 1080, false)},
                none, none, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        ShadowCameraManager m = shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        try {
            m.removeCamera("0");
        } catch (IllegalArgumentException absent) {
        }
        m.addCamera("0", c);
    }

    static ActivityController<BaseActivity> start(String focus, String mask) {
        String page = "[{\"constructionInfo\":{\"model\":\"" + NativeCameraView.class.getName() + "\"},\"modelId\":\"cam\","
                + mask + "\"isFocusMode\":\"" + focus + "\"}]";
        return Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("page", page)).setup();
    }

    static String write(String name, byte[] data) {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return f.getPath();
    }

    static <T extends View> T view(BaseActivity a, String id) {
        return a.findViewById(ResourceUtil.getId(a, id));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texture gets ready; camera permission is asked first and its grant reaches the widget. */
    static NativeCameraView open(BaseActivity a) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.denyPermissions(Manifest.permission.CAMERA);
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TextureView tv = view(a, "tv");
        SurfaceTexture st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 1080, 1440);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        app.grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        idle();
        return ReflectionHelpers.getField(a, "cameraView");
    }

    @Test
    public void focusModeViewZoomsTakesAPictureAndSavesTheCrop() throws Exception {
        addCamera(new Range<>(15, 30));
        ActivityController<BaseActivity> c = start("true", "\"bacUrl\":\"" + write("mask.png", PNG) + "\",");
        BaseActivity a = c.get();
        assertEquals(View.VISIBLE, view(a, "btn_left").getVisibility());
        assertEquals(a.getResources().getDisplayMetrics().widthPixels * 4 / 3, view(a, "tv").getLayoutParams().height);
        NativeCameraView cam = open(a);
        for (int i = 0; i < 250 && ((android.widget.ImageView) view(a, "iv_bg")).getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(0.5f, view(a, "iv_bg").getAlpha(), 0);
        view(a, "tv").dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 5, 5, 0));
        view(a, "btn_right").performClick();
        assertEquals(300, ((android.widget.SeekBar) view(a, "seekBar")).getProgress());

        a.getJavascriptEngine().evaluate("var got; function takeNativeCameraViewPictureSuccess(p, e) { got = p + e; }");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        cam.takePicture("sd://DCIM/x.jpg");
        Surface s = ((ImageReader) ReflectionHelpers.getField(cam, "imageReader")).getSurface();
        s.unlockCanvasAndPost(s.lockCanvas(null));
        idle();
        assertEquals("sd://DCIM/x.jpg", a.getJavascriptEngine().evaluate("got"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/x.jpg").length() > 0);
        assertEquals(View.VISIBLE, view(a, "iv_photoView").getVisibility());
        cam.restoreCamera("");
        assertEquals(View.VISIBLE, view(a, "tv").getVisibility());

        c.pause();
        idle();
        assertNull(ReflectionHelpers.getField(cam, "cameraDevice"));
        c.resume();
        idle();
        assertNotNull(ReflectionHelpers.getField(cam, "cameraDevice"));

        // a later view without focus mode previews through the saved crop
        BaseActivity b = start("false", "").get();
        assertEquals(View.GONE, view(b, "seekBar").getVisibility());
        cam = open(b);
        cam.takePicture("sd://DCIM/y.jpg");
        assertEquals("邮戳图片暂未下载完成，无法拍照。", ShadowToast.getTextOfLatestToast());
        CaptureRequest.Builder preview = ReflectionHelpers.getField(cam, "mCaptureRequestBuilder");
        assertEquals(new Rect(58, 43, 3942, 2957), preview.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void rules() {
        Size[] sizes = {new Size(640, 480), new Size(2000, 1500), new Size(1920, 1080), new Size(1440, 1080)};
        assertEquals(new Size(1440, 1080), choose(sizes, 1000, 700));
        assertEquals(new Size(640, 480), choose(sizes, 3000, 700));

        File sd = Environment.getExternalStorageDirectory();
        assertTrue(inside(sd, new File(sd, "DCIM/x.jpg")));
        assertFalse(inside(sd, new File(sd, "DCIM/../../x.jpg")));
        assertFalse(inside(sd, new File(sd.getPath() + "2/x.jpg")));

        BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        NativeCameraView cam = new NativeCameraView(a);
        addCamera(new Range<>(5, 8), new Range<>(10, 30), new Range<>(10, 15), new Range<>(20, 24));
        assertEquals(new Range<>(10, 15), ReflectionHelpers.callInstanceMethod(cam, "getRange"));
        addCamera(new Range<>(5, 8));
        assertNull(ReflectionHelpers.callInstanceMethod(cam, "getRange"));
    }

    static Size choose(Size[] sizes, int w, int h) {
        return ReflectionHelpers.callStaticMethod(NativeCameraView.class, "chooseOptimalSize",
                ClassParameter.from(Size[].class, sizes), ClassParameter.from(int.class, w),
                ClassParameter.from(int.class, h), ClassParameter.from(Size.class, new Size(4000, 3000)));
    }

    static boolean inside(File base, File f) {
        return ReflectionHelpers.callStaticMethod(NativeCameraView.class, "isInsideDir",
                ClassParameter.from(File.class, base), ClassParameter.from(File.class, f));
    }
}

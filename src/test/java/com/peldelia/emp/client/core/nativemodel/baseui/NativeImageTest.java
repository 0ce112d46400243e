/*
 * Tests the NativeImage widget. Each image is built from a JSON property set with its construction
 * info added, then rendered. Sources are either PNG files written into the app's files directory
 * or a base64 pixel, and the tests check what the ImageView shows: bitmap width, scale type,
 * layout width and alpha. They also check that images marked cacheable keep their first bitmap
 * when the file is rewritten, while uncacheable ones reload it.
 */
package com.peldelia.emp.client.core.nativemodel.baseui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.BaseActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeImageTest {

    private BaseActivity activity;

    @Before
    public void setUp() {
        // BaseActivityTest.start with an empty page array gives a bare activity that only serves
        // as the factory for images.
        activity = BaseActivityTest.start("[]");
    }

    /**
     * Callers pass only the properties they vary, such as src or opacity; the construction info is
     * added here so every call builds a NativeImage.
     */
    private NativeImage image(String properties) {
        JSONObject json = JSONObject.parseObject(properties);
        json.put("constructionInfo", JSONObject.parseObject("{\"type\":\"baseui\",\"model\":\"NativeImage\"}"));
        NativeImage image = (NativeImage) activity.createUIModel(json);
        image.render();
        return image;
    }

    /**
     * Writes a PNG one pixel high and width pixels wide. The width is the marker that shownWidth
     * reads back to tell which file's bitmap is on screen.
     */
    private String pngFile(String name, int width) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static int shownWidth(NativeImage image) {
        return ((BitmapDrawable) ((ImageView) image.getNativeWidget()).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showsALocalFile() throws Exception {
        assertEquals(3, shownWidth(image("{\"src\":\"" + pngFile("local.png", 3) + "\"}")));
    }

    @Test
    public void jsonFormSetsItsScaleTypeAndSizesTheView() {
        // Here src is itself a JSON string carrying the real src and a scaleType. The widget must
        // unpack it, show the one-pixel image with that scale type, size the view to the image's
        // width of 1, and report only the inner src from getSrc.
        NativeImage image = image("{\"src\":\"{\\\"src\\\":\\\"base64://" + BaseActivityTest.PIXEL
                + "\\\",\\\"scaleType\\\":\\\"fitCenter\\\"}\"}");
        ImageView view = (ImageView) image.getNativeWidget();
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
        assertEquals(1, view.getLayoutParams().width);
        assertEquals("base64://" + BaseActivityTest.PIXEL, image.getSrc());
    }

    @Test
    public void cachedImagesStayUntilCachingIsTurnedOff() throws Exception {
        String path = pngFile("cached.png", 2);
        NativeImage cached = image("{\"src\":\"" + path + "\"}");
        NativeImage uncached = image("{\"src\":\"" + path + "\",\"cacheable\":\"no\"}");
        // The same path is overwritten with a 5-pixel-wide image before both widgets reload it.
        // The cached one should still show width 2, and the one with cacheable "no" should show 5.
        pngFile("cached.png", 5);
        cached.setValue(path);
        uncached.setValue(path);
        assertEquals(2, shownWidth(cached));
        assertEquals(5, shownWidth(uncached));
    }

    @Test
    public void opacityScalesTo255() {
        ImageView view = (ImageView) image("{\"src\":\"base64://" + BaseActivityTest.PIXEL + "\",\"opacity\":\"0.5\"}").getNativeWidget();
        // The opacity string is scaled to the 0–255 alpha range: 0.5 × 255 = 127.5, truncated to
        // 127.
        assertEquals(127, view.getImageAlpha());
    }

    @Test
    public void savesIntoTheAlbum() {
        // saveIntoAlbum reports success as the string "true", not as a boolean.
        assertEquals("true", image("{\"src\":\"base64://" + BaseActivityTest.PIXEL + "\"}").saveIntoAlbum());
    }
}

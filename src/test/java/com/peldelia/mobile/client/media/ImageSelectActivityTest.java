package com.peldelia.mobile.client.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import com.peldelia.emp.client.uitl.ResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {

    /** MediaStore's images: a.jpg taken first, b.jpg last. */
    public static class Media extends ContentProvider {
        /**
         * Created in onCreate and used for every query.
         */
        SQLiteDatabase db;
        public boolean onCreate() {
            // create(null) gives a database in memory only, fresh for each test.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table i(_id integer primary key, _data text, datetaken integer)");
            // The dates taken are 1, 3 and 2, so sorted newest first the order is b, c, a.
            db.execSQL("insert into i(_data, datetaken) values ('/m/a.jpg', 1), ('/m/b.jpg', 3), ('/m/c.jpg', 2)");
            return true;
        }
        /**
         * The URI is ignored and the projection, selection and sort order go straight to table i,
         * so the order the activity asks for is applied by SQLite.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String order) {
            return db.query("i", p, s, a, null, null, order);
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void media() {
        // The authority "media" is the one MediaStore URIs use, so the activity's queries reach
        // this provider.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /**
     * maxNumber caps how many images can be ticked, and canPreview decides whether tapping a
     * thumbnail opens the preview.
     */
    static ImageSelectActivity start(int max, boolean preview) {
        Intent intent = new Intent().putExtra("maxNumber", max).putExtra("canPreview", preview);
        ImageSelectActivity a = Robolectric.buildActivity(ImageSelectActivity.class, intent).setup().get();
        // Images are loaded through posted work, so the looper is idled before the grid is used.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static View view(android.app.Activity a, String id) {
        return a.findViewById(ResourceUtil.getId(a, id));
    }

    static View item(ImageSelectActivity a, int i, String id) {
        // Finds a view inside the grid's i-th child, so only items already laid out can be
        // reached.
        return ((GridView) view(a, "imageSelectGridView")).getChildAt(i).findViewById(ResourceUtil.getId(a, id));
    }

    @Test
    public void confirmReturnsTheTickedPathsNewestFirstListed() {
        ImageSelectActivity a = start(9, false);
        // The list is newest first, so grid item 0 is b.jpg and item 2 is a.jpg.
        assertEquals(Arrays.asList("/m/b.jpg", "/m/c.jpg", "/m/a.jpg"), ImageSelectActivity.getAllImagePaths());
        item(a, 0, "isSelectedRadio").performClick();
        item(a, 2, "isSelectedRadio").performClick();
        // The confirm label shows the ticked count over the maximum, here 2 of 9.
        assertEquals("确定(2/9)", ((Button) view(a, "selectConfirmBtn")).getText().toString());
        view(a, "selectConfirmBtn").performClick();
        // The activity finishes with result code 1024. The paths are sorted before comparing
        // because their order in the result is not fixed.
        assertEquals(1024, shadowOf(a).getResultCode());
        String[] got = shadowOf(a).getResultIntent().getStringArrayExtra("selectedImages");
        Arrays.sort(got);
        assertArrayEquals(new String[] {"/m/a.jpg", "/m/b.jpg"}, got);
        assertTrue(a.isFinishing());
    }

    @Test
    public void oneMoreThanMaxIsRefused() {
        ImageSelectActivity a = start(1, false);
        // With a maximum of 1, the first tick is accepted and the second is refused. That box is
        // left unchecked, a toast is shown, and the label stays at 1/1.
        item(a, 0, "isSelectedRadio").performClick();
        item(a, 1, "isSelectedRadio").performClick();
        assertFalse(((CheckBox) item(a, 1, "isSelectedRadio")).isChecked());
        assertEquals("超过了最大可选张数", ShadowToast.getTextOfLatestToast());
        assertEquals("确定(1/1)", ((Button) view(a, "selectConfirmBtn")).getText().toString());
    }

    @Test
    public void confirmWithNoneSelectedReturnsNothing() {
        ImageSelectActivity a = start(9, false);
        // With nothing ticked, confirm only shows a toast: the activity stays open and sets no
        // result.
        view(a, "selectConfirmBtn").performClick();
        assertEquals("请至少选择一张图片", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(null, shadowOf(a).getResultIntent());
    }

    @Test
    public void previewConfirmFinishesTheSelection() {
        ImageSelectActivity a = start(9, true);
        // With preview on, tapping thumbnail 1 (c.jpg) opens PreviewGalleryActivity for a result
        // instead of ticking it.
        item(a, 1, "imageSelectThumb").performClick();
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PreviewGalleryActivity.class.getName(), open.getComponent().getClassName());
        PreviewGalleryActivity p = Robolectric.buildActivity(PreviewGalleryActivity.class, open).setup().get();
        // Ticking in the preview and confirming there finishes the preview with result code 1.
        view(p, "previewCheck").performClick();
        view(p, "previewConfirmBtn").performClick();
        assertEquals(1, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());
        // Feeding result 1 back makes the select activity finish too, with 1024 and only c.jpg.
        shadowOf(a).receiveResult(open, 1, null);
        assertEquals(1024, shadowOf(a).getResultCode());
        assertArrayEquals(new String[] {"/m/c.jpg"},
                shadowOf(a).getResultIntent().getStringArrayExtra("selectedImages"));
    }
}

/*
 * Robolectric tests that start BaseActivity with page JSON in the "page" extra, plus a script in
 * "script" where needed, and then inspect the views or the script engine. The page layout is the
 * first child of the content view's first child, so widget tests reach two levels down.
 * EventManager.callBack is checked against functions defined in the engine after the page has
 * loaded.
 */
package com.peldelia.emp.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.peldelia.emp.client.core.component.EventManager;
import com.peldelia.emp.client.core.nativeui.EmpImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A 1x1 PNG. */
    public static final String PIXEL = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /**
     * Builds the activity and runs it through setup for one page text; the other tests reuse it.
     */
    public static BaseActivity start(String page) {
        Intent intent = new Intent().putExtra("page", page);
        return Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheImageOfItsPage() {
        BaseActivity activity = start("[{\"constructionInfo\":{\"type\":\"baseui\",\"model\":\"NativeImage\"},"
                + "\"modelId\":\"img1\",\"src\":\"base64://" + PIXEL + "\"}]");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the layout is the image, the only widget on the page.
        ViewGroup layout = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ImageView image = (ImageView) layout.getChildAt(0);
        assertTrue(image instanceof EmpImageView);
        assertEquals(1, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void thePageScriptReachesItsWidgetsAndHearsTheirCallbacks() throws Exception {
        // Page and script are read from src/test/resources/pages, and the asserted field text must
        // already be there once setup has returned.
        Intent intent = new Intent().putExtra("page", read("date.json")).putExtra("script", read("date.js"));
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("2024-12-24", ((EditText) layout.getChildAt(0)).getText().toString());
    }

    static String read(String page) throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        return new String(Files.readAllBytes(Paths.get("src/test/resources/pages", page)), "UTF-8");
    }

    @Test
    public void callBackRunsThePageFunctionWithItsValues() {
        BaseActivity activity = start("[]");
        // The function is defined after the page has loaded; callBack calls it by name with the
        // values in order, giving "a" + "/" + (2 + 1) = "a/3".
        activity.getJavascriptEngine().evaluate("var got; function img1onLoad(a, b) { got = a + '/' + (b + 1); }");
        EventManager.callBack(activity, "img1onLoad", "a", 2);
        assertEquals("a/3", activity.getJavascriptEngine().evaluate("got"));
        // A name with no function must leave the engine usable: afterwards Emp.page still
        // evaluates to a non-null value.
        EventManager.callBack(activity, "missing", 1);
        assertNotNull(activity.getJavascriptEngine().evaluate("Emp.page"));
    }
}

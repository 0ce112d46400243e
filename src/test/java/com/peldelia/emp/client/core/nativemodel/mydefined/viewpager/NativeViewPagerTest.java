/*
 * Tests NativeViewPager. Pages are built either as a whole activity page or by createUIModel plus
 * show(), which renders the model, sets it as the content view and lets layout run. Helpers
 * assemble pager JSON from bare container pages and find the pager and its tip dots by resource
 * id. Script callbacks are defined in the activity's engine before the pager acts, and each test
 * reads back what they recorded. The tests cover tip colours and change events, looping position
 * folding, adding and removing pages, URL pages with loading and refresh, loading scripts, include
 * expansion, and a tab bar that follows the pager.
 */
package com.peldelia.emp.client.core.nativemodel.mydefined.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.nativemodel.baseui.NativeInputText;
import com.peldelia.emp.client.manager.GlobalManager;
import com.peldelia.emp.client.manager.ResourceManager;
import com.peldelia.emp.client.uitl.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeViewPagerTest {

    /**
     * A bare container page, named by its full class name instead of type and model.
     */
    static final String FORM = "{\"constructionInfo\":{\"model\":\"com.peldelia.emp.client.core.nativemodel.BaseContainerUIModel\"}}";

    /**
     * extra is inserted right after the modelId, so it must start with a comma or be empty. With
     * pages = 2 the result ends in "pages":[FORM,FORM]}.
     */
    static String pager(String extra, int pages) {
        StringBuilder b = new StringBuilder("{\"constructionInfo\":{\"type\":\"mydefined.viewpager\",\"model\":\"NativeViewPager\"},\"modelId\":\"vp\"" + extra + ",\"pages\":[");
        for (int i = 0; i < pages; i++) {
            b.append(i > 0 ? "," : "").append(FORM);
        }
        return b.append("]}").toString();
    }

    static BaseActivity start(String page) {
        return Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("page", page)).setup().get();
    }

    /** Builds the widget as BaseActivity does, shows it and lets it lay out. */
    static NativeViewPager show(BaseActivity activity, String json) {
        // The model is built the same way BaseActivity builds it, from the parsed description.
        NativeViewPager model = (NativeViewPager) activity.createUIModel(JSONObject.parseObject(json));
        model.render();
        activity.setContentView(model.getNativeWidget());
        // Layout and any posted work run only when the main looper is idled, so sizes and adapter
        // state are ready before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
        return model;
    }

    static MyViewPager viewPager(BaseActivity activity) {
        // Looks up the first view with the id "viewPager", so with several pagers on screen only
        // the first is returned.
        return activity.findViewById(ResourceUtil.getId(activity, "viewPager"));
    }

    static int tipColor(ViewGroup tips, int i) {
        // Each tip dot's background is a GradientDrawable, and its fill colour shows whether that
        // page is selected.
        return ((GradientDrawable) tips.getChildAt(i).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void pagesShowWithTipsAndReportChanges() {
        // The page holds the pager followed by an input, so the layout has to share the height
        // between them.
        BaseActivity activity = start("[" + pager(",\"tipTop\":\"5\"", 2)
                + ",{\"constructionInfo\":{\"type\":\"baseui\",\"model\":\"NativeInputText\"},\"modelId\":\"in1\"}]");
        // The callback name is the modelId "vp" followed by onChange. It receives the old and the
        // new page index.
        activity.getJavascriptEngine().evaluate("var got; function vponChange(o, n) { got = o + '>' + n; }");
        ViewGroup tips = activity.findViewById(ResourceUtil.getId(activity, "viewGroup"));
        assertEquals(2, tips.getChildCount());
        // the pager shares the page's height with the input after it
        assertTrue(viewPager(activity).getHeight() > 0);
        assertTrue(((NativeInputText) activity.getJavascriptEngine().evaluate("in1")).getNativeWidget().getHeight() > 0);
        // The selected page's tip is white and the others are grey; after moving to page 1 the two
        // tips swap.
        assertEquals(0xFFFFFFFF, tipColor(tips, 0));
        viewPager(activity).setCurrentItem(1);
        assertEquals("0>1", activity.getJavascriptEngine().evaluate("got"));
        // Besides the callback, the selected index is also mirrored into
        // Emp.SlidePageSelectedIndex.
        assertEquals(1, ((Number) activity.getJavascriptEngine().evaluate("Emp.SlidePageSelectedIndex")).intValue());
        assertEquals(0xFFFFFFFF, tipColor(tips, 1));
        assertEquals(0xFF808080, tipColor(tips, 0));
    }

    @Test
    public void loopingFoldsPositionsAndNeedsThreePages() {
        BaseActivity activity = start("[]");
        activity.getJavascriptEngine().evaluate("var got; function vponChange(o, n) { got = n; }");
        // With looping and three pages, the adapter reports more items than pages. It starts on a
        // multiple of 3, so the start maps to page 0, and start + 4 folds to 4 mod 3 = 1, the
        // index the callback receives.
        show(activity, pager(",\"enableLoop\":\"true\"", 3));
        MyPagerAdapter adapter = (MyPagerAdapter) viewPager(activity).getAdapter();
        assertTrue(adapter.getCount() > 3);
        assertEquals(0, adapter.getStartPageIndex() % 3);
        assertEquals(adapter.getStartPageIndex(), viewPager(activity).getCurrentItem());
        viewPager(activity).setCurrentItem(adapter.getStartPageIndex() + 4, false);
        assertEquals(1, ((Number) activity.getJavascriptEngine().evaluate("got")).intValue());
        // Two pages are too few for looping, so the adapter count stays 2 and selectedIndex 1 is
        // used as the item position directly.
        show(activity, pager(",\"enableLoop\":\"true\",\"selectedIndex\":\"1\"", 2));
        assertEquals(2, viewPager(activity).getAdapter().getCount());
        assertEquals(1, viewPager(activity).getCurrentItem());
    }

    @Test
    public void pagesCanBeAddedAndRemovedAfterRender() {
        BaseActivity activity = start("[]");
        NativeViewPager model = show(activity, pager("", 1));
        // add takes a page description string and remove takes the index as a string. removeAll
        // empties both the adapter and the model's children.
        model.add(FORM);
        assertEquals(2, viewPager(activity).getAdapter().getCount());
        model.remove("0");
        assertEquals(1, viewPager(activity).getAdapter().getCount());
        model.removeAll();
        assertEquals(0, viewPager(activity).getAdapter().getCount());
        assertEquals(0, model.getChildren().size());
    }

    @Test
    public void urlPagesLoadOnceAndAgainOnRefresh() {
        // isDebugMode is static and shared across tests, so it is reset in finally whatever the
        // outcome.
        GlobalManager.isDebugMode = true;
        try {
            BaseActivity activity = start("[]");
            // The load callback gets the page index and its file, and each call is appended to a
            // list so the order and count can be checked.
            activity.getJavascriptEngine().evaluate("var got = []; function vponLoadPage(i, f) { got.push(i + ':' + f); }");
            NativeViewPager model = show(activity, "{\"constructionInfo\":{\"type\":\"mydefined.viewpager\",\"model\":\"NativeViewPager\"},"
                    + "\"modelId\":\"vp\",\"pages\":[{\"slidePageUrl\":\"a.html\"},{\"slidePageUrl\":\"b.html\"}]}");
            // Page 0 loads at render and page 1 only when it is first shown, giving one entry for
            // each.
            viewPager(activity).setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("0:a.html,1:b.html", activity.getJavascriptEngine().evaluate("got.join()"));
            // The refresh broadcast names a.js, and only the page whose file is a.html, page 0,
            // loads again, adding a third entry.
            activity.sendBroadcast(new Intent("_refresh").putExtra("url", "/src/a.js"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("0:a.html,1:b.html,0:a.html", activity.getJavascriptEngine().evaluate("got.join()"));
            // addPage fills the existing page at index 1 with a form. That page keeps its file
            // b.html and now holds one child.
            model.addPage("{\"index\":1,\"page\":" + FORM + "}");
            ViewGroup b = (ViewGroup) viewPager(activity).getChildAt(1);
            assertEquals("b.html", ((ViewPageLayout) b).getFile());
            assertEquals(1, b.getChildCount());
        } finally {
            GlobalManager.isDebugMode = false;
        }
    }

    @Test
    public void loadFileRunsTheScriptInItsOwnPage() throws Exception {
        BaseActivity activity = start("[]");
        NativeViewPager model = show(activity, pager("", 1));
        // The script is written as x.js, and loadFile given x.html runs it. It records the content
        // tag and the type of $M.Form, expected to be "page" and "function".
        write("x.js", "window.seen = Emp.page.content.tag + typeof $M.Form; Emp.page.render();");
        model.loadFile("{\"url\":\"x.html\"}");
        assertEquals("pagefunction", activity.getJavascriptEngine().evaluate("seen"));
        // After the script's render() call the page counts as rendered and not as an include.
        assertEquals(true, activity.getJavascriptEngine().evaluate("Emp.page.isRender && !Emp.page.isInclude"));
    }

    @Test
    public void includeLoadsEachInOrderAndSkipsComments() throws Exception {
        BaseActivity activity = start("[]");
        write("a.js", "A;");
        write("b.js", "B;");
        // The last two include lines are inside comments. The expected output starts with A;B;,
        // ends with C;, and has no A; after the first four characters, so commented includes are
        // not expanded.
        String js = "$M.includeFile('a.html');\n$M.includeFile('b.html');\n/* $M.includeFile('a.html'); */\n// $M.includeFile('a.html');\nC;";
        String out = show(activity, pager("", 1)).checkHasIncludeFile(js).toString();
        assertTrue(out, out.startsWith("A;B;") && out.endsWith("C;"));
        assertFalse(out, out.substring(4).contains("A;"));
    }

    @Test
    public void tabItemsFollowThePager() {
        // A three-item tab whose child is a three-page pager, followed by an input that must still
        // get height.
        BaseActivity activity = start("[{\"constructionInfo\":{\"type\":\"mydefined.tab\",\"model\":\"NativeTab\"},"
                + "\"items\":[\"t0\",\"t1\",\"t2\"],\"children\":[" + pager(",\"tag\":\"inTab\"", 3) + "]},"
                + "{\"constructionInfo\":{\"type\":\"baseui\",\"model\":\"NativeInputText\"},\"modelId\":\"in1\"}]");
        MyViewPager vp = viewPager(activity);
        // the tab's pager shares the page's height with the input after the tab
        assertTrue(vp.getHeight() > 0);
        assertTrue(((NativeInputText) activity.getJavascriptEngine().evaluate("in1")).getNativeWidget().getHeight() > 0);
        // The tab bar is the first child of the pager's grandparent.
        ViewGroup bar = (ViewGroup) ((ViewGroup) vp.getParent().getParent()).getChildAt(0);
        assertTrue(bar.getChildAt(0).isSelected());
        // Moving to 2 and then to 1 shows that the selection follows the pager rather than staying
        // on the first move.
        vp.setCurrentItem(2, false);
        vp.setCurrentItem(1, false);
        assertTrue(bar.getChildAt(1).isSelected());
        assertFalse(bar.getChildAt(0).isSelected() || bar.getChildAt(2).isSelected());
    }

    /**
     * Writes a file at the resource path resolved from the given name, creating its directories
     * first, in UTF-8.
     */
    static void write(String name, String text) throws Exception {
        File file = new File(ResourceManager.getResourcePathFromSrc(name));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}

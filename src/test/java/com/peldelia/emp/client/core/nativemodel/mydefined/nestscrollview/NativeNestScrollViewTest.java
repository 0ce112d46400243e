/*
 * Tests EmpNestedScrollView, the view a NativeNestScrollView page builds from its head, body and
 * footer descriptions. Each test starts an activity with one such widget capped at maxScrollY 100,
 * and defines the page's scroll callback in the script engine. It then finds the scroll view in
 * the window. The tests drive nested pre-scroll and pre-fling calls directly and check how much
 * the parent consumes, where its scroll position is clamped, and the percent passed to the
 * callback.
 */
package com.peldelia.emp.client.core.nativemodel.mydefined.nestscrollview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.BaseActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeNestScrollViewTest {

    /**
     * An image widget description escaped twice, so it can sit inside another JSON string, since
     * head and body take their descriptions as strings.
     */
    private static final String IMAGE = "{\\\"constructionInfo\\\":{\\\"type\\\":\\\"baseui\\\",\\\"model\\\":\\\"NativeImage\\\"},"
            + "\\\"src\\\":\\\"base64://" + BaseActivityTest.PIXEL + "\\\"}";

    private BaseActivity activity;

    private EmpNestedScrollView scrollView(String body) {
        // The footer is deliberately not JSON, so the widget must skip it rather than fail. The
        // body is spliced in raw and may be empty.
        activity = BaseActivityTest.start("[{\"constructionInfo\":{\"type\":\"mydefined.nestscrollview\","
                + "\"model\":\"NativeNestScrollView\"},\"modelId\":\"ns\",\"maxScrollY\":\"100\","
                + "\"head\":\"" + IMAGE + "\",\"body\":\"" + body + "\",\"footer\":\"not json\"}]");
        // The callback name is the modelId "ns" followed by onTrickyScroll. It stores its argument
        // so tests can read the scroll fraction back from the engine.
        activity.getJavascriptEngine().evaluate("var percent; function nsonTrickyScroll(p) { percent = p; }");
        return (EmpNestedScrollView) findScrollView(activity.getWindow().getDecorView());
    }

    /**
     * A depth-first search from the decor view that returns the first EmpNestedScrollView found,
     * or null if there is none.
     */
    private static View findScrollView(View view) {
        if (view instanceof EmpNestedScrollView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findScrollView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void preScrollOfTheBodyMovesTheParentAndCallsBack() {
        EmpNestedScrollView scrollView = scrollView(IMAGE);
        // The head and the body image are the scroll view's two children, with the body at index
        // 1. The footer is not among them.
        assertEquals(2, scrollView.getChildCount());
        assertTrue(scrollView.getChildAt(1) instanceof ImageView);
        // the footer's bad description is left out
        assertEquals(1, ((EmpNestedScrollContainer) scrollView.getParent()).getChildCount());
        int[] consumed = new int[2];
        // A pre-scroll of 30 that starts in the body is taken entirely by the parent. That moves
        // it to 30 of its maximum of 100, and the callback gets 30 / 100 = 0.3.
        scrollView.onNestedPreScroll(scrollView.getChildAt(1), 0, 30, consumed);
        assertEquals(30, consumed[1]);
        assertEquals(30, scrollView.getScrollY());
        assertEquals(0.3, ((Number) activity.getJavascriptEngine().evaluate("percent")).doubleValue(), 1e-6);
    }

    @Test
    public void scrollsOnlyWithinItsMaximum() {
        EmpNestedScrollView scrollView = scrollView("");
        assertEquals(1, scrollView.getChildCount());
        // Negative positions are clamped to 0, the top of the range.
        scrollView.scrollTo(0, -5);
        assertEquals(0, scrollView.getScrollY());
        // At the top, a fling of +10 is taken by this view (true), and a fling of -10 is left to
        // others. Once at the maximum of 100, a +10 fling is no longer taken.
        assertTrue(scrollView.onNestedPreFling(scrollView, 0, 10));
        assertFalse(scrollView.onNestedPreFling(scrollView, 0, -10));
        // 500 is beyond maxScrollY, so the position stops at 100.
        scrollView.scrollTo(0, 500);
        assertEquals(100, scrollView.getScrollY());
        assertFalse(scrollView.onNestedPreFling(scrollView, 0, 10));
        int[] consumed = new int[2];
        // At the maximum, a further pre-scroll of 20 consumes nothing and leaves the position at
        // 100.
        scrollView.onNestedPreScroll(scrollView, 0, 20, consumed);
        assertEquals(0, consumed[1]);
        assertEquals(100, scrollView.getScrollY());
    }
}

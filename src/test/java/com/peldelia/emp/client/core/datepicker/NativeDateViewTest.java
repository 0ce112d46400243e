/*
 * Checks NativeDateView's wheel pickers inside a BaseActivity. build defines a page function
 * d1onDateChange that stores its two arguments in t and f, creates the view with model id d1, a
 * date mode and a value, and renders it. wheel finds a WheelView by resource name, and js reads
 * script values back. The tests move wheels, imitate a drag with scroll, and compare the
 * callback's time and format with the wheel positions: date mode shows year, month and day, time
 * mode shows hour and minute, and datetime shows all five.
 */
package com.peldelia.emp.client.core.datepicker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.uitl.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NativeDateViewTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh activity and script
     * engine.
     */
    private final BaseActivity activity =
            Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("page", "[]")).setup().get();
    private NativeDateView view;

    private NativeDateView build(String mode, String value) {
        // The callback's name is the model id followed by onDateChange; the view passes the time
        // in milliseconds and the format string.
        activity.getJavascriptEngine().evaluate("var t, f; function d1onDateChange(a, b) { t = a; f = b; }");
        view = (NativeDateView) activity.createUIModel(JSONObject.parseObject("{\"constructionInfo\":{\"model\":\""
                + NativeDateView.class.getName() + "\"},\"modelId\":\"d1\",\"dateMode\":\"" + mode
                + "\",\"value\":\"" + value + "\"}"));
        view.render();
        return view;
    }

    private WheelView wheel(String name) {
        return (WheelView) view.getNativeWidget().findViewById(ResourceUtil.getId(activity, name));
    }

    private Object js(String name) {
        return activity.getJavascriptEngine().evaluate(name);
    }

    /** What the platform picker reports when the user drags a wheel and lets go. */
    private static void scroll(WheelView wheel) {
        wheel.onScrollStateChange(wheel, NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // The drop back to idle after a touch scroll ends the scroll, and that is when the view
        // calls back.
        wheel.onScrollStateChange(wheel, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void valueInDateModePositionsTheWheelsAndCallsBack() throws Exception {
        build("date", "2024-03-31");
        assertEquals(View.GONE, wheel("hour").getVisibility());
        assertEquals(View.GONE, wheel("min").getVisibility());
        assertEquals(View.VISIBLE, wheel("day").getVisibility());
        // The year wheel starts at 1900, so 2024 is item 124; month and day items count from zero,
        // so March 31 is items 2 and 30.
        assertEquals(124, wheel("year").getCurrentItem());
        assertEquals(2, wheel("month").getCurrentItem());
        assertEquals(30, wheel("day").getCurrentItem());
        assertEquals("yyyy-MM-dd", js("f"));
        // t is local midnight of the date, matching SimpleDateFormat's parse in the default time
        // zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-31").getTime(), ((Number) js("t")).longValue());
    }

    /** The callback's time in minutes, and the wheels' year, month, day, hour and minute. */
    private String calledBackAndShown() {
        String shown = "";
        for (String name : new String[] {"year", "month", "day", "hour", "min"}) {
            shown += " " + wheel(name).getCurrentItem();
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(((Number) js("t")).longValue())) + shown;
    }

    @Test
    public void scrollEndCallsBackTheDateTheWheelsShowWithThe31stCorrected() {
        build("date", "2023-01-31");
        // January 31 moved to April (item 3): April has no 31st, so the date rolls to April 1, the
        // day wheel resets to item 0 and it offers 30 days (max item 29).
        wheel("month").setCurrentItem(3);
        scroll(wheel("month"));
        assertEquals("2023-04-01 00:00 123 3 0 0 0", calledBackAndShown());
        assertEquals(29, wheel("day").getMaxValue());
        build("datetime", "2024-12-24 09:45");
        // Scrolling the hour without moving it calls back the unchanged time: 2024-12-24 09:45
        // shows as items 124, 11, 23, 9 and 45.
        scroll(wheel("hour"));
        assertEquals("2024-12-24 09:45 124 11 23 9 45", calledBackAndShown());
    }

    @Test
    public void aViewWithNoValueOffersEveryDayOfThisMonth() {
        build("date", "");
        // With no value the wheels show today, so the day wheel's last item is this month's day
        // count minus one.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) - 1, wheel("day").getMaxValue());
    }

    @Test
    public void februaryHas29DaysIn2000And2024But28In1900() {
        build("date", "2024-02-29");
        // Each case sets the year wheel to that year and the day wheel to item 28 (the 29th), then
        // scrolls. 2000 and 2024 keep item 28; 1900 is not a leap year, so the date rolls past
        // February and the day falls to item 0.
        int[][] cases = {{2000, 28}, {2024, 28}, {1900, 0}};
        for (int[] c : cases) {
            wheel("year").setCurrentItem(c[0] - 1900);
            wheel("day").setCurrentItem(28);
            scroll(wheel("year"));
            assertEquals("" + c[0], c[1], wheel("day").getCurrentItem());
        }
    }

    @Test
    public void timeModeHidesTheDateAndAnEmptyModeKeepsIt() {
        build("time", "12:30");
        // In time mode the hour item equals the hour, and only the hour and minute wheels show.
        assertEquals(12, wheel("hour").getCurrentItem());
        assertEquals(View.GONE, wheel("year").getVisibility());
        assertEquals(View.GONE, wheel("day").getVisibility());
        assertEquals(View.VISIBLE, wheel("hour").getVisibility());
        assertEquals("HH:mm", js("f"));
        // An empty mode keeps the previous time mode, so the format is still HH:mm after a new
        // value.
        view.setDateMode("");
        view.setValue("11:45");
        assertEquals("HH:mm", js("f"));
        // Rebuilding in datetime mode brings back every wheel and the combined format.
        build("datetime", "2024-03-31 10:30");
        assertEquals(View.VISIBLE, wheel("year").getVisibility());
        assertEquals(View.VISIBLE, wheel("min").getVisibility());
        assertEquals("yyyy-MM-dd HH:mm", js("f"));
    }
}

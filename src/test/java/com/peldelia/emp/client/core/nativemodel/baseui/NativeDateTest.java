/*
 * Exercises the NativeDate widget under Robolectric. Each test builds the widget from a JSON
 * description through the activity's createUIModel and renders it. It then drives either the
 * platform date dialog or the wheel dialog and checks that the model value and the EditText text
 * agree. The last test builds a whole page instead, so a display format given in the page is
 * applied during activity setup, and it also checks that stringToDate rejects free text.
 */
package com.peldelia.emp.client.core.nativemodel.baseui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.datepicker.WheelView;
import com.peldelia.emp.client.uitl.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.ParseException;

@RunWith(RobolectricTestRunner.class)
public class NativeDateTest {

    /**
     * The activity gets an empty page array, so it shows nothing of its own and only serves as the
     * factory and context for the widgets that date() builds.
     */
    private final BaseActivity activity =
            Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("page", "[]")).setup().get();

    /**
     * The value is spliced into the JSON unescaped, so it must hold no quote or backslash.
     * render() runs before returning so that getNativeWidget already has a view to check.
     */
    private NativeDate date(String value) {
        NativeDate date = (NativeDate) activity.createUIModel(JSONObject.parseObject(
                "{\"constructionInfo\":{\"type\":\"baseui\",\"model\":\"NativeDate\"},\"modelId\":\"d1\",\"value\":\""
                        + value + "\"}"));
        date.render();
        return date;
    }

    /**
     * Both sides are checked because a value could reach the model without reaching the visible
     * text, or the other way round.
     */
    private static void assertShown(String expected, NativeDate date) {
        assertEquals(expected, date.getValue());
        assertEquals(expected, ((EditText) date.getNativeWidget()).getText().toString());
    }

    @Test
    public void platformDialogSetsTheValue() {
        NativeDate date = date("");
        date.showDialog("");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 2 is March and the positive button should
        // store 2024-03-05.
        dialog.updateDate(2024, 2, 5);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        assertShown("2024-03-05", date);
    }

    @Test
    public void wheelDialogRebuildsTheDaysAndSetsTheValueOnClose() {
        NativeDate date = date("");
        date.show("");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView year = dialog.findViewById(ResourceUtil.getId(activity, "year"));
        // The year wheel is indexed from 1900, so index 124 is 2024, and month index 1 on the next
        // line is February.
        year.setCurrentItem(2024 - 1900);
        ((WheelView) dialog.findViewById(ResourceUtil.getId(activity, "month"))).setCurrentItem(1);
        // The fling-then-idle pair imitates a finished scroll, which is what makes the dialog
        // recount the days of February for the chosen year.
        year.onScrollStateChange(year, WheelView.OnScrollListener.SCROLL_STATE_FLING);
        year.onScrollStateChange(year, WheelView.OnScrollListener.SCROLL_STATE_IDLE);
        WheelView day = dialog.findViewById(ResourceUtil.getId(activity, "day"));
        // 2024 is a leap year, so February has 29 days, held as indices 0 through 28; index 28 is
        // therefore the 29th.
        assertEquals(28, day.getMaxValue());
        day.setCurrentItem(28);
        dialog.dismiss();
        // The value is applied only after dismissal, through a posted task, so the main looper
        // must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertShown("2024-02-29", date);
    }

    @Test
    public void aPageDisplayFormatReformatsTheValue() {
        // The description is left without its closing brace so that each use can append its own
        // fields. The first copy gets a displayFormat, and the second keeps the raw value.
        String date = "{\"constructionInfo\":{\"type\":\"baseui\",\"model\":\"NativeDate\"},\"value\":\"2024/03/05\"";
        BaseActivity shown = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("page",
                "[" + date + ",\"displayFormat\":\"dd.MM.yyyy\"}," + date + "}]")).setup().get();
        // The content view's first child and then its first child are the layout that holds the
        // two date widgets in page order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        layout = (ViewGroup) layout.getChildAt(0);
        assertEquals("05.03.2024", ((EditText) layout.getChildAt(0)).getText().toString());
        assertEquals("2024/03/05", ((EditText) layout.getChildAt(1)).getText().toString());
        // A string that matches no date pattern makes stringToDate throw ParseException rather
        // than return a date.
        assertThrows(ParseException.class, () -> NativeDate.stringToDate("5 March"));
    }
}

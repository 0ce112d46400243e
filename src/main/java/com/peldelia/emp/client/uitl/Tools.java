/*
 * Small static helpers: an empty-string test, a running-service check, a dip-to-pixel conversion
 * and a colour parser.
 */
package com.peldelia.emp.client.uitl;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;

import java.util.List;

public class Tools {

    public static boolean isStrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** Whether a service of that class name is running in this app. */
    public static boolean isServiceWork(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            // Matches the full class name exactly and case-sensitively against every service the
            // system returns.
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** Converts a dip value given as text to pixels. */
    public static int dip2px(Context context, String dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: "11" at density 1.5 gives 16.5 +
        // 0.5 = 17. Text that is not a number throws NumberFormatException.
        return (int) (Float.parseFloat(dip) * scale + 0.5f);
    }

    /** Parses a colour such as "#RRGGBB" or "#AARRGGBB". */
    public static int parseColor(String color) {
        // Color.parseColor throws IllegalArgumentException for text it does not recognise.
        return Color.parseColor(color);
    }
}

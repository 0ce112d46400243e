/*
 * Static wrappers over the app's Log.d: one takes the caller's tag, the other always uses "emp".
 */
package com.peldelia.emp.client.uitl;

import com.peldelia.emp.client.debug.Log;

/**
 * Debug logging under a tag, or under the default tag.
 */
public class Log4j {

    private static final String TAG = "emp";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}

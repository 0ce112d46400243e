/*
 * A thin wrapper over android.util.Log. Messages are written whatever isDebug reports, and a null
 * message is logged as the text "null" instead of being passed on.
 */
package com.peldelia.emp.client.debug;

import com.peldelia.emp.client.manager.GlobalManager;

/**
 * The framework's log, written to the platform log.
 */
public class Log {

    public static boolean isDebug() {
        return GlobalManager.isDebugMode;
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}

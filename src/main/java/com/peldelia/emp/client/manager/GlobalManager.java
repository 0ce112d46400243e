package com.peldelia.emp.client.manager;

/**
 * Switches that hold for the whole app.
 */
public class GlobalManager {

    /** The app runs in debug mode: pages can be refreshed while it runs. */
    public static boolean isDebugMode = false;

    /** Page scripts can be debugged and refreshed. */
    public static boolean isJSDebugEnable = false;
}

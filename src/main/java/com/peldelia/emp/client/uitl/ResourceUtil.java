/*
 * Looks up resource ids by name and type in the given context's own package, so layouts, views and
 * drawables can be found from text.
 */
package com.peldelia.emp.client.uitl;

import android.content.Context;

/**
 * Finds the app's resources by name.
 */
public class ResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Returns 0 when no resource of that name and type exists; getIdentifier does not throw in
        // that case.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

// Stand-in for the permission library (com.hjq.permissions), which no registry here serves: only
// the members the app calls. It shows no dialog of its own: a request answers from the grant
// state the system holds (checkSelfPermission), and a denial counts as for good ("never") when
// the activity would show no rationale for it any more.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Checks and requests runtime permissions. */
public final class XXPermissions {

    private final Activity activity;
    private final List<String> permissions = new ArrayList<String>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    /** True when every one of the permissions is granted. */
    public static boolean isHasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    /** Asks again after a denial that is not for good; with no dialog here, there is no again. */
    public XXPermissions constantRequest() {
        return this;
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    /** Reports the granted permissions, then the denied ones. */
    public void request(OnPermission callback) {
        // Unlike the library, which asks the system for what is not yet granted and answers later
        // from the result, this answers at once on the calling thread, so the lists only reflect
        // grants made earlier.
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        boolean never = false;
        for (String permission : permissions) {
            if (isHasPermission(activity, permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
                never |= !activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        if (!granted.isEmpty()) {
            callback.hasPermission(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.noPermission(denied, never);
        }
    }

    /** Opens the app's page in the system settings, where the user grants permissions. */
    public static void gotoPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

// Stand-in for the permission library's names (com.hjq.permissions), which no registry here
// serves: only the members the app calls.
package com.hjq.permissions;

import android.Manifest;

/** Permission names. */
public final class Permission {

    public static final String READ_CONTACTS = Manifest.permission.READ_CONTACTS;

    public static final String WRITE_CONTACTS = Manifest.permission.WRITE_CONTACTS;

    private Permission() {
    }
}

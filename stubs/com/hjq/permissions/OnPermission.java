// Stand-in for the permission library's callback (com.hjq.permissions), which no registry here
// serves: only the members the app calls.
package com.hjq.permissions;

import java.util.List;

/** The answer to a permission request. */
public interface OnPermission {

    /** Some or all of the requested permissions are granted; all tells which. */
    void hasPermission(List<String> granted, boolean all);

    /** Some are denied; never is true when the system will not ask the user again. */
    void noPermission(List<String> denied, boolean never);
}

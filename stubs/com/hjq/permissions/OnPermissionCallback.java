/*
 * Stand-in for the XXPermissions library (not served by the reachable registries): the answer to
 * a permission request.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** @param all whether every requested permission is granted */
    void onGranted(List<String> permissions, boolean all);

    /** @param never whether the app may no longer ask, so only the settings screen can grant */
    void onDenied(List<String> permissions, boolean never);
}

/*
 * Answers whether the host app's manifest requests a given permission by scanning the
 * requested-permissions list from the package manager. A missing list and an unreadable package
 * both yield false; only the unreadable package is logged.
 */
package com.dortaro.moca.utils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Manifest queries.
 */
public final class ManifestUtils {

    private ManifestUtils() {
    }

    /**
     * True when the app's manifest requests the permission.
     */
    public static boolean hasPermissionDeclared(Application app, String permission) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    // Exact, case-sensitive equality, so a name must match the declared string in
                    // full.
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e("Cannot read the manifest", e);
        }
        return false;
    }
}

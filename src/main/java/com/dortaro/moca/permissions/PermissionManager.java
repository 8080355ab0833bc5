package com.dortaro.moca.permissions;

import android.content.pm.PackageManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.reflection.MOCACompat;

/**
 * Runtime permission checks against the MOCA application context.
 */
public final class PermissionManager {

    private PermissionManager() {
    }

    /**
     * True when the app holds the Android permission.
     */
    public static boolean isPermitted(String permission) {
        return MOCACompat.MOCAContextCompat.checkSelfPermission(MOCA.getApplicationContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}

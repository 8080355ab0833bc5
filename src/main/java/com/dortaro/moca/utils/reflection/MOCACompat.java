/*
 * Checks an Android runtime permission through the support library's ContextCompat when that
 * library has the method, and reports the permission as granted when it doesn't. The single public
 * method probes ContextCompat by reflection on its first call and caches the outcome in a static
 * field, so later calls take a direct branch without reflection.
 */
package com.dortaro.moca.utils.reflection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.dortaro.moca.utils.MLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MOCACompat {

    public static class MOCAContextCompat {
        /**
         * Starts as UNKNOWN and is set on the first call; once it is KITKAT or MARSHMALLOW it
         * never changes, because no branch resets it.
         */
        private static MinAppCompatVersion appCompatRevision = MinAppCompatVersion.UNKNOWN;

        public static int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
            int result;
            if (appCompatRevision == MinAppCompatVersion.KITKAT) {
                result = PackageManager.PERMISSION_GRANTED;
            } else if (appCompatRevision == MinAppCompatVersion.MARSHMALLOW) {
                result = ContextCompat.checkSelfPermission(context, permission);
            } else {
                // Detect once whether the support library exposes checkSelfPermission
                try {
                    Method checkSelfPermissionMethod = ContextCompat.class.
                            getMethod("checkSelfPermission", Context.class, String.class);
                    // Set before the invoke, so even if this first invocation throws, later calls
                    // take the direct ContextCompat branch.
                    appCompatRevision = MinAppCompatVersion.MARSHMALLOW;
                    result = (Integer) checkSelfPermissionMethod.invoke(null, context, permission);
                } catch (NoSuchMethodException e ) {
                    // Without the method, this call and every later call return granted.
                    appCompatRevision = MinAppCompatVersion.KITKAT;
                    result = PackageManager.PERMISSION_GRANTED;
                } catch (InvocationTargetException ex) {
                    MLog.e("Cannot check permission %s: %s", permission, ex.getMessage());
                    result = PackageManager.PERMISSION_DENIED;
                } catch (IllegalAccessException ex) {
                    MLog.e("Cannot check permissions for this app, %s", ex.getMessage());
                    result = PackageManager.PERMISSION_DENIED;
                }
            }
            return result;
        }
    }


    enum MinAppCompatVersion {
        KITKAT,
        MARSHMALLOW,
        UNKNOWN
    }
}

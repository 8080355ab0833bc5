package com.dortaro.moca.utils;

import com.dortaro.moca.utils.reflection.ClassUtils;

/**
 * Checks for optional Google Play services libraries.
 */
public final class PlayServicesUtils {

    private PlayServicesUtils() {
    }

    /**
     * True when the GCM instance-id classes are on the class path.
     */
    public static boolean isGoogleCloudMessagingDependencyAvailable() {
        return ClassUtils.existsClass("com.google.android.gms.iid.InstanceID");
    }
}

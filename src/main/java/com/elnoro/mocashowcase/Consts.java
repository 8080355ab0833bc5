/*
 * Holds a shared-preferences file name and three key strings whose names refer to permission
 * settings.
 */
package com.elnoro.mocashowcase;

public final class Consts {
    public static final String SHARED = "MOCAShowCaseSharedPreferences";
    public static final String PERMISSIONS_CONFIGURED = "permissionsConfigured";
    public static final String LOCATION_PERMISSION = "locationPermission";
    public static final String NOTIFICATIONS_PERMISSION  = "notificationPermission";
}

package com.dortaro.moca.utils;

import android.content.Context;

import com.dortaro.moca.MOCA;

/**
 * Facts about the host app.
 */
public final class SystemInfo {

    private SystemInfo() {
    }

    /**
     * The application label.
     */
    public static String getAppName() {
        Context ctx = MOCA.getApplicationContext();
        return ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
    }
}

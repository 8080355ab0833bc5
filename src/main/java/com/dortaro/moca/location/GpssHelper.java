package com.dortaro.moca.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Google Play services checks.
 */
public class GpssHelper {

    /**
     * True when the Play services app is installed and usable, so fused location can connect.
     */
    public static boolean isFusedLocationAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }
}

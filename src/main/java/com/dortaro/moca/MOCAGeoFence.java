package com.dortaro.moca;

import android.location.Location;

/**
 * A circular geofence.
 */
public interface MOCAGeoFence {

    Location getCenter();

    double getRadius();

    /**
     * Distance in meters from the fence border; negative means inside.
     */
    double distanceTo(Location location);
}

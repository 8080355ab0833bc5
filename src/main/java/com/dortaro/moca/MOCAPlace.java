package com.dortaro.moca;

/**
 * A place (venue) with a geofence and zones.
 */
public interface MOCAPlace {

    String getId();

    String getName();
}

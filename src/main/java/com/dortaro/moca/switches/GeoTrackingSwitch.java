/*
 * Ties the GeoTracking switch to a GeoManager, which it starts and stops and whose isStarted it
 * reports as running. The switch is available when Google location services are present or the
 * platform location service exists. It is permitted only when MOCA.hasLocationPermissions is true.
 */
package com.dortaro.moca.switches;

import android.content.Context;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.location.GeoManager;

/**
 * Switch of geo location tracking and geofencing.
 */
public class GeoTrackingSwitch extends Switch {

    private final GeoManager _manager;

    public GeoTrackingSwitch(GeoManager manager) {
        super("GeoTracking", "moca.switch.geoTracking");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isGeoLocationServiceEnabled();
    }

    /**
     * Fused location, or the platform's location service that LocationTracker falls back to.
     */
    @Override
    public boolean isAvailable() {
        Context context = MOCA.getApplicationContext();
        // Either source is enough; the second check passes whenever the system returns a location
        // service object.
        return GeoManager.isGoogleLocationServicesAvailable(context)
                || context.getSystemService(Context.LOCATION_SERVICE) != null;
    }

    @Override
    public boolean isPermitted() {
        return MOCA.hasLocationPermissions();
    }

    @Override
    public boolean isRunning() {
        // Running is the manager's started flag, not any live location state.
        return _manager.isStarted();
    }

    @Override
    protected void startService() {
        _manager.start();
    }

    @Override
    protected void stopService() {
        _manager.stop();
    }
}

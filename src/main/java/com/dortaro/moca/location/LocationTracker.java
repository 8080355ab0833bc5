/*
 * Picks one fix source per start and sends its fixes to the listener. Without location permission,
 * start does nothing. With Play services it hands over to GpssClient, whose start state requests
 * fused updates and whose stop state removes them before disconnecting. Otherwise it registers the
 * platform network provider once and keeps that registration until stop. Fixes from either source
 * are reported as GeoSource.MOBILE_OS_LOCATION_SERVICE; fixes passed in through updateLocation are
 * reported as GeoSource.MOBILE_INDOOR_LOCATION_SERVICE.
 */
package com.dortaro.moca.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Tracks the device location: fused location where Google Play services offers it, otherwise the
 * platform network provider. Every fix goes to the listener (GeoManager), which keeps it as the
 * last known location.
 */
@SuppressWarnings("MissingPermission")
public class LocationTracker extends GpssClient implements
        com.google.android.gms.location.LocationListener, android.location.LocationListener {

    /**
     * 300000 ms, the interval asked of both the fused and the platform requests.
     */
    private static final int UPDATE_INTERVAL_MS = 5 * 60 * 1000;
    /**
     * 60000 ms, handed to GpssClient as the period of its retry timer.
     */
    private static final int TIMER_PERIOD_MS = 60 * 1000;

    /**
     * Receives each fix with its GeoSource code.
     */
    public interface LocationTrackerListener {
        void onLocation(Location location, int provider);
    }

    private LocationTrackerListener _listener;
    /**
     * Non-null only while platform updates are registered, which also tells requestLastLocation
     * which source is running.
     */
    private LocationManager _platform;

    public LocationTracker(MOCA.LibContext context) {
        super(context);
    }

    public void setTrackerListener(LocationTrackerListener listener) {
        _listener = listener;
    }

    @Override
    public void start() {
        if (!MOCA.hasLocationPermissions()) {
            MLog.w("LocationTracker: no location permission, not started");
        } else if (isApiAvailable(_context.getApplication())) {
            super.start();
        } else if (_platform == null) {
            _platform = (LocationManager) _context.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // A minimum distance of 0 limits updates by time alone; callbacks run on the main
            // looper.
            _platform.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL_MS, 0, this,
                    Looper.getMainLooper());
        }
    }

    @Override
    public void stop() {
        // Platform updates are removed first; super.stop on a client that never connected only
        // moves the current state to its stop.
        if (_platform != null) {
            _platform.removeUpdates(this);
            _platform = null;
        }
        super.stop();
    }

    /**
     * A fix from another source (the indoor location client).
     */
    public void updateLocation(Location location) {
        deliver(location, GeoSource.MOBILE_INDOOR_LOCATION_SERVICE);
    }

    /**
     * Delivers the last fix known to the running location source, if any.
     */
    public void requestLastLocation() {
        Location location = null;
        if (_platform != null) {
            // Only one source runs at a time, so a live platform registration wins.
            location = _platform.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else if (_client != null && _client.isConnected()) {
            // The fused API needs a connected client, otherwise no fix is delivered.
            location = LocationServices.FusedLocationApi.getLastLocation(_client);
        }
        if (location != null) {
            deliver(location, GeoSource.MOBILE_OS_LOCATION_SERVICE);
        }
    }

    private void deliver(Location location, int provider) {
        _listener.onLocation(location, provider);
    }

    // Fused and platform updates
    @Override
    public void onLocationChanged(Location location) {
        deliver(location, GeoSource.MOBILE_OS_LOCATION_SERVICE);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // GpssClient
    @Override
    protected int getTimerPeriodMs() {
        return TIMER_PERIOD_MS;
    }

    @Override
    protected boolean isApiAvailable(Context ctx) {
        return GpssHelper.isFusedLocationAvailable(ctx);
    }

    @Override
    protected StateHandler getAfterStartingConnectState() {
        // Entering this state requests fused updates, then super.onStart cancels the retry timer.
        return new StartedState() {
            @Override
            public StateHandler onStart() {
                LocationRequest request = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setInterval(UPDATE_INTERVAL_MS);
                // LocationTracker.this is the fused listener, so fused fixes arrive in
                // onLocationChanged.
                LocationServices.FusedLocationApi.requestLocationUpdates(_client, request, LocationTracker.this);
                return super.onStart();
            }
        };
    }

    @Override
    protected StateHandler getAfterStoppingConnectState() {
        return new StoppedState() {
            @Override
            public StateHandler onStart() {
                // Removes fused updates while still connected, then enters a plain StoppedState,
                // whose onStart cancels the timer and disconnects.
                LocationServices.FusedLocationApi.removeLocationUpdates(_client, LocationTracker.this);
                return new StoppedState().onStart();
            }
        };
    }
}

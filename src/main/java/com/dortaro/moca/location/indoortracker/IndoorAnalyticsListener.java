package com.dortaro.moca.location.indoortracker;

import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAIndoorClient;

/**
 * Tracks indoor fixes as locations (GeoManager.updateLocation, source
 * GeoSource.MOBILE_INDOOR_LOCATION_SERVICE) and passes every callback on to its one external
 * listener, if set.
 */
public class IndoorAnalyticsListener implements MOCAIndoorClient.Listener {
    private final MOCA.LibContext _context;
    private MOCAIndoorClient.Listener _externalListener;

    public IndoorAnalyticsListener(MOCA.LibContext context) {
        _context = context;
    }

    public void setExternalListener(MOCAIndoorClient.Listener listener) {
        _externalListener = listener;
    }

    /**
     * Drops the external listener; tracking goes on for clients still started.
     */
    public void stop() {
        _externalListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        _context.getGeoManager().updateLocation(location);
        if (_externalListener != null) {
            _externalListener.onLocationChanged(location);
        }
    }

    @Override
    public void onError(MOCAIndoorClient.Error error, String message) {
        if (_externalListener != null) {
            _externalListener.onError(error, message);
        }
    }

    @Override
    public void onWarning(MOCAIndoorClient.Warning warning, String message) {
        if (_externalListener != null) {
            _externalListener.onWarning(warning, message);
        }
    }

    @Override
    public void onSyncCompleted() {
        if (_externalListener != null) {
            _externalListener.onSyncCompleted();
        }
    }
}

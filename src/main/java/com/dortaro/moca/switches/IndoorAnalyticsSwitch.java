/*
 * Ties the IndoorAnalytics switch to an IndoorManager that may be null. Availability needs both a
 * manager and indoor location support on the device, and permission comes from
 * MOCA.hasLocationPermissions.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.indoor.IndoorManager;

/**
 * Switch of indoor location analytics; without a manager (no indoor SDK) it is unavailable.
 */
public class IndoorAnalyticsSwitch extends Switch {

    private final IndoorManager _manager;

    public IndoorAnalyticsSwitch(IndoorManager manager) {
        super("IndoorAnalytics", "moca.switch.indoorAnalytics");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isIndoorLocationTrackingEnabled();
    }

    @Override
    public boolean isAvailable() {
        // When the manager is null, this returns false without asking
        // IndoorManager.isIndoorLocationAvailable.
        return _manager != null && IndoorManager.isIndoorLocationAvailable(MOCA.getApplicationContext());
    }

    @Override
    public boolean isPermitted() {
        return MOCA.hasLocationPermissions();
    }

    @Override
    public boolean isRunning() {
        // A null manager counts as not running, so the check does not fail when there is no
        // manager.
        return _manager != null && _manager.isRunning();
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

/*
 * Ties the Proximity switch to a ProximityManager. Availability comes from
 * ProximityManager.isProximityAvailable for the application context, and permission from
 * MOCA.hasLocationPermissions. Running, start and stop are all passed to the manager.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.proximity.ProximityManager;

/**
 * Switch of the proximity (beacon) service. Beacon scanning needs the location permission.
 */
public class ProximitySwitch extends Switch {

    private final ProximityManager _manager;

    public ProximitySwitch(ProximityManager manager) {
        super("Proximity", "moca.switch.proximity");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isProximityServiceEnabled();
    }

    @Override
    public boolean isAvailable() {
        // Asked through the static method for the application context, so the answer does not
        // depend on the manager instance.
        return ProximityManager.isProximityAvailable(MOCA.getApplicationContext());
    }

    @Override
    public boolean isPermitted() {
        return MOCA.hasLocationPermissions();
    }

    @Override
    public boolean isRunning() {
        return _manager.isRunning();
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

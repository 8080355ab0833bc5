/*
 * Ties the Reco switch to a RecoManager that may be null. The switch is available exactly when a
 * manager exists, and permission is granted in every case. Running is the flag that the manager's
 * start and stop set.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.reco.core.RecoManager;

/**
 * Switch of the recommendation service; without a manager (reco off in the config) it is
 * unavailable.
 */
public class RecoSwitch extends Switch {

    private final RecoManager _manager;

    public RecoSwitch(RecoManager manager) {
        super("Reco", "moca.switch.reco");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isRecoServiceEnabled();
    }

    @Override
    public boolean isAvailable() {
        // There is no device or permission check; having a manager is the whole test.
        return _manager != null;
    }

    @Override
    public boolean isPermitted() {
        return true;
    }

    @Override
    public boolean isRunning() {
        // A null manager counts as not running.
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

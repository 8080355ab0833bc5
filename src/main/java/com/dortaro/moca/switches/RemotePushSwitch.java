/*
 * Adapts the push manager's GCM service to the Switch contract. The config's automatic push setup
 * flag gives the default state, availability is checked against the application context MOCA
 * holds, and permission is granted unconditionally. Running state, start and stop all delegate to
 * the manager passed in.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.push.PushManager;

/**
 * Switch of the GCM remote push service.
 */
public class RemotePushSwitch extends Switch {

    private final PushManager _manager;

    public RemotePushSwitch(PushManager manager) {
        super("RemotePush", "moca.switch.remotePush");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isAutomaticPushSetupEnabled();
    }

    @Override
    public boolean isAvailable() {
        // Availability is a static check on the context, so it does not depend on the manager
        // instance.
        return PushManager.isGcmAvailable(MOCA.getApplicationContext());
    }

    @Override
    public boolean isPermitted() {
        return true;
    }

    @Override
    public boolean isRunning() {
        return _manager.isGcmRunning();
    }

    @Override
    protected void startService() {
        _manager.startGcm();
    }

    @Override
    protected void stopService() {
        _manager.stopGcm();
    }
}

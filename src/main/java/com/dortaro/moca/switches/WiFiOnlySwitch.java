package com.dortaro.moca.switches;

import com.dortaro.moca.MOCAConfig;

/**
 * Wi-Fi only flag (network use limited to Wi-Fi). It has no service: its stored state is the
 * flag, so it runs whenever it is enabled.
 */
public class WiFiOnlySwitch extends Switch {

    public WiFiOnlySwitch() {
        super("WiFiOnly", "moca.switch.wifiOnly");
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isWiFiOnlyEnabled();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        return true;
    }

    @Override
    public boolean isRunning() {
        return isEnabled();
    }

    @Override
    protected void startService() {
    }

    @Override
    protected void stopService() {
    }
}

package com.dortaro.moca.drivers.profiles;

/**
 * Default scanning profile: a 1.1 s scan every 5 s in the foreground, a 10 s scan every minute in
 * the background (both cycles within Android N's five scans per 30 s).
 */
public class BalancedBeaconProfile extends BeaconScanningProfile {

    public BalancedBeaconProfile() {
        super(5000L, 1100L, 60000L, 10000L);
    }

    @Override
    public String getName() {
        return "Balanced";
    }
}

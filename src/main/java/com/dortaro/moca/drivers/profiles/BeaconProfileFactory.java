package com.dortaro.moca.drivers.profiles;

import java.util.Properties;

/**
 * Maps the configured profile name to a scanning profile; never returns null.
 */
public class BeaconProfileFactory {

    /**
     * Balanced is the only profile, whatever the name.
     */
    public static BeaconScanningProfile getBeaconScanningProfile(Properties props, String profileName) {
        return new BalancedBeaconProfile();
    }
}

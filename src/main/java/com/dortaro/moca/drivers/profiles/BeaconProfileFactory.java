package com.dortaro.moca.drivers.profiles;

import com.dortaro.moca.utils.MLog;

import java.util.Properties;

/**
 * Maps the configured profile name to a scanning profile; never returns null.
 */
public class BeaconProfileFactory {

    /**
     * Balanced is the only profile; any other name is logged and falls back to it.
     */
    public static BeaconScanningProfile getBeaconScanningProfile(Properties props, String profileName) {
        BeaconScanningProfile profile = new BalancedBeaconProfile();
        if (profileName != null && !profileName.equalsIgnoreCase(profile.getName())) {
            MLog.w("Unknown beacon profile " + profileName + ", using " + profile.getName());
        }
        return profile;
    }
}

package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCAProximity;

/**
 * One ranging sample of a beacon. The key identifies the ranged beacon ("uuid;major;minor;"
 * lower-case, unsigned numbers); Wi-Fi samples carry none. Only key and proximity are kept: the
 * beacon's state follows its proximity alone.
 */
public class BeaconState {

    private String _key;
    private MOCAProximity _proximity = MOCAProximity.Unknown;

    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        _key = key;
    }

    /**
     * The drivers report the distance in metres; nothing reads it, so it is not kept.
     */
    public void setAccuracy(double accuracy) {
    }

    public MOCAProximity getProximity() {
        return _proximity;
    }

    public void setProximity(MOCAProximity proximity) {
        _proximity = proximity;
    }

    /**
     * The drivers report the signal strength; nothing reads it, so it is not kept.
     */
    public void setRssi(int rssi) {
    }
}

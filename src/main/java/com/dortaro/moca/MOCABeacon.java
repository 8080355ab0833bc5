package com.dortaro.moca;

/**
 * A proximity beacon.
 */
public interface MOCABeacon {

    String getId();

    MOCAProximity getProximity();
}

package com.dortaro.moca;

/**
 * Distance class of a beacon.
 */
public enum MOCAProximity {
    Unknown, Immediate, Near, Far
}

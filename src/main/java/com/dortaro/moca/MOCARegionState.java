package com.dortaro.moca;

/**
 * Whether the device is in a region.
 */
public enum MOCARegionState {
    Unknown, Inside, Outside
}

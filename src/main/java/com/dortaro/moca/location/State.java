package com.dortaro.moca.location;

/**
 * Phase of a GpssClient state machine.
 */
public enum State {
    Stopped, Starting, Started, Stopping
}

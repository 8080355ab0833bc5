package com.dortaro.moca.location;

import com.google.android.gms.common.api.Status;

/**
 * One state of a GpssClient. Every event returns the handler that becomes the current state;
 * by default the state stays as it is.
 */
public abstract class StateHandler {

    public abstract State getState();

    public StateHandler onStart() {
        return this;
    }

    public StateHandler onStop() {
        return this;
    }

    public StateHandler onResult(Status status) {
        return this;
    }

    public StateHandler onTimer() {
        return this;
    }

    public StateHandler onConnectFailure() {
        return this;
    }

    public StateHandler onDisconnected() {
        return this;
    }
}

package com.dortaro.moca.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

/**
 * Owns a Play services location client and feeds its events (connected, operation result,
 * connection failure, suspension, retry timer) to the current StateHandler, which returns the
 * next one. Subclasses give the states that run once the client is connected for a start or a
 * stop.
 */
public abstract class GpssClient implements ResultCallback<Status>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    protected final MOCA.LibContext _context;
    protected GoogleApiClient _client;
    protected StateHandler _state = new StoppedState();
    /**
     * True between start() and stop(): tells whether a (re)connection runs the start or the stop
     * sequence.
     */
    private boolean _running;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _timer = new Runnable() {
        @Override
        public void run() {
            // A failed step may have lost the connection: reconnect, and the sequence runs again
            // from onConnected.
            if (!_client.isConnected()) {
                if (_state.getState() != State.Stopped) {
                    _client.connect();
                }
            } else {
                _state = _state.onTimer();
            }
        }
    };

    protected GpssClient(MOCA.LibContext context) {
        _context = context;
    }

    /**
     * Connects the client, or runs the start sequence again if it is connected. Without Play
     * services nothing happens and the state stays Stopped.
     */
    public void start() {
        Context ctx = _context.getApplication();
        if (!isApiAvailable(ctx)) {
            MLog.w(getClass().getSimpleName() + ": Google Play services not available");
            return;
        }
        _running = true;
        if (_client == null) {
            _client = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        if (_client.isConnected()) {
            stopTimer();
            _state = getAfterStartingConnectState().onStart();
        } else {
            _client.connect();
        }
    }

    /**
     * Runs the stop sequence on a connected client; otherwise abandons the current state.
     */
    public void stop() {
        _running = false;
        stopTimer();
        if (_client != null && _client.isConnected()) {
            _state = getAfterStoppingConnectState().onStart();
        } else {
            _state = _state.onStop();
        }
    }

    /**
     * Runs the start sequence again if started; a stopped client picks up changes at its next
     * start.
     */
    public void restart() {
        if (_running) {
            start();
        }
    }

    /**
     * Stops at once, without the stop sequence, and disconnects.
     */
    public void close() {
        _running = false;
        _state = _state.onStop();
    }

    protected void startTimer() {
        stopTimer();
        _handler.postDelayed(_timer, getTimerPeriodMs());
    }

    private void stopTimer() {
        _handler.removeCallbacks(_timer);
    }

    protected abstract int getTimerPeriodMs();

    protected abstract boolean isApiAvailable(Context ctx);

    protected abstract StateHandler getAfterStartingConnectState();

    protected abstract StateHandler getAfterStoppingConnectState();

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        _state = (_running ? getAfterStartingConnectState() : getAfterStoppingConnectState()).onStart();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        _state = _state.onDisconnected();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        MLog.w(getClass().getSimpleName() + ": connection failed, " + result);
        _state = _state.onConnectFailure();
    }

    @Override
    public void onResult(@NonNull Status status) {
        _state = _state.onResult(status);
    }

    /**
     * Steady state once the start sequence is done.
     */
    protected class StartedState extends StateHandler {

        @Override
        public State getState() {
            return State.Started;
        }

        @Override
        public StateHandler onStart() {
            stopTimer();
            return this;
        }

        @Override
        public StateHandler onStop() {
            return new StoppedState().onStart();
        }
    }

    /**
     * Final state: entering it (onStart) cancels the timer and disconnects the client.
     */
    protected class StoppedState extends StateHandler {

        @Override
        public State getState() {
            return State.Stopped;
        }

        @Override
        public StateHandler onStart() {
            stopTimer();
            if (_client != null && (_client.isConnected() || _client.isConnecting())) {
                _client.disconnect();
            }
            return this;
        }

        @Override
        public StateHandler onStop() {
            return onStart();
        }

        @Override
        public StateHandler onConnectFailure() {
            return onStart();
        }
    }
}

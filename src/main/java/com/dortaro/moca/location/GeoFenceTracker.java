/*
 * Registers a list of circular geofences with the Play Services Geofencing API and relays enter
 * and exit transitions to listeners. Connection handling comes from GpssClient. After connecting
 * for a start, it removes the request IDs it registered last time and then adds the current list;
 * after connecting for a stop, it only removes. Each step is a StateHandler whose callbacks return
 * the handler to use next, and a failed step marks itself Error and retries on the timer.
 */
package com.dortaro.moca.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.permissions.PermissionManager;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("WeakerAccess")
public class GeoFenceTracker extends GpssClient {

    // 1 minute
    private static final int TIMER_PERIOD_MS = 60 * 1000;

    /**
     * Called synchronously from handleGeofencingEvent, once for each triggering fence.
     */
    public interface Listener {
        void onEnterGeofence(Geofence gf);

        void onExitGeofence(Geofence gf);
    }

    /**
     * Returns a new tracker on every call; nothing is cached.
     */
    public static GeoFenceTracker getInstance(final MOCA.LibContext context) {
        return new GeoFenceTracker(context);
    }

    /**
     * True only when Play Services reports SUCCESS; any other result code counts as unavailable.
     */
    private static boolean isGeoFenceTrackingAvailable(final Context ctx) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        return (resultCode == ConnectionResult.SUCCESS);
    }

    /**
     * Fences to send on the next add. setGeofences replaces this reference outright rather than
     * copying the list.
     */
    private List<Geofence> _geofenceList = new LinkedList<>();
    /**
     * Request IDs from the last successful add, or null when there are none; the remove step uses
     * only this list.
     */
    private List<String> _registeredGeoFenceIds;
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is iterating.
     */
    private final List<Listener> _listeners =
            new CopyOnWriteArrayList<>();
    /**
     * The add or remove call in flight. Keeping it here lets a stop cancel it.
     */
    private PendingResult<Status> _pending;
    private PendingIntent _pendingIntent;

    GeoFenceTracker(MOCA.LibContext context) {
        super(context);
    }

    @SuppressWarnings("unused")
    void setGeofences(List<Geofence> geofences) {
        // Takes effect only when a later add runs, for example after restart; fences already
        // registered stay in place until then.
        _geofenceList = geofences;
    }

    @SuppressWarnings("unused")
    void addListener(Listener listener) {
        _listeners.add(listener);
    }

    @SuppressWarnings("unused")
    void removeListener(Listener listener) {
        _listeners.remove(listener);
    }

    @SuppressWarnings("unused")
    public State getState() {
        return _state.getState();
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @SuppressWarnings("unused")
    public void restart() {
        super.restart();
    }

    @SuppressWarnings("WeakerAccess")
    void handleGeofencingEvent(final GeofencingEvent ge) {
        if (ge.hasError()) {
            MLog.e("Geofencing event with error " + ge.getErrorCode());
        } else {
            final List<Geofence> fences = ge.getTriggeringGeofences();
            if (fences == null || fences.size() == 0) {
                MLog.w("Geofencing event with empty geofences");
            } else {
                int transition = ge.getGeofenceTransition();
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    for (final Geofence gf : fences) {
                        notifyEnter(gf);
                    }
                } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    for (final Geofence gf : fences) {
                        notifyExit(gf);
                    }
                } else {
                    MLog.w("Unknown geofencing transition " + transition);
                }
            }
        }
    }

    private void notifyEnter(final Geofence gf) {
        for (Listener listener : _listeners) {
            listener.onEnterGeofence(gf);
        }
    }

    private void notifyExit(final Geofence gf) {
        for (Listener listener : _listeners) {
            listener.onExitGeofence(gf);
        }
    }

    // Returns true if the operation was scheduled on the Geofencing API.
    // Otherwise, if there were no geofences to add or the fine location permission
    // is missing, this method will return false.
    private boolean doAddGeofences() throws IllegalStateException {
        boolean added = false;
        assert (_geofenceList != null);
        if (_geofenceList.size() != 0) {
            if (!PermissionManager.isPermitted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                MLog.e("App does not have FINE_LOCATION permission, GeoFencing is now DISABLED");
            } else {
                final PendingIntent pi = getOrCreateRequestPendingIntent();
                // The outcome arrives later through this tracker's result callback; doAddGeofences
                // returns as soon as the call is scheduled.
                _pending = LocationServices.GeofencingApi
                        .addGeofences(_client, getGeoFencingRequestForGeofences(_geofenceList), pi);
                _pending.setResultCallback(this);
                added = true;
            }
        }
        return added;
    }

    // Returns true if the operation was scheduled on the Geofencing API.
    // Otherwise, if there are no registered geofences/no internal geofence IDs,
    // this method will return false.
    private boolean doRemoveGeofences() {
        boolean removed;
        if (_registeredGeoFenceIds != null && _registeredGeoFenceIds.size() > 0) {
            // Removal works by request ID only, so it depends on the IDs saved by the last
            // successful add, not on the current fence list.
            _pending = LocationServices.GeofencingApi.removeGeofences(_client, _registeredGeoFenceIds);
            _pending.setResultCallback(this);
            removed = true;
        } else {
            removed = false;
        }
        return removed;
    }

    private GeofencingRequest getGeoFencingRequestForGeofences(
            final List<Geofence> geofences) {
        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a device that is already inside a fence when it is added
        // gets an enter transition right away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Exceptions from cancel are swallowed and _pending is cleared in every case, so a stop can go
     * ahead even if cancelling fails.
     */
    private void cancelPending() {
        try {
            if (_pending != null && !_pending.isCanceled()) {
                _pending.cancel();
            }
        } catch (Exception ex) {
            // Do nothing
        } finally {
            _pending = null;
        }
    }

    private PendingIntent getOrCreateRequestPendingIntent() {
        if (_pendingIntent == null) {
            final Context ctx = _context.getApplication();
            final Intent intent = new Intent(ctx, MOCACoreReceiver.class);
            intent.setAction("com.dortaro.moca.GEOFENCE");
            // Request code 0 with FLAG_UPDATE_CURRENT makes the system return the matching
            // PendingIntent for this intent and update its extras; the cache skips that lookup
            // after the first call.
            _pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return _pendingIntent;
    }

    @SuppressWarnings("unused")
    @Override
    protected int getTimerPeriodMs() {
        // Retry period for states in Error: 60 * 1000 = 60000 ms.
        return TIMER_PERIOD_MS;
    }

    @Override
    protected boolean isApiAvailable(Context ctx) {
        return isGeoFenceTrackingAvailable(ctx);
    }

    @SuppressWarnings("unused")
    @Override
    protected StateHandler getAfterStartingConnectState() {
        // Start sequence: fences registered by an earlier run are removed first, then
        // AddFencesState adds the current list.
        return new RemoveFencesState(
                State.Starting,
                new AddFencesState()
        );
    }

    @SuppressWarnings("unused")
    @Override
    protected StateHandler getAfterStoppingConnectState() {
        // Stop sequence: registered fences are removed, then StoppedState follows.
        return new RemoveFencesState(
                State.Stopping,
                new StoppedState()
        );
    }

    /**
     * Tracks one remove attempt through OpSubState and then hands over to the given next state. It
     * reports the State passed in, Starting or Stopping.
     */
    private class RemoveFencesState extends StateHandler {

        private final State _state;
        private final StateHandler _nextState;
        private OpSubState _substate;

        RemoveFencesState(State state,
                          StateHandler nextState) {
            _state = state;
            _substate = OpSubState.New;
            _nextState = nextState;
        }

        @Override
        public State getState() {
            return _state;
        }

        @Override
        public StateHandler onStart() {
            //noinspection SimplifiableIfStatement
            if (_substate == OpSubState.New ||
                    _substate == OpSubState.Error) {
                // A new remove is issued only for a fresh or failed attempt; while the substate is
                // Pending or Completed, onStart does nothing.
                return beginRemove();
            }
            return this;
        }

        @Override
        public StateHandler onStop() {
            // The pending call is cancelled before switching to the stopped state, so its result
            // callback does not fire afterwards.
            if (_substate == OpSubState.Pending) {
                cancelPending();
            }
            return new StoppedState().onStart();
        }

        @Override
        public StateHandler onResult(Status status) {
            return status.isSuccess() ?
                    endRemoveWithSuccess() :
                    endRemoveWithError(status);
        }

        @Override
        public StateHandler onTimer() {
            //noinspection SimplifiableIfStatement
            if (_substate == OpSubState.Error) {
                // Retries on each timer tick while in Error; otherwise the tick is ignored.
                return onStart();
            } else {
                return this;
            }
        }

        private StateHandler beginRemove() {
            StateHandler handler = this;
            boolean status = doRemoveGeofences();
            if (status) {
                _substate = OpSubState.Pending;
            } else {
                // Not result expected because there are not registered geofences
                handler = endRemoveWithSuccess();
            }
            return handler;
        }

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            // Stays in this state with the timer running, so a later tick retries onStart.
            _substate = OpSubState.Error;
            startTimer();
            return this;
        }

        @Override
        public StateHandler onDisconnected() {
            _substate = OpSubState.Error;
            MLog.d("Client disconnected");
            startTimer();
            return new StoppedState();
        }

        /**
         * Clears the saved IDs, then starts the next state at once and returns whatever handler
         * that produces; in the start sequence this means AddFencesState issues its add within the
         * same call.
         */
        StateHandler endRemoveWithSuccess() {
            _substate = OpSubState.Completed;
            GeoFenceTracker.this._registeredGeoFenceIds = null;
            // Proceed to next state in the sequence
            return _nextState.onStart();
        }

        /**
         * The saved IDs are kept, so the next timer tick retries the same removal.
         */
        StateHandler endRemoveWithError(Status status) {
            MLog.d("Remove geofences failed, statusCode " + status.getStatusCode() +
                    ", message: " + status.getStatusMessage());
            _substate = OpSubState.Error;
            startTimer();
            return this;
        }
    }

    /**
     * Tracks one add attempt for the current fence list; on success it saves the request IDs and
     * moves to StartedState.
     */
    private class AddFencesState extends StateHandler {

        private OpSubState _substate;
        /**
         * The list being added; a list set meanwhile doesn't change the IDs saved on success.
         */
        private List<Geofence> _adding;

        AddFencesState() {
            _substate = OpSubState.New;
        }

        @Override
        public State getState() {
            return State.Starting;
        }

        @Override
        public StateHandler onStart() {
            //noinspection SimplifiableIfStatement
            if (_substate == OpSubState.New ||
                    _substate == OpSubState.Error) {
                return beginAdd();
            }
            return this;
        }

        @Override
        public StateHandler onStop() {
            if (_substate == OpSubState.Pending) {
                cancelPending();
            }
            return new StoppedState().onStart();
        }

        @Override
        public StateHandler onResult(Status status) {
            return status.isSuccess() ?
                    endAddWithSuccess() :
                    endAddWithError(status);
        }

        @Override
        public StateHandler onTimer() {
            //noinspection SimplifiableIfStatement
            if (_substate == OpSubState.Error) {
                return onStart();
            } else {
                return this;
            }
        }

        private StateHandler beginAdd() {
            StateHandler handler = this;
            try {
                _adding = _geofenceList;
                boolean status = doAddGeofences();
                if (status) {
                    // The operation was scheduled
                    _substate = OpSubState.Pending;
                } else {
                    // Not result expected because there is nothing to add.
                    handler = endAddWithSuccess();
                }
            } catch (Exception e) {
                MLog.e("Unable to add geofences. Please send a bug report to support@sdk-vendor.example " +
                        "along the following stack trace" + e);
                // Any exception from the add, including the declared IllegalStateException,
                // becomes an Error that the timer retries; passing null skips the status log.
                _substate = OpSubState.Error;
                handler = endAddWithError(null);
            }
            return handler;
        }

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate = OpSubState.Error;
            startTimer();
            // In this state a connect failure moves to StoppedState, whereas RemoveFencesState
            // stays in place to retry.
            return new StoppedState();
        }

        @Override
        public StateHandler onDisconnected() {
            _substate = OpSubState.Error;
            MLog.d("Client disconnected");
            startTimer();
            return new StoppedState();
        }

        /**
         * The IDs are taken from _adding. A list that was empty when added is saved as an empty
         * list, which doRemoveGeofences treats as nothing to remove. For example, adding fences
         * with request IDs a and b saves [a, b], and the next start or stop removes exactly those
         * two.
         */
        StateHandler endAddWithSuccess() {
            _substate = OpSubState.Completed;
            // Save the request IDs of the geofences
            GeoFenceTracker.this._registeredGeoFenceIds =
                    new ArrayList<>(_adding.size());
            for (Geofence gf : _adding) {
                _registeredGeoFenceIds.add(gf.getRequestId());
            }
            return (new StartedState()).onStart();
        }

        StateHandler endAddWithError(@Nullable Status status) {
            if (status != null) {
                MLog.d("Add geofences failed, statusCode " +
                        status.getStatusCode() + ", message: " + status.getStatusMessage());
            }
            _substate = OpSubState.Error;
            startTimer();
            return this;
        }
    }
}

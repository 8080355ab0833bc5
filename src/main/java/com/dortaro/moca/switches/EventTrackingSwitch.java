/*
 * Ties the EventTracking switch to an EventTracker: start and stop go straight to the tracker, and
 * the running state is read from it. isAvailable and isPermitted return true in every case, so
 * this switch depends only on the config flag and the tracker's state.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.trackers.EventTracker;

/**
 * Switch of event tracking.
 */
public class EventTrackingSwitch extends Switch {

    private final EventTracker _tracker;

    public EventTrackingSwitch(EventTracker tracker) {
        super("EventTracking", "moca.switch.eventTracking");
        _tracker = tracker;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        // Reads the config's event tracking service flag.
        return config.isEventTrackingServiceEnabled();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        return true;
    }

    @Override
    public boolean isRunning() {
        return _tracker.isRunning();
    }

    @Override
    protected void startService() {
        _tracker.start();
    }

    @Override
    protected void stopService() {
        _tracker.stop();
    }
}

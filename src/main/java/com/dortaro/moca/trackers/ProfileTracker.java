/*
 * Maps visit and action notifications onto named counters in the instance's profile. Keys are
 * built as category.event.id, for example beacon.enter.b1. Each counter call adds 1, except the
 * dwell call, which adds the sighting's seconds. All counter updates pass through add, which logs
 * and swallows any exception. The location call instead stores the last location on the instance
 * directly.
 */
package com.dortaro.moca.trackers;

import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.push.PushMessage;
import com.dortaro.moca.utils.MLog;

/**
 * Keeps the user profile of the instance: counters per beacon, place, zone and label visit,
 * sighting dwell, beacon action and push, and the last location. Never throws.
 */
public class ProfileTracker {

    private final MOCA.LibContext _context;

    public ProfileTracker(MOCA.LibContext context) {
        _context = context;
    }

    public void trackGeoLocation(Location location) {
        // This call does not go through add, so it is not covered by add's catch.
        _context.getInstance().setLastLocation(location);
    }

    public void trackEnterBeacon(String id) {
        add("beacon.enter." + id, 1);
    }

    public void trackExitBeacon(String id) {
        add("beacon.exit." + id, 1);
    }

    public void trackBeginBeaconSighting(String id) {
        add("beacon.sighting." + id, 1);
    }

    public void trackEndBeaconSighting(String id, double dwellSeconds) {
        // The delta is the dwell itself rather than 1, so a 12.5 s sighting passes 12.5 for
        // beacon.dwell.<id>.
        add("beacon.dwell." + id, dwellSeconds);
    }

    public void trackEnterPlace(String id) {
        add("place.enter." + id, 1);
    }

    public void trackExitPlace(String id) {
        add("place.exit." + id, 1);
    }

    public void trackEnterZone(String id) {
        add("zone.enter." + id, 1);
    }

    public void trackExitZone(String id) {
        add("zone.exit." + id, 1);
    }

    public void trackEnterLabel(String name) {
        add("label.enter." + name, 1);
    }

    public void trackExitLabel(String name) {
        add("label.exit." + name, 1);
    }

    public void trackBeaconAction(String beaconId) {
        add("beacon.action." + beaconId, 1);
    }

    public void trackPushOpened(PushMessage message) {
        // The key has no id part and the message is not read, so every open updates the single
        // push.opened counter.
        add("push.opened", 1);
    }

    public void trackPushDisplayed(String actionId) {
        // As with opens, actionId does not enter the key, and every display updates
        // push.displayed.
        add("push.displayed", 1);
    }

    private void add(String key, double delta) {
        try {
            _context.getInstance().getProfile().add(key, delta);
        } catch (Exception e) {
            MLog.e("Failed to track profile " + key, e);
        }
    }
}

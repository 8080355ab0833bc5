/*
 * Turns SDK happenings into flat JSON events and hands them to the storage manager. These cover
 * location updates, proximity events for beacons, places, zones and labels, sighting ends, fired
 * and displayed actions, and pushes. Every public track method ends in record, which drops the
 * event while the running flag is off. Otherwise it stamps type, event, item, itemType and the
 * current wall-clock millis, then appends optional name/value pairs. start and stop only toggle
 * that flag, and exceptions raised inside record are logged rather than thrown.
 */
package com.dortaro.moca.trackers;

import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.push.PushMessage;
import com.dortaro.moca.utils.MLog;

import org.json.JSONObject;

/**
 * Records analytics events ({"type","event","item","itemType","ts",...extras}) into the
 * StorageManager, from which they are uploaded; only while running (the event tracking switch
 * starts it). Never throws.
 */
public class EventTracker {

    private final MOCA.LibContext _context;
    /**
     * Volatile because start and stop may run on a different thread from the one calling the track
     * methods, and record reads the flag without a lock.
     */
    private volatile boolean _running;

    public EventTracker(MOCA.LibContext context) {
        _context = context;
    }

    public void start() {
        _running = true;
    }

    public void stop() {
        _running = false;
    }

    public boolean isRunning() {
        return _running;
    }

    public void trackGeoLocation(Location location, int provider) {
        // The provider int is stored as given, alongside the coordinates and accuracy taken from
        // the Location.
        record("location", "update", "location", "location", "lat", location.getLatitude(),
                "lng", location.getLongitude(), "accuracy", location.getAccuracy(), "provider", provider);
    }

    public void trackProximity(String event, MOCABeacon beacon, MOCAProximity proximity) {
        record("proximity", event, beacon.getId(), "beacon", "proximity", proximity.name());
    }

    public void trackProximity(String event, MOCABeacon beacon) {
        record("proximity", event, beacon.getId(), "beacon");
    }

    public void trackProximity(String event, MOCAPlace place) {
        record("proximity", event, place.getId(), "place");
    }

    public void trackProximity(String event, MOCAZone zone) {
        record("proximity", event, zone.getId(), "zone");
    }

    public void trackProximity(String event, MOCALabel label) {
        record("proximity", event, label.getName(), "label");
    }

    public void trackEndProximitySighting(MOCABeacon beacon, double dwellSeconds) {
        record("sighting", "end", beacon.getId(), "beacon", "dwell", dwellSeconds);
    }

    /** An action that fired, by its verb (show_message, open_url, add_tag, ...). */
    public void trackAction(Action action, String verb) {
        trackAction(action, verb, null);
    }

    public void trackAction(Action action, String verb, String arg) {
        record("action", verb, action.getActionId(), "experience", "campaignId", action.getCampaignId(), "arg", arg);
    }

    /** An action the default handler showed to the user. */
    public void trackActionDisplayed(Action action, String verb, String arg, Situation situation) {
        record("action", "displayed", action.getActionId(), "experience", "verb", verb,
                "campaignId", action.getCampaignId(), "arg", arg, "situation", situation.name());
    }

    /** A push opened or received (message may be null), in the given app state. */
    public void trackPush(boolean opened, PushMessage message, boolean clicked, ApplicationState state) {
        // A null message yields a null item, and org.json's put with a null value leaves that key
        // out of the event.
        record("push", opened ? "open" : "receive", message == null ? null : message.getCanonicalPushId(), "push",
                "clicked", clicked, "appState", state.name());
    }

    /**
     * Extras are flat name/value pairs: ("campaignId", "c1", "arg", "x") adds two keys. Each name
     * must be a String.
     */
    private void record(String type, String event, String item, String itemType, Object... extras) {
        if (!_running) {
            return;
        }
        try {
            JSONObject e = new JSONObject().put("type", type).put("event", event).put("item", item)
                    .put("itemType", itemType).put("ts", System.currentTimeMillis());
            // Only complete pairs are taken. With 3 extras, i=0 handles the first pair, then i=2
            // fails 2+1<3, so a trailing unpaired name is skipped.
            for (int i = 0; i + 1 < extras.length; i += 2) {
                // A null value, such as arg in the two-argument trackAction, removes or omits the
                // key rather than storing JSON null. A non-String name causes a
                // ClassCastException, which the catch below logs.
                e.put((String) extras[i], extras[i + 1]);
            }
            _context.getStorageManager().addEvent(e);
        } catch (Exception ex) {
            // The event is lost, not retried; only the log records the failure.
            MLog.e("Failed to track " + type + " " + event, ex);
        }
    }
}

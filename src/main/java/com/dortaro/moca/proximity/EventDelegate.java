/*
 * Forwards each EventListener callback unchanged to every listener in its list, in registration
 * order. Dispatch loops walk a snapshot of the list, so a listener registered or removed during a
 * dispatch only affects later events. handleCustomTrigger is the only callback that returns a
 * value, and it stops at the first listener that claims the trigger.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService.EventListener;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCAZone;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans proximity events out to the registered public listeners. Safe to use from any thread; a
 * listener registered twice is kept once.
 */
public class EventDelegate implements EventListener {

    /**
     * Each add or remove copies the backing array, while the for-each loops read the array as it
     * was when they started, so a listener that unregisters itself inside a callback causes no
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<EventListener> _listeners = new CopyOnWriteArrayList<>();

    public void register(EventListener listener) {
        // addIfAbsent compares with equals, so a second registration of an equal listener is
        // ignored and it still gets each event once.
        _listeners.addIfAbsent(listener);
    }

    public void unregister(EventListener listener) {
        // Removes the first equal entry; unregistering a listener that was never registered leaves
        // the list unchanged.
        _listeners.remove(listener);
    }

    @Override
    public void didEnterPlace(MOCAPlace place) {
        for (EventListener l : _listeners) l.didEnterPlace(place);
    }

    @Override
    public void didExitPlace(MOCAPlace place) {
        for (EventListener l : _listeners) l.didExitPlace(place);
    }

    @Override
    public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
        for (EventListener l : _listeners) l.didEnterRange(beacon, proximity);
    }

    @Override
    public void didExitRange(MOCABeacon beacon) {
        for (EventListener l : _listeners) l.didExitRange(beacon);
    }

    @Override
    public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity prevProximity, MOCAProximity curProximity) {
        for (EventListener l : _listeners) l.didBeaconProximityChange(beacon, prevProximity, curProximity);
    }

    @Override
    public void didEnterZone(MOCAZone zone) {
        for (EventListener l : _listeners) l.didEnterZone(zone);
    }

    @Override
    public void didExitZone(MOCAZone zone) {
        for (EventListener l : _listeners) l.didExitZone(zone);
    }

    @Override
    public void didEnterLabel(MOCALabel label, MOCARegion region) {
        for (EventListener l : _listeners) l.didEnterLabel(label, region);
    }

    @Override
    public void didExitLabel(MOCALabel label, MOCARegion region) {
        for (EventListener l : _listeners) l.didExitLabel(label, region);
    }

    /**
     * True as soon as one listener handles the trigger; the rest are not asked.
     */
    @Override
    public boolean handleCustomTrigger(String customAttribute) {
        for (EventListener l : _listeners) {
            // Earlier registrations get the first chance: if A returns true, a later B is never
            // called. With no listeners the result is false.
            if (l.handleCustomTrigger(customAttribute)) return true;
        }
        return false;
    }

    @Override
    public void didLoadedBeaconsData(List<MOCABeacon> beacons) {
        for (EventListener l : _listeners) l.didLoadedBeaconsData(beacons);
    }
}

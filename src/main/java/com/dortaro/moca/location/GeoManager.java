/*
 * Coordinates location tracking and geofence monitoring. It owns one LocationTracker, whose fixes
 * it forwards to the event and profile trackers, and one GeoFenceTracker, which it feeds with one
 * geofence for each Place that has a fence. start and stop drive both trackers together, and
 * updateGeofences pushes a changed place list and restarts fence tracking. handleGeofencingEvent
 * passes incoming geofence events on to the tracker.
 */
package com.dortaro.moca.location;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class GeoManager implements LocationTracker.LocationTrackerListener {

    /**
     * Returns a new manager on each call, each with its own trackers.
     */
    public static GeoManager getInstance(final MOCA.LibContext context) {
        return new GeoManager(context);
    }

    private LocationTracker _locTracker;
    private GeoFenceTracker _fenceTracker;
    private boolean _started;
    private List<Place> _places;
    private Resolver _resolver;
    private MOCA.LibContext _context;

    private GeoManager(MOCA.LibContext context) {
        _context = context;
        _locTracker = new LocationTracker(context);
        _locTracker.setTrackerListener(this);
        _fenceTracker = new GeoFenceTracker(context);
        _started = false;
    }

    public void addListener(final GeoFenceTracker.Listener listener) {
        _fenceTracker.addListener(listener);
    }

    public void removeListener(final GeoFenceTracker.Listener listener) {
        _fenceTracker.removeListener(listener);
    }

    public static boolean isGoogleLocationServicesAvailable(Context context) {
        return GpssHelper.isFusedLocationAvailable(context);
    }

    public boolean isStarted() {
        return _started;
    }

    /**
     * Starts both trackers on every call; stop acts only if a start came first.
     */
    public void start() {
        _locTracker.start();
        _fenceTracker.start();
        _started = true;
    }

    public void stop() {
        if (_started) {
            _locTracker.stop();
            _fenceTracker.stop();
            _started = false;
        }
    }

    public void updateLocation(Location location) {
        _locTracker.updateLocation(location);
    }

    public void requestLastLocation() {
        _locTracker.requestLastLocation();
    }

    /**
     * Does nothing without location permission. A null or empty list only clears the stored places
     * and leaves the tracker's fences as they were. A list equal as a set to the stored one is
     * ignored. Otherwise, places without a fence are skipped, the rest replace the tracker's list,
     * and a restart removes the old IDs and adds the new ones.
     */
    public void updateGeofences(@Nullable List<Place> places,
                                @NonNull Resolver resolver) {

        if (isLocationPermissionAvailable()) {
            if (places == null || places.isEmpty()) {
                _places = null;
            } else {
                if (_places == null || !placesAreEqual(places)) {
                    _places = places;
                    // The resolver is stored only when the places change.
                    _resolver = resolver;
                    List<Geofence> geofences = new ArrayList<>(_places.size());
                    for (Place place : _places) {
                        if (place.getGeoFence() != null) {
                            geofences.add(buildGeofence(place));
                        }
                    }
                    _fenceTracker.setGeofences(geofences);
                    _fenceTracker.restart();
                }
            }
        }
    }

    private boolean isLocationPermissionAvailable() {
        boolean available;
        if (!MOCA.hasLocationPermissions()) {
            // The logged reason depends on the API level: at KitKat or below it points to the
            // manifest declaration, above it to the user's grant.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                MLog.e("Location permissions not declared in the AndroidManifest.xml file");
                MLog.e("If you are using Eclipse, ensure to merge the MOCA SDK AndroidManifest.xml" +
                        "with yours.");
                MLog.e("Please contact support@sdk-vendor.example for further assistance");
            } else {
                MLog.e("GeoFencing permission has not been granted by the user (or App has not " +
                        "requested it)");
            }
            available = false;
        } else {
            available = true;
        }
        return available;
    }

    /**
     * Compares as sets using Place's equals and hashCode, so order and duplicates are ignored: [A,
     * B] and [B, A, A] count as equal and cause no restart.
     */
    private boolean placesAreEqual(@NonNull List<Place> places) {
        final Set<Place> newPlaces = new HashSet<>();
        newPlaces.addAll(places);
        final Set<Place> currentPlaces = new HashSet<>();
        currentPlaces.addAll(_places);
        return newPlaces.equals(currentPlaces);
    }

    private static Geofence buildGeofence(Place place) {
        MOCAGeoFence fence = place.getGeoFence();
        Location center = fence.getCenter();
        final Geofence.Builder builder = new Geofence.Builder();
        // The place ID becomes the request ID, which is the value GeoFenceTracker saves and later
        // removes by.
        builder.setRequestId(place.getId());
        // The radius is narrowed from double to float, the type the builder takes.
        builder.setCircularRegion(center.getLatitude(), center.getLongitude(),
                (float) fence.getRadius());
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                Geofence.GEOFENCE_TRANSITION_EXIT);
        // Never expires, so a fence stays registered until GeoFenceTracker removes it by ID.
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        return builder.build();
    }

    public void handleGeofencingEvent(final GeofencingEvent ge) {
        _fenceTracker.handleGeofencingEvent(ge);
    }

    // LocationTrackerListener implementation
    @Override
    public void onLocation(Location location, int provider) {
        // Each fix goes to the event tracker together with its provider code, and to the profile
        // tracker without it.
        EventTracker tracker = _context.getTracker();
        tracker.trackGeoLocation(location, provider);
        ProfileTracker profile = _context.getProfileTracker();
        profile.trackGeoLocation(location);
    }
}

/*
 * Runs proximity sensing: it loads detection drivers by class name, hands them the current
 * ProximityData, and sends the events they raise through one internal listener. That listener
 * passes each event to public event listeners, the event and profile trackers, and the campaign
 * manager. New data comes from ProximityClient through fetchAsync, which falls back to the local
 * cache on failure. updateCurrentData then swaps in the data, rebuilds the CampaignManager, and
 * pushes the data to the drivers, the NAO client and the geofences. start needs MOCA initialized
 * and the service enabled, and it registers this object for geofence callbacks. stop and
 * setEnabled(false) undo that registration and shut the drivers down.
 */
package com.dortaro.moca.proximity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.drivers.nao.NaoUtils;
import com.dortaro.moca.location.GeoFenceTracker;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.location.indoortracker.NaoClient;
import com.dortaro.moca.proximity.campaign.CampaignManager;
import com.dortaro.moca.proximity.campaign.Experience;
import com.dortaro.moca.proximity.handler.ActionCentral;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves both as the public proximity service and as the GeoManager listener whose geofence enter
 * and exit callbacks update place states.
 */
public class ProximityManager implements MOCAProximityService, GeoFenceTracker.Listener {

    /**
     * API level 19, the minimum that isProximityAvailable accepts.
     */
    private static final int MIN_API_VERSION = Build.VERSION_CODES.KITKAT;
    /**
     * Driver classes are named as strings and loaded with Class.forName, so a missing driver class
     * only logs an error in startDriver instead of failing at build or load time.
     */
    private static final String MOCA_DRIVER_CLASS = "com.dortaro.moca.drivers.MocaDriver";
    private static final String NAO_DRIVER_CLASS = "com.dortaro.moca.drivers.nao.NaoProximityDriver";
    private static final String WIFI_BEACON_DRIVER_CLASS = "com.dortaro.moca.drivers.wifi.WifiDriver";
    /**
     * Largest age of the last known location that getCurrentPlace accepts: 10 * 60 * 1000 = 600000
     * ms.
     */
    private static final long MAX_VALID_LOCATION_MS = 10 * 60 * 1000; //10 min

    private MOCA.LibContext _context;

    /**
     * Holds only drivers that started without throwing; start runs only while this is empty, so a
     * second start without stop does nothing.
     */
    private List<ProximityDriver> _drivers = new LinkedList<>();

    private boolean _enabled = true;
    /**
     * Set by start once its guard passes, even if no driver started, and cleared by stop;
     * isRunning reports it.
     */
    private boolean _started = false;

    private ActionCentral _actionCentral;
    /**
     * Spreads events to every listener registered through addEventListener.
     */
    private EventDelegate _eventDelegate = new EventDelegate();
    /**
     * One shared instance is set as the events listener on every driver and on each loaded
     * ProximityData, so all sources reach the same event path.
     */
    private InternalEventListener _internalListener = new InternalEventListener();

    private EventTracker _eventTracker;
    private ProfileTracker _profileTracker;

    private CampaignManager _campaignManager;
    /**
     * Null until the first non-null update, then replaced only inside updateCurrentData under
     * synchronized(this); most readers return early or return empty results while it is null.
     */
    private ProximityData _proximityData;
    private ProximityClient _proximityClient;


    /**
     * Builds a new manager on every call; no instance is cached here.
     */
    public static ProximityManager getInstance(MOCA.LibContext context) {
        return new ProximityManager(context);
    }

    private ProximityManager(MOCA.LibContext context) {
        _context = context;
        _actionCentral = new ActionCentral(context);
        _eventTracker = context.getTracker();
        _profileTracker = context.getProfileTracker();
        _proximityClient = new ProximityClient(context);
    }

    /**
     * Returns true only on API 19 or later with the Bluetooth LE system feature; for example, an
     * API 18 device gets false whatever its hardware, and each failed check logs its own warning.
     */
    public static boolean isProximityAvailable(Context context) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT < MIN_API_VERSION) {
            MLog.w("Proximity is not supported prior to API 19. Method invocation will be ignored");
        }
        else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MLog.w("Bluetooth Low Energy stack is not available");
        }
        else {
            ret = true;
        }

        return ret;
    }

    /**
     * Starts a single proximity driver using the given class, config and name
     */
    private ProximityDriver startDriver(final String driverClass,
                                        final String config,
                                        final String driverName) {
        // The class needs a public no-argument constructor and must implement ProximityDriver. It
        // is initialized, given the internal listener, and started in that order, and it joins
        // _drivers only after start returns. Any exception leaves it out and yields null.
        MLog.d(driverName + " driver starting...");

        ProximityDriver driver = null;
        try {
            // Obtain handler to driver class
            Class<?> clazz = Class.forName(driverClass);

            // Prepare and start
            driver = (ProximityDriver) clazz.newInstance();
            driver.initialize(_context, config);
            driver.setEventsListener(_internalListener);
            driver.start();

            _drivers.add(driver);
            MLog.i(driverName + " proximity driver started.");

        } catch (ClassNotFoundException e) {
            MLog.e("Start driver " + driverName + " failed. Class not found: " + e.getMessage());
            driver = null;
        } catch (Exception e) {
            MLog.e("Start driver " + driverName + " failed.", e);
            driver = null;
        }

        return driver;
    }

    public void start() {
        // All three conditions must hold; because _drivers is cleared by stop and stays empty if
        // every driver fails, start can run again in those cases.
        if (_enabled && MOCA.initialized() && _drivers.isEmpty()) {
            if (isMocaDriverEnabled()) {
                // Drivers start in a fixed order: MOCA, then NAO, then Wi-Fi beacon; each depends
                // only on its own configuration flag.
                startDriver(MOCA_DRIVER_CLASS, null, "MOCA");
            }
            if (isNaoEnabled()) {
                startDriver(NAO_DRIVER_CLASS, null, "NAO");
            }
            if (isWifiBeaconEnabled()) {
                startDriver(WIFI_BEACON_DRIVER_CLASS, null, "WIFI_BEACON");
            }

            // From here on, onEnterGeofence and onExitGeofence receive callbacks; stop removes the
            // registration.
            _context.getGeoManager().addListener(this);
            // The fetch finishes later, and updateCurrentData then pushes the data to the drivers
            // that were just started.
            fetchOnStart();
            _started = true;
        }
    }

    public boolean isRunning() {
        return _started;
    }


    private boolean isMocaDriverEnabled() {
        return _context.getConfig().isMocaDriverEnabled();
    }

    private boolean isNaoEnabled() {
        // Read from a custom configuration property that defaults to false when absent.
        boolean naoEnabled = _context.getConfig().getCustomBoolProperty("moca.CUSTOM_NAOMICRO_ENABLED", false);

        // When NAO is enabled but its SDK is not present, the exception leaves start before
        // _started is set; the MOCA driver, if it started first, stays in _drivers.
        if (naoEnabled && !NaoUtils.isNaoAvailable()) {
            throw new RuntimeException("Missing NAO SDK. Add it to your Gradle dependencies  or disable NAO Integration in the MOCA configuration");
        }

        return naoEnabled;
    }

    private boolean isWifiBeaconEnabled() {
        return _context.getConfig().isWiFiBeaconEnabled();
    }

    public void stop() {
        MLog.d("Stopping drivers");

        // Unregistering first stops geofence callbacks from updating places while the drivers shut
        // down.
        _context.getGeoManager().removeListener(this);

        // Each driver is stopped through safeStopDriver, so one failing driver does not keep the
        // rest from stopping; clearing the list afterwards lets start run again.
        for (ProximityDriver driver : _drivers) {
            safeStopDriver(driver);
        }

        _drivers.clear();

        _started = false;
        MLog.d("Drivers stopped.");
    }

    private void safeStopDriver(ProximityDriver driver) {
        try {
            driver.stop();
        } catch (Exception e) {
            MLog.e("Stop driver failed, ignore & continue.", e);
        }
    }

    public void fetchAsync() {

        // Only this overload checks initialization. Both failure branches apply the cached local
        // data, which may be null; updateCurrentData ignores null.
        if (!MOCA.initialized()) {
            MLog.w("Ignoring fetch campaign because MOCA SDK is not initialized");
        }
        else {
            _proximityClient.updateAndReturnLatestData(new MOCACallback<ProximityData>() {

                @Override
                public void success(ProximityData proximityData) {
                    updateCurrentData(proximityData);
                }

                @Override
                public void failure(MOCAException e) {
                    if (e.getErrorCode() == MOCAException.ErrorCode.NoInternetConnection) {
                        MLog.w("No internet. Using proximity data from local cache [KEEP]");
                        updateCurrentData(_proximityClient.getLocalData());
                    }
                    else {
                        MLog.e("Failed fetching proximity data from cloud. Using local data [KEEP]", e);
                        updateCurrentData(_proximityClient.getLocalData());
                    }
                }
            });
        }

    }

    /**
     * Unlike the no-argument overload, this one does not check MOCA.initialized(). On success the
     * data is applied before the callback is told. On failure the local cache is applied, then
     * callback.failure runs, and any exception thrown in that path, including from the callback,
     * is logged and swallowed.
     */
    public void fetchAsync(@Nullable final MOCACallback<ProximityData> callback) {
        _proximityClient.updateAndReturnLatestData(new MOCACallback<ProximityData>() {
            @Override
            public void success(ProximityData proximityData) {
                updateCurrentData(proximityData);

                if (callback != null) {
                    callback.success(proximityData);
                }
            }

            @Override
            public void failure(MOCAException e) {
                try {
                    if (e.getErrorCode() == MOCAException.ErrorCode.NoInternetConnection) {
                        MLog.w("No internet. Using proximity data from local cache");
                        updateCurrentData(_proximityClient.getLocalData());
                    }
                    else {
                        MLog.e("Failed fetching proximity data from cloud. Using local data [KEEP]", e);
                        updateCurrentData(_proximityClient.getLocalData());
                    }

                    if (callback != null) {
                        callback.failure(e);
                    }
                } catch (Exception ex) {
                    MLog.e("Handle fetchAsync failure error", ex);
                }
            };
        });

    }

    public MOCAProximityService getService() {
        return this;
    }

    public ActionCentral getActionCentral() {
        return _actionCentral;
    }

    /**
     * Adds to the registered listeners instead of replacing earlier ones.
     */
    @Deprecated
    @Override
    public void setEventListener(@NonNull EventListener listener) {
        addEventListener(listener);
    }

    /**
     * A newly registered listener right away gets didEnterPlace for every place already marked
     * Inside, so it learns the current state without waiting for the next transition.
     */
    public void addEventListener(@NonNull EventListener listener) {
        _eventDelegate.register(listener);
        notifyInsidePlaces(listener);
    }

    public void removeEventListener(@NonNull EventListener listener) {
        _eventDelegate.unregister(listener);
    }

    @Override
    public void setActionListener(ActionListener listener) {
        _actionCentral.setCustomListener(listener);
    }

    private void notifyInsidePlaces(@NonNull EventListener listener) {
        List<Place> insidePlaces = getPlacesCurrentlyInside();
        for (Place p : insidePlaces) {
            listener.didEnterPlace(p);
        }
    }

    /**
     * Works from the device location rather than tracked state. It uses the last location only if
     * its age is above 0 and under 600000 ms (a 5-minute-old fix passes, a 12-minute-old one or
     * one time-stamped in the future gives null). It returns the first place whose geofence
     * reports a negative distance, meaning the location is inside.
     */
    @Nullable
    private Place getCurrentPlace() {
        Place result = null;

        if (_proximityData == null) {
            return result;
        }

        Location lastKnownLocation = _context.getInstance().getLastLocation();
        if (lastKnownLocation == null) {
            return result;
        }

        List<Place> places = _proximityData.getPlaces();
        if (places == null) {
            return result;
        }

        Date currentDate = new Date();
        long locationAge = currentDate.getTime() - lastKnownLocation.getTime();
        if (locationAge < MAX_VALID_LOCATION_MS && locationAge > 0) {
            // Location is still valid.
            for (Place p : places) {
                MOCAGeoFence fence = p.getGeoFence();
                if (fence == null)
                    continue;

                double dist = fence.distanceTo(lastKnownLocation);
                if (dist < 0) {
                    // Inside fence
                    result = p;
                    break;
                }
            }
        }

        return result;
    }

    @NonNull
    private List<Place> getPlacesCurrentlyInside() {
        List<Place> insidePlaces = new LinkedList<>();

        if (_proximityData == null) {
            return insidePlaces;
        }

        List<Place> places = _proximityData.getPlaces();
        for (Place p : places) {
            if (p.getCurrentState() == MOCARegionState.Inside) {
                insidePlaces.add(p);
            }
        }

        return insidePlaces;
    }

    @Override
    public ActionListener getActionListener() {
        return _actionCentral.getCustomListener();
    }

    @Override
    public void setActionFilter(ActionFilter filter) {
        _actionCentral.setActionFilter(filter);
    }

    @Override
    public ActionFilter getActionFilter() {
        return _actionCentral.getActionFilter();
    }

    @Override
    public boolean getEnabled() {
        return _enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {

        // Only a change from enabled to disabled stops the drivers; enabling again does not
        // restart them, so start must be called again.
        if (!enabled) {
            if (_enabled) {
                // If loosing enablement
                stop();
            }
        }

        _enabled = enabled;
    }

    @Override
    public List<MOCABeacon> getBeacons() {
        List<MOCABeacon> beacons;

        if (_proximityData != null) {
            // Returns a new list, so callers can change it without touching the loaded data; with
            // no data loaded, an empty list is returned.
            beacons = new ArrayList<MOCABeacon>(_proximityData.getBeacons());
        }
        else {
            beacons = new LinkedList<>();
        }

        return beacons;
    }

    @Override
    public List<MOCAPlace> getPlaces() {
        List<MOCAPlace> places;

        if (_proximityData != null) {
            places = new ArrayList<MOCAPlace>(_proximityData.getPlaces());
        }
        else {
            places = new LinkedList<>();
        }

        return places;
    }

    public List<Experience> getExperiences() {
        List<Experience> experiences;

        if (_proximityData != null) {
            experiences = new ArrayList<Experience>(_proximityData.getExperiences());
        }
        else {
            experiences = new LinkedList<>();
        }

        return experiences;
    }

    public List<Segment> getSegments() {
        List<Segment> segments;

        if (_proximityData != null) {
            segments = new ArrayList<Segment>(_proximityData.getSegments());
        }
        else {
            segments = new LinkedList<>();
        }

        return segments;
    }

    @NonNull
    public ProximityData getProximityData() {
        // Never returns null: with no data loaded, it gives a fresh empty ProximityData that is
        // not stored.
        return _proximityData != null ? _proximityData : new ProximityData();
    }

    /**
     * Geofence events
     */
    @Override
    public void onEnterGeofence(Geofence geofence) {
        if (geofence == null)
            return;

        // The geofence request id is used as the place id and resolved through the loaded data;
        // any missing piece ends the callback without action.
        String place_id = geofence.getRequestId();
        if (place_id == null)
            return;

        if (_proximityData == null) {
            return;
        }

        Resolver resolver = _proximityData.getResolver();
        Place place = (Place) resolver.getPlaceById(place_id);
        if (place == null)
            return;

        MLog.i("Enter place geofence: " + place.getName());

        // After the state change, the campaigns are run again so they can react to the new place
        // state.
        place.updateState(MOCARegionState.Inside);

        if (_campaignManager != null) {
            _campaignManager.execute();
        }
    }

    @Override
    public void onExitGeofence(Geofence geofence) {
        if (geofence == null)
            return;

        String place_id = geofence.getRequestId();
        if (place_id == null)
            return;

        if (_proximityData == null) {
            return;
        }

        Resolver resolver = _proximityData.getResolver();
        Place place = (Place) resolver.getPlaceById(place_id);
        if (place == null)
            return;

        MLog.i("Exit place geofence: " + place.getName());

        place.updateState(MOCARegionState.Outside);

        // Leaving a place also forces all of its zones to Outside, so no zone stays Inside once
        // its place is left.
        place.setAllZonesToState(MOCARegionState.Outside);

        if (_campaignManager != null) {
            _campaignManager.execute();
        }
    }

    void fetchOnStart() {
    //
    // Fetch proximity from cloud
    //
        try {
            // Wrapping the fetch keeps an exception here from escaping start before _started is
            // set.
            fetchAsync();
        } catch (Exception error) {
            MLog.e("InitData Failed", error);
        }
    }

    /**
     * A null argument keeps the current data. Under the lock, data equal to the current data skips
     * the swap and the CampaignManager rebuild. The beacons-loaded notification, the driver and
     * NAO updates and the geofence update run in either case.
     */
    void updateCurrentData(@Nullable ProximityData proximityData) {

        if (proximityData == null) {
            MLog.w("Proximity data no yet available. [NOP]");
            return;
        }

        synchronized (this) {
            //
            // Update Data
            //
            if (_proximityData != null && _proximityData.equals(proximityData)) {
                MLog.d("Same proximity data, no changes.");
            } else {
                MLog.d("Proximity Manager: Loading proximity data.");
                _proximityData = proximityData;
                // The new data gets the internal listener, so region changes inside it reach the
                // same delegate and tracker path as driver events.
                _proximityData.setListener(_internalListener);

                // Update campaign manager
                _campaignManager = new CampaignManager(proximityData.getCampaigns());
                _campaignManager.setActionHandler(_actionCentral);
            }

            if (_eventDelegate != null) {
                _eventDelegate.didLoadedBeaconsData(getBeacons());
            }

            //
            // Update Drivers
            //
            if (MOCA.proximityEnabled()) {
                for (ProximityDriver driver : _drivers) {
                    driver.update(_proximityData);
                }

                // The NAO client is updated whenever its SDK is present, whatever the NAO
                // configuration flag says.
                if (NaoUtils.isNaoAvailable()) {
                    NaoClient naoClient = NaoClient.getOrCreateInstance(_context);

                    // Update NAO
                    naoClient.update(_proximityData);
                }
            }

            //
            // Update geofences
            //
            GeoManager gm = _context.getGeoManager();
            if (gm != null) {
                // Only places that have a geofence are registered, with the resolver that
                // onEnterGeofence later uses to map request ids back to places.
                gm.updateGeofences(_proximityData.getPlacesWithGeofence(), _proximityData.getResolver());
            }
        }
    }


    /**
     * Handle notifications
     */

    public boolean handleActionFromPush(String actionId) {
        // Returns false when no data is loaded, the id is null or no action has that id; true
        // means the action was handed to ActionCentral.
        if (_proximityData == null || actionId == null)
            return false;

        Action action = _proximityData.findActionById(actionId);
        if (action == null) {
            MLog.w("Action from push not found: %s", actionId);
            return false;
        }

        MLog.d("Handling action from push: %s", actionId);

        _actionCentral.handleActionFromPush(action);

        return true;
    }

    /**
     * Skips the lookup in the loaded data, so the action is handled even before any data is
     * loaded.
     */
    public boolean handleActionFromPush(Action action) {
        if (action == null)
            return false;

        MLog.d("Handling action from remote push");

        _actionCentral.handleActionFromPush(action);

        return true;
    }



    /**
     * Checks only that a segment with that name exists in the loaded data; it does not evaluate
     * it.
     */
    @Override
    public boolean existsSegment(String segmentName) {
        if (_proximityData == null || segmentName == null)
            return false;

        Segment segment = _proximityData.findSegmentByName(segmentName);
        if (segment == null)
            return false;

        return true;
    }

    /**
     * Evaluates the named segment with a new Evaluator; a missing segment, missing data or any
     * exception during evaluation all give false.
     */
    @Override
    public boolean acceptSegment(String segmentName) {
        try {
            if (_proximityData == null || segmentName == null)
                return false;

            Segment segment = _proximityData.findSegmentByName(segmentName);
            if (segment == null)
                return false;

            Evaluator evaluator = new Evaluator();

            return segment.evaluate(evaluator);
        } catch (Exception ex) {
            MLog.e("Evaluate segment failed. Assume NO and continue.", ex);
            return false;
        }
    }

    /**
     * Same as acceptSegment but looks the segment up by id.
     */
    public boolean acceptSegmentId(String segmentId) {
        try {
            if (_proximityData == null || segmentId == null) {
                return false;
            }

            Segment segment = _proximityData.findSegmentById(segmentId);
            if (segment == null) {
                return false;
            }
            Evaluator evaluator = new Evaluator();

            return segment.evaluate(evaluator);

        }
        catch(Exception ex) {
            MLog.e("Evaluate segment failed. Assume NO and continue.", ex);
            return false;
        }
    }

    public void setExitRegionsIfNecessary() {
        // Delegates to the loaded data to mark fired regions as outside.
        _proximityData.setRegionsToOutsideAfterFired();
    }

    public void setExitWifiBeacons() {
        // Delegates to the loaded data to mark Wi-Fi beacons as outside.
        _proximityData.setWifiBeaconsToOutside();
    }

    /**
     * Receives events from drivers and from the loaded data; most events go to the public
     * listeners through EventDelegate and are recorded in the event and profile trackers with an
     * "enter" or "exit" label.
     */
    private class InternalEventListener implements ProximityEventListener
    {
        @Override
        public void onRunCampaign() {
            // Before the first data load there is no CampaignManager, so the request is dropped.
            if (_campaignManager != null) {
                _campaignManager.execute();
            }
        }

        @Override
        public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
            _eventDelegate.didEnterRange(beacon, proximity);

            _eventTracker.trackProximity("enter", beacon, proximity);
            // Beacons, places and zones are recorded in the profile tracker by id.
            _profileTracker.trackEnterBeacon(beacon.getId());
        }

        @Override
        public void didExitRange(MOCABeacon beacon) {
            _eventDelegate.didExitRange(beacon);

            _eventTracker.trackProximity("exit", beacon);
            _profileTracker.trackExitBeacon(beacon.getId());
        }

        @Override
        public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity prevProximity, MOCAProximity curProximity) {
            // Proximity changes reach the public listeners but are not tracked.
            _eventDelegate.didBeaconProximityChange(beacon, prevProximity, curProximity);
        }

        @Override
        public void didBeginSighting(MOCABeacon beacon) {
            // A sighting's start is recorded only in the profile tracker and is not passed to
            // public listeners.
            _profileTracker.trackBeginBeaconSighting(beacon.getId());
        }

        @Override
        public void didEndSighting(MOCABeacon beacon, double dwellTime) {
            // Only sightings of at least 3 seconds are tracked
            if (dwellTime >= 3.0){
                // A 2.5-second sighting records neither tracker event, even though its start was
                // already recorded.
                _eventTracker.trackEndProximitySighting(beacon, dwellTime);
                _profileTracker.trackEndBeaconSighting(beacon.getId(), dwellTime);
            }
        }

        @Override
        public void didEnterPlace(MOCAPlace place) {
            _eventDelegate.didEnterPlace(place);

            _profileTracker.trackEnterPlace(place.getId());
            _eventTracker.trackProximity("enter", place);
        }

        @Override
        public void didExitPlace(MOCAPlace place) {
            _eventDelegate.didExitPlace(place);

            _profileTracker.trackExitPlace(place.getId());
            _eventTracker.trackProximity("exit", place);
        }

        @Override
        public void didEnterZone(MOCAZone zone) {
            _eventDelegate.didEnterZone(zone);

            _profileTracker.trackEnterZone(zone.getId());
            _eventTracker.trackProximity("enter", zone);
        }

        @Override
        public void didExitZone(MOCAZone zone) {
            _eventDelegate.didExitZone(zone);

            _profileTracker.trackExitZone(zone.getId());
            _eventTracker.trackProximity("exit", zone);
        }

        @Override
        public void didEnterLabel(MOCALabel label, MOCARegion region) {
            if (_eventDelegate != null) {
                _eventDelegate.didEnterLabel(label, region);
            }

            // Labels are recorded in the profile tracker by name, not by id.
            _profileTracker.trackEnterLabel(label.getName());
            _eventTracker.trackProximity("enter", label);
        }

        @Override
        public void didExitLabel(MOCALabel label, MOCARegion region) {
            if (_eventDelegate != null) {
                _eventDelegate.didExitLabel(label, region);
            }

            _profileTracker.trackExitLabel(label.getName());
            _eventTracker.trackProximity("exit", label);
        }

        @Override
        public boolean handleCustomTrigger(String customAttribute) {
            // The result comes straight from the delegate, unchanged.
            return _eventDelegate.handleCustomTrigger(customAttribute);
        }

        @Override
        public void didLoadedBeaconsData(List<MOCABeacon> beacons) {
            // Only forwarded, with no tracking; updateCurrentData also calls the delegate directly
            // on every data load.
            _eventDelegate.didLoadedBeaconsData(beacons);
        }
    };
}

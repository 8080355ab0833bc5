/*
 * Drives AltBeacon scanning on behalf of the MOCA proximity layer, turning each configured beacon
 * into a library Region plus a matching BeaconRegion keyed by the same unique id. Starting is
 * split in two: start and startDriver bind the BeaconManager, and the regions are only built and
 * monitored once the library calls onBeaconServiceConnect. Monitor and range callbacks are looked
 * up by region id and forwarded to the BeaconRegion, and handled events then trigger the
 * listener's onRunCampaign. One lock on this instance guards the three flags and the region maps
 * across start, stop, update and the service-connect callback.
 */
package com.dortaro.moca.drivers;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAProximity;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.startup.RegionBootstrap;
import com.dortaro.moca.drivers.profiles.BeaconScanningProfile;
import com.dortaro.moca.proximity.BeaconRegion;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityDriver;
import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.utils.MLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the proximity driver, the range callback and the service-binding consumer for one
 * BeaconManager, so the library calls back into this same object.
 */
public class MocaDriver implements ProximityDriver, RangeNotifier, BeaconConsumer {

    /**
     * Handed to each new ProximityData in update and called from didHandleEvent; it may be null
     * until setEventsListener runs.
     */
    private ProximityEventListener _listener;
    private ProximityData _proximityData;
    private BeaconManager _beaconManager;

    private RegionBootstrap _regionBootstrap;
    private Context _context;
    /**
     * Set when the caller asks to run, while _isRunning becomes true only after the service has
     * connected and the regions are active; startDriver, completeStartDriver and stopDriver all
     * check both flags.
     */
    private boolean _started = false;
    private boolean _isRunning = false;
    /**
     * Marks that the next start or stop is part of an update, which only changes which log line is
     * written; completeStartDriver clears it.
     */
    private boolean _isRestart = false;

    /**
     * Distance limits in meters used by getProximityByDistance; they stay zero when no config is
     * found.
     */
    private int _immediateThreshold;
    private int _nearThreshold;
    private long _foregroundTimeBetweenScans;
    private long _foregroundScanDuration;
    private long _backgroundTimeBetweenScans;
    private long _backgroundScanDuration;

    /**
     * Both maps share the same key, the Region unique id, which is also the beacon id passed to
     * createRegionForBeacon.
     */
    private Map<String, Region> _regionsMap;
    private Map<String, BeaconRegion> _beaconRegions;

    private BackgroundPowerSaver _bgPowerSaver;
    /**
     * Shared zero-length result for empty range callbacks, so no array is allocated for them.
     */
    private static final BeaconState[] EMPTY = new BeaconState[0];

    @Override
    public void initialize(final MOCA.LibContext libContext, final String config) {
        // Reads the config from the global MOCA context rather than from the libContext argument;
        // the thresholds and scan periods are copied into fields because startDriver applies them
        // on every bind.
        MOCAConfig cfg = MOCA.getLibContext().getConfig();
        if (cfg != null) {
            _immediateThreshold = cfg.getProximityImmediateThreshold();
            _nearThreshold = cfg.getProximityNearThreshold();
            BeaconScanningProfile profile = cfg.getBeaconScanningProfile();
            _foregroundTimeBetweenScans = profile.getForegroundTimeBetweenScans();
            _foregroundScanDuration = profile.getForegroundScanDuration();
            _backgroundTimeBetweenScans = profile.getBackgroundTimeBetweenScans();
            _backgroundScanDuration = profile.getBackgroundScanDuration();

            MLog.d("MOCA Driver Scanning Profile: " + profile.getName());
            MLog.d("MOCA Driver foregroundTimeBetweenScans: " + _foregroundTimeBetweenScans);
            MLog.d("MOCA Driver foregroundScanDuration: " + _foregroundScanDuration);
            MLog.d("MOCA Driver backgroundTimeBetweenScans: " + _backgroundTimeBetweenScans);
            MLog.d("MOCA Driver backgroundScanDuration: " + _backgroundScanDuration);
        }
        else {
            MLog.e("Cannot start MOCA Beacon Driver, configuration not found");
        }

        _context = libContext.getApplication();

        // The manager, its range and monitor notifiers and the parser are set up here once, so
        // initialize must run before start.
        _beaconManager = BeaconManager.getInstanceForApplication(_context);
        LogManager.setLogger(Loggers.empty());
        _beaconManager.setRangeNotifier(this);

        // Adds a layout with three identifier fields, which matches the three identifiers (UUID,
        // major, minor) each Region is built with.
        _beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        _beaconManager.setMonitorNotifier(_monitorNotifier);
        _bgPowerSaver = new BackgroundPowerSaver(_context);

    }

    @Override
    public void start() {
        // The flag is set before startDriver, which does nothing unless _started is true; a
        // RemoteException is rethrown unchecked.
        _started = true;
        try {
            startDriver();
        } catch (RemoteException e) {
            throw new RuntimeException("Start driver failed", e);
        }
    }

    @Override
    public void stop() {
        // _started is cleared only after stopDriver succeeds, because stopDriver itself acts only
        // while _started is true.
        try {
            stopDriver();
            _started = false;
        } catch (RemoteException e) {
            throw new RuntimeException("Stop driver failed", e);
        }
    }

    @Override
    public boolean isRunning() {
        return _isRunning;
    }

    @Override
    public void update(@Nullable ProximityData data) {
        // Data equal to the current data is ignored. New data while running stops the driver,
        // swaps the data and binds again, and the regions are rebuilt from it when the service
        // reconnects. New data while not running is only stored for the next start. Null data
        // stops the driver but keeps _started, so a later non-null update stores data without
        // binding.
        try {
            synchronized (this) {
                if (_started) {
                    if (data != null) {
                        if (!data.equals(_proximityData)) {
                            MLog.d("Updating MOCA beacon engine data.");
                            boolean wasRunning = _isRunning;
                            // Set even when not running, so the next completeStartDriver logs a
                            // restart.
                            _isRestart = true;
                            if (wasRunning) {
                                stopDriver();
                            }
                            // Assigned after stopDriver, which sets _proximityData to null, so the
                            // new data survives the stop.
                            _proximityData = data;
                            _proximityData.setListener(_listener);
                            if (wasRunning) {
                                MLog.i("Starting beacon driver");
                                startDriver();
                            }
                        }
                    }
                    else {
                        stopDriver();
                    }
                }
            }
        } catch (RemoteException e) {
            throw new RuntimeException("Update driver data failed", e);
        }
    }

    @Override
    public ProximityEventListener getEventsListener() {
        return _listener;
    }

    @Override
    public void setEventsListener(ProximityEventListener listener) {
        _listener = listener;
    }

    /**
     * Looks up each monitor event by region id; a region with no BeaconRegion, including one left
     * over after the maps are cleared, is ignored, and only handled events reach didHandleEvent.
     */
    private MonitorNotifier _monitorNotifier = new MonitorNotifier() {

        @Override
        public void didEnterRegion(Region region) {
            BeaconRegion mocaRegion = getMocaRegion(region);
            if(mocaRegion !=  null) {
                mocaRegion.didEnterRegion();
                didHandleEvent();
            }
        }

        @Override
        public void didExitRegion(Region region) {
            BeaconRegion mocaRegion = getMocaRegion(region);
            if(mocaRegion !=  null) {
                mocaRegion.didExitRegion();
                didHandleEvent();
            }
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
        }

    };

    @Nullable
    private BeaconRegion getMocaRegion(@Nullable Region altBeaconLibRegion) {
        BeaconRegion mocaRegion = null;
        if(altBeaconLibRegion != null) {
            String beaconRegionId = altBeaconLibRegion.getUniqueId();
            if(_beaconRegions != null) {
                // get the system region associated with the alt beacon lib Region
                mocaRegion = _beaconRegions.get(beaconRegionId);
            }
        }
        return mocaRegion;
    }

    /**
     * Keeps the iteration order of the collection, so states[i] belongs to the i-th beacon the
     * library reported.
     */
    private BeaconState[] getBeaconStates(Collection<org.altbeacon.beacon.Beacon> altBeacons) {
        BeaconState[] states;
        if(altBeacons.size() == 0) {
            states = EMPTY;
        }
        else {
            states = new BeaconState[altBeacons.size()];
            int index = 0;
            for (org.altbeacon.beacon.Beacon altBeacon : altBeacons) {
                states[index++] = getBeaconState(altBeacon);
            }
        }
        return states;
    }

    /**
     * The key joins every identifier in lowercase, each followed by ";", and a null identifier
     * leaves an empty slot; for example the identifiers "ABC", "1", "2" give the key "abc;1;2;".
     */
    private BeaconState getBeaconState(org.altbeacon.beacon.Beacon altBeacon) {
        BeaconState bs = new BeaconState();
        StringBuffer key = new StringBuffer();
        for(org.altbeacon.beacon.Identifier identifier : altBeacon.getIdentifiers()) {
            if(identifier != null) key.append(identifier.toString().toLowerCase());
            key.append(";");
        }
        bs.setKey(key.toString());
        Double distance = altBeacon.getDistance();
        bs.setAccuracy(altBeacon.getDistance());
        bs.setProximity(getProximityByDistance(distance));
        bs.setRssi(altBeacon.getRssi());
        return bs;
    }


    /**
     * Any negative distance counts as Unknown, and each limit is inclusive; with an immediate
     * threshold of 1 and a near threshold of 5, a distance of 1.0 gives Immediate, 3.2 gives Near,
     * 5.1 gives Far and -1 gives Unknown.
     */
    private MOCAProximity getProximityByDistance(double meters)
    {
        return meters < 0 ? MOCAProximity.Unknown
                :  meters <= _immediateThreshold ? MOCAProximity.Immediate
                :  meters <= _nearThreshold ? MOCAProximity.Near
                :MOCAProximity.Far;
    }

    /**
     * Converts the whole ranged set to states on each callback; the campaign hook runs only when
     * the BeaconRegion reports from didRangeBeacons that it handled the update.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> beaconsInRegion, Region altBeaconRegion) {
        BeaconRegion region = getMocaRegion(altBeaconRegion);
        if(region != null) {
            BeaconState[] states = getBeaconStates(beaconsInRegion);
            if (region.didRangeBeacons(states)) {
                didHandleEvent();
            }
        }
    }

    @Override
    public Context getApplicationContext() {
        return _context;
    }

    /**
     * Runs campaigns only after MOCA is initialized and a listener is set; otherwise the event is
     * dropped.
     */
    void didHandleEvent() {
        if(MOCA.initialized() && _listener != null) {
            _listener.onRunCampaign();
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        completeStartDriver();
    }

    /**
     * BeaconConsumer hook used by the library for its own service connection; both binding hooks
     * go through the application context.
     */
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        if(serviceConnection != null) {
            MLog.v("ALTDriver. unbindService. ServiceConnection " + serviceConnection.toString());
            _context.getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int mode) {
        if (MLog.isVerboseEnabled()) {
            MLog.v("ALTDriver. bindService. ServiceConnection " + serviceConnection.toString());
        }
        return _context.getApplicationContext().bindService(intent, serviceConnection, mode);
    }

    /**
     * Binding is asynchronous, so this only requests the connection and applies the scan periods;
     * _isRunning stays false until completeStartDriver runs.
     */
    void startDriver() throws  RemoteException {
        synchronized (this) {
            if (_started && !_isRunning) {
                _beaconManager.bind(this);
                _beaconManager.setForegroundScanPeriod(_foregroundScanDuration);
                _beaconManager.setForegroundBetweenScanPeriod(_foregroundTimeBetweenScans);
                _beaconManager.setBackgroundBetweenScanPeriod(_backgroundTimeBetweenScans);
                _beaconManager.setBackgroundScanPeriod(_backgroundScanDuration);
            }
        }
    }

    /**
     * The old regions are dropped only after the new maps are built, so a region whose id is still
     * present keeps being monitored, and any other region the manager still monitors is stopped.
     * _isRunning is set last, after monitoring has started without an exception.
     */
    void completeStartDriver() {
        synchronized (this) {
            if (_started && !_isRunning) {
                if (_isRestart) {
                    MLog.d("Restart proximity driver");
                    _isRestart = false;
                }
                else {
                    MLog.d("Start proximity driver");
                }
                setupBeaconRegions();
                removeMonitoredRegionsExcept(_regionsMap);
                try {
                    startMonitoringBeaconRegions();
                } catch (RemoteException e) {
                    MLog.wtf("Start monitoring beacon regions failed", e);
                    throw new RuntimeException("Start monitoring beacon regions failed", e);
                }
                _isRunning = true;
            } else if (!_started) {
                // Stopped before the service connected: the binding is released now.
                _beaconManager.unbind(this);
            }
        }
    }

    /**
     * Does nothing unless the driver is running, so a stop requested before the service connects
     * is handled in completeStartDriver instead. The order matters: the regions are stopped while
     * their maps still exist, then the maps are cleared and the manager is unbound.
     */
    void stopDriver() throws RemoteException {
        synchronized (this) {
            if (_started && _isRunning) {
                if (!_isRestart) {
                    MLog.i("Stop proximity driver");
                }
                stopMonitoringAndRangingBeaconRegions();
                deleteRegions();
                _beaconManager.unbind(this);
                _isRunning = false;
                _proximityData = null;

                // force shutdown
                forceShutdownService();
            }
        }
    }

    /**
     * Unbinds again and stops the BeaconService directly; any exception is only logged, so
     * stopping never fails at this step.
     */
    void forceShutdownService() {
        try {
            MLog.i("Stopping beacon service");
            _beaconManager.unbind(this);
            _context.stopService(new Intent(_context, BeaconService.class));
        }
        catch(Exception e) {
            // no impact ignored
            MLog.w("Shutdown beacon service failed", e);
        }
    }

    /*
        Creates AltBeaconRegions and SystemRegions. The AltBeaconRegion unique id is used as the
        key of the system region so we can forward events to the system region.
     */
    private void setupBeaconRegions()
    {
        // New maps are created on every start, so BeaconRegion objects from an earlier session are
        // never reused.
        _beaconRegions = new HashMap<String, BeaconRegion>();
        _regionsMap = new HashMap<String, Region>();
        
        if(_proximityData != null && _proximityData.getBeacons() != null)
        {
            // set up ALT beacon regions for each beacon
            final List<com.dortaro.moca.proximity.Beacon> beacons = _proximityData.getBeacons();
            for(com.dortaro.moca.proximity.Beacon beacon : beacons) {

                // Beacons that share an id map to one entry, and the later beacon in the list
                // replaces the earlier one in both maps.
                Region altBeaconRegion = createRegionForBeacon(beacon);
                // we just need to dispatch state from altBeaconRegion to beaconRegion
                _regionsMap.put(altBeaconRegion.getUniqueId(), altBeaconRegion);

                // here we store a mapping of ALT beacon regions to System app-profile regions
                BeaconRegion beaconRegion = new BeaconRegion( altBeaconRegion.getUniqueId(), beacon);
                _beaconRegions.put(altBeaconRegion.getUniqueId(), beaconRegion);
            }
        }
    }

    /**
     * Each stop call has its own try, so a failure to stop ranging still lets monitoring be
     * stopped for the same region.
     */
    void removeMonitoredRegionsExcept(Map<String, Region> known_regions)
    {
        Collection<Region> currentlyMonitoredRegions = _beaconManager.getMonitoredRegions();
        if(currentlyMonitoredRegions != null) {
            // iterate currently monitored regions and remove regions not in given set
            for (Region monitoredRegion : currentlyMonitoredRegions) {
                // remove if not in region set
                if (!known_regions.containsKey(monitoredRegion.getUniqueId())) {
                    try {
                        _beaconManager.stopRangingBeaconsInRegion(monitoredRegion);
                    } catch (Exception e) {
                        // no impact, ignored.
                    }

                    try {
                        _beaconManager.stopMonitoringBeaconsInRegion(monitoredRegion);
                    } catch (Exception e) {
                        // no impact, ignored.
                    }
                    MLog.d("REMOVED MONITORED REGION: " + monitoredRegion.getUniqueId());
                }
            }
        }
    }

    /**
     * Each region is both monitored and ranged, and its BeaconRegion is told ranging began right
     * after the two library calls.
     */
    void startMonitoringBeaconRegions() throws RemoteException {
        if(_regionsMap != null) {
            for (Region region : _regionsMap.values()) {
                MLog.d("Start monitoring beacon-region " + region.getUniqueId());
                _beaconManager.startMonitoringBeaconsInRegion(region);
                _beaconManager.startRangingBeaconsInRegion(region);
                BeaconRegion br = getMocaRegion(region);
                if(br != null) br.didStartRanging();
            }
        }
    }

    /**
     * Precondition: both maps exist, which holds because setupBeaconRegions runs before _isRunning
     * is set and stopDriver calls this only while running.
     */
    void deleteRegions() {
        _regionsMap.clear();
        _beaconRegions.clear();
    }

    /**
     * After the library calls, each BeaconRegion is told ranging stopped, and the bootstrap, if
     * any, is disabled before both maps are cleared.
     */
    void stopMonitoringAndRangingBeaconRegions() throws RemoteException {
        if(_regionsMap != null) {
            for (Region region : _regionsMap.values()) {
                MLog.v("Stop monitoring beacon-region " + region.getUniqueId());
                _beaconManager.stopRangingBeaconsInRegion(region);
                _beaconManager.stopMonitoringBeaconsInRegion(region);
                BeaconRegion br = getMocaRegion(region);
                if(br != null) br.didStopRanging();
            }
            if (_regionBootstrap != null) {
                _regionBootstrap.disable();
                _regionBootstrap = null;
            }
            _regionsMap.clear();
            _beaconRegions.clear();
        }
    }

    /**
     * Major and minor may come from MOCA as negative values of a signed 16-bit type, and adding
     * 65536 maps them onto the unsigned range the library expects; for example -1 becomes 65535
     * and -32768 becomes 32768, while non-negative values are kept.
     */
    private static Region createRegionForBeacon(com.dortaro.moca.proximity.Beacon beacon) {

        int altMajor = beacon.getMajor(), altMinor = beacon.getMinor();
        // align alt beacon lib with values from MOCA by converting from internal
        // integer to aligned unsigned integer
        if(altMajor < 0) altMajor += 65536;
        if(altMinor < 0) altMinor += 65536;

        // The beacon id becomes the Region unique id, which is the key that every later lookup
        // between the two maps depends on.
        return new Region(beacon.getId(),
                org.altbeacon.beacon.Identifier.parse(beacon.getProximityUUID().toString()),
                Identifier.fromInt(altMajor), Identifier.fromInt(altMinor));
    }

}

/*
 * Turns the configured Wi-Fi beacons into regions watched by a WifiScanner, and reports each
 * scanner hit to the proximity event listener as a beacon proximity change followed by a campaign
 * run. Each new ProximityData passed to update rebuilds wifiBeaconRegionMap and the set of places
 * that hold Wi-Fi beacons, then replaces the scanner's regions. Geofence callbacks from
 * MOCAProximityService start the scanner on entering such a place while the driver is started, and
 * stop it once the last one is left. initialize must run before update, start or stop, because
 * those calls use the scanner it creates.
 */
package com.dortaro.moca.drivers.wifi;

import android.support.annotation.NonNull;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityDriver;
import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.utils.MLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class WifiDriver implements WifiScanner.EventsListener, ProximityDriver,
        MOCAProximityService.EventListener {

    /**
     * Providers are lowercased before they are compared with either name, so a value such as
     * "WiFi_Beacon" also matches.
     */
    public static final String WIFI_BEACON_PROVIDER = "wifi_beacon";

    // Alternative provider name
    public static final String WIFI_BEACON_PROVIDER_ALT = "wifibeacon";

    /**
     * This is null until start or stop runs, so isRunning is false before that, and update will
     * not start the scanner.
     */
    private State driverState;

    private MOCA.LibContext libContext;
    private WifiScanner wifiScanner;
    private WifiScanner.Mode scanMode;

    private ProximityEventListener eventsListener;
    private ProximityData proximityData;

    /**
     * Both collections are sets, so a place reached through several beacons is stored once. Their
     * copy-on-write iterators see a snapshot of the contents.
     */
    private Collection<MOCAPlace> wifiEnabledPlaces = new CopyOnWriteArraySet<>();
    private Collection<MOCAPlace> wifiPlacesCurrentlyInside = new CopyOnWriteArraySet<>();
    /**
     * Keyed by beacon id, whereas the scanner keys its own regions by BSSID.
     */
    private Map<String, WifiBeaconRegion> wifiBeaconRegionMap = new HashMap<>();

    @Override
    public void initialize(MOCA.LibContext libContext, String config) {
        this.libContext = libContext;

        // Wifi Scanner
        wifiScanner = new WifiScanner(this.libContext, this);
        // When the config is missing, the scan mode is null and the driver is stopped; wifiScanner
        // is assigned first, so that stop call has a scanner to stop.
        scanMode = getWifiScanningMode();

        if(scanMode == null) {
            MLog.e("Cannot initialize WiFi Driver, scan mode not available");
        }
    }

    @Override
    public void start() {
        if (this.libContext == null) {
            MLog.e("WifiDriver: Initialize the driver before starting it");
        }
        driverState = State.Started;

        // Listen to MOCAProximityService geofence events
        listenMocaGeofenceEvents();

        MLog.d("MOCA Wifi Scanner Started");
    }

    @Override
    public void stop() {
        driverState = State.Stopped;
        this.wifiScanner.stop();
    }

    private void listenMocaGeofenceEvents() {
        MOCAProximityService proxService = MOCA.getProximityService();
        if (proxService != null) {
            proxService.setEventListener(this);
        }
    }

    @Override
    public boolean isRunning() {
        return (driverState == State.Started);
    }

    private WifiScanner.Mode getWifiScanningMode() {
        WifiScanner.Mode wifiScanningMode;
        MOCAConfig mocaConfig = this.libContext.getConfig();
        if (mocaConfig != null) {
            wifiScanningMode = mocaConfig.getWifiScanningMode();
        } else {
            MLog.e("Unable to retrieve configuration for Wifi Scanner. Stopping module...");
            stop();
            wifiScanningMode = null;
        }
        return wifiScanningMode;
    }

    // --------------------
    // Updates Notification
    // --------------------
    @Override
    public void update(@NonNull ProximityData data) {
        // Data equal to what is already held is ignored, so no regions are rebuilt. On the first
        // call proximityData is still null, so any data goes through.
        if (!data.equals(this.proximityData)) {
            State oldState = this.driverState;
            this.proximityData = data;
            extractWifiRegions(data);
            startMonitoringWifiRegions();
            // A data set with no Wi-Fi beacons stops scanning. Otherwise the scanner is restarted
            // only if the driver was already started, even when the device is not inside a Wi-Fi
            // place.
            if (wifiBeaconRegionMap.isEmpty()) {
                wifiScanner.stop();
            } else if (oldState == State.Started) {
                wifiScanner.start(scanMode);
            }
        }
    }

    private void startMonitoringWifiRegions() {
        // Remove current regions
        Set<WifiRegion> monitoredRegions = wifiScanner.getMonitoredRegions();
        // getMonitoredRegions returns a new set, so removing regions while looping over it does
        // not touch the set being iterated.
        for (WifiRegion region : monitoredRegions) {
            wifiScanner.removeRegionForMonitoring(region);
        }
        // Add all the updated regions
        for (WifiBeaconRegion wifiBeaconRegion : wifiBeaconRegionMap.values()) {
            // The scanner keys regions by BSSID, so two beacons that share a code leave only the
            // region added last.
            wifiScanner.addRegionForMonitoring(wifiBeaconRegion.getWifiRegion());
        }
    }

    private void extractWifiRegions(ProximityData proximityData) {
        // Rebuilds wifiBeaconRegionMap and wifiEnabledPlaces from this data alone, so beacons and
        // places of earlier data are dropped. A null beacon list leaves both empty.
        wifiBeaconRegionMap.clear();
        wifiEnabledPlaces.clear();
        List<Beacon> beacons = proximityData.getBeacons();
        if (beacons != null) {
            for (Beacon beacon : beacons) {
                addIfWifiBeacon(beacon);
            }
        }
    }

    private void addIfWifiBeacon(Beacon beacon) {
        String beaconProvider = beacon.getProvider();
        if (beaconProvider != null) {
            // A null provider stays null and matches neither of the two names, so that beacon is
            // skipped.
            beaconProvider = beaconProvider.toLowerCase();
        }

        if (WIFI_BEACON_PROVIDER.equals(beaconProvider) || WIFI_BEACON_PROVIDER_ALT.equals(beaconProvider)) {
            MLog.d("Start monitoring Wi-Fi beacon-region " + beacon.getId());
            WifiBeaconRegion wifiBeaconregion = new WifiBeaconRegion(beacon);
            // A later beacon with the same id replaces the earlier entry.
            wifiBeaconRegionMap.put(wifiBeaconregion.getId(), wifiBeaconregion);
            trackPlaceFromWifiBeacon(beacon);
        }
    }

    private void trackPlaceFromWifiBeacon(Beacon beacon) {
        MOCAPlace place = beacon.getPlace();
        if (place == null) {
            MLog.e("****** Wi-Fi Driver ******\n" +
                    "You need to associate a Place to the Wi-Fi beacon \"" + beacon.getName() + "\",\n" +
                    "otherwise it won't be detected.\n" +
                    "Fix it by going here: https://console.beacon-platform.example/#places"
            );
        } else {
            wifiEnabledPlaces.add(place);
        }
    }

    // ----------------
    // Proximity Driver
    // ----------------
    @Override
    public ProximityEventListener getEventsListener() {
        return this.eventsListener;
    }

    @Override
    public void setEventsListener(ProximityEventListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    // ------------------------
    // WifiScanner Notification
    // ------------------------
    @Override
    public void onEnterWifiRegion(WifiRegion wifiRegion) {
        String wRegionId = wifiRegion.getId();
        // Hits for ids that are no longer in the map are ignored. The region id is the beacon id,
        // set in WifiBeaconRegion.
        if (wifiBeaconRegionMap.containsKey(wRegionId)) {
            WifiBeaconRegion wifiBeaconRegion = wifiBeaconRegionMap.get(wRegionId);
            // For example, with a threshold of -80, an RSSI of -70 passes and -90 is dropped;
            // beacons without a valid threshold use -100.
            if (wifiRegion.getRSSI() >= wifiRegion.getDetectionThreshold()) {
                Beacon beacon = wifiBeaconRegion.getBeacon();

                // Received beacon data to send to the notify listener
                BeaconState newState = getBeaconStateForWifi(wifiRegion);
                // The state is updated before the event so that the previous and current proximity
                // passed to the listener come from this update.
                beacon.updateState(newState);

                // For Wi-Fi we manually trigger a Proximity change event
                eventsListener.didBeaconProximityChange(beacon, beacon.getPreviousProximity(), beacon.getProximity());

                // Each qualifying region triggers its own campaign run, so one scan that matches
                // three regions runs campaigns three times.
                eventsListener.onRunCampaign();
            }
        }
    }

    /**
     * Every Wi-Fi hit reports Far with accuracy 1.0; only the RSSI differs between hits.
     */
    private BeaconState getBeaconStateForWifi(WifiRegion wifiRegion) {
        BeaconState state = new BeaconState();
        state.setRssi(wifiRegion.getRSSI());
        // The Wifi SSID doesn't provide accuracy nor has a proximity zones description
        state.setAccuracy(1.0);
        state.setProximity(MOCAProximity.Far);

        return state;
    }

    @Override
    public void onError(WifiScanner.Error error, String errorMessage) {
        MLog.e(errorMessage);
    }

    @Override
    public void onWarning(WifiScanner.Warning warning, String warningMessage) {
        MLog.w(warningMessage);
    }


    // --------------------------------
    // MOCAProximity Service Geofencing
    // --------------------------------

    @Override
    public void didEnterPlace(MOCAPlace place) {
        // If wifi enabled region and driverState is started, start Wifi scanning
        if (this.driverState == State.Started && wifiEnabledPlaces.contains(place)) {
            // Entries while the driver is not started, or into places without Wi-Fi beacons, are
            // not recorded, so later exits from them do not count here.
            wifiPlacesCurrentlyInside.add(place);
            wifiScanner.start(scanMode);
            MLog.d("Enter wifi-beacon-enabled place. Starting Wifi Scanner...");
        }
    }

    @Override
    public void didExitPlace(MOCAPlace place) {
        // Even an exit from an untracked place reaches the empty check. For example, inside A and
        // B, leaving A keeps scanning, and leaving B stops it.
        if (wifiPlacesCurrentlyInside.contains(place)) {
            wifiPlacesCurrentlyInside.remove(place);
        }

        // If no more wifi enabled places, stop scanner. Scanning reports only entries, so the
        // Wi-Fi beacons are put out of range here; their zones can then be entered again.
        if (wifiPlacesCurrentlyInside.isEmpty()) {
            wifiScanner.stop();
            libContext.getProximityManager().setExitWifiBeacons();
        }
    }

    /**
     * The remaining service callbacks need no action from this driver.
     */
    @Override
    public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
    }

    @Override
    public void didExitRange(MOCABeacon beacon) {
    }

    @Override
    public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity prevProximity, MOCAProximity curProximity) {
    }

    @Override
    public void didEnterZone(MOCAZone zone) {
    }

    @Override
    public void didExitZone(MOCAZone zone) {
    }

    @Override
    public void didEnterLabel(MOCALabel label, MOCARegion region) {
    }

    @Override
    public void didExitLabel(MOCALabel label, MOCARegion region) {

    }

    @Override
    public boolean handleCustomTrigger(String triggerName) {
        // No custom trigger is handled here, so every name gets false.
        return false;
    }

    @Override
    public void didLoadedBeaconsData(List<MOCABeacon> beacons) {
    }

    // --------
    // Inner Classes
    // -------
    private enum State {
        Started, Stopped, Error
    }

    /**
     * Pairs a beacon with the scanner region built from it: the id comes from the beacon id, the
     * BSSID from its code, the SSID from its name, and the venue from its place name, which is
     * left empty when there is no place.
     */
    private class WifiBeaconRegion {
        private Beacon beacon;
        private String id;
        private WifiRegion wifiRegion;

        WifiBeaconRegion(@NonNull Beacon beacon) {
            this.beacon = beacon;
            this.id = beacon.getId();
            String placeName = "";
            if (beacon.getPlace() != null) {
                placeName = beacon.getPlace().getName();
            }
            int threshold = getThresholdForBeacon(beacon);
            this.wifiRegion = new WifiRegion.Builder(beacon.getId())
                .setBSSID(beacon.getCode())
                .setSSID(beacon.getName())
                .setVenueName(placeName)
                .setMinDetectionThreshold(threshold)
                .build();
        }

        private int getThresholdForBeacon(Beacon beacon) {
            int threshold = -100; // default
            try {
                // The threshold is read from the beacon description, so "-75" gives -75. A
                // non-numeric description, or a null one, which Integer.parseInt also rejects with
                // NumberFormatException, keeps the default of -100.
                threshold = Integer.parseInt(beacon.getDescription());
            } catch (NumberFormatException e) {
                MLog.e("Wifi Beacon \"" + beacon.getName() + "\" Detection Threshold is invalid using defaults");
            }
            return threshold;
        }

        public String getId() {
            return id;
        }

        @NonNull
        WifiRegion getWifiRegion() {
            return this.wifiRegion;
        }

        @NonNull
        public Beacon getBeacon() {
            return this.beacon;
        }
    }
}

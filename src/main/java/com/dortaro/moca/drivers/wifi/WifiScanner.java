package com.dortaro.moca.drivers.wifi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.utils.MLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WiFi Scanner, it wraps the Android WifiManager API handling the process of detecting nearby
 * Wi-Fi networks and triggering an event when it enters a configured region.
 */
public class WifiScanner extends WakefulBroadcastReceiver {

    /**
     * These delays are used only in active mode, after each scan-results broadcast.
     */
    private static final long FOREGROUND_SCAN_FREQ_MS = 60 * 1000; // 1 minute between scans
    private static final long BACKGROUND_SCAN_FREQ_MS = 30 * 1000; // 30 seconds between scans

    private final MOCA.LibContext libContext;
    private final Application application;
    private final WifiManager wifiManager;
    /**
     * The scanner does not keep its listener alive. The owner must hold a strong reference, or
     * get() returns null when a callback fires.
     */
    private final WeakReference<EventsListener> statusListener;
    private Mode mode = Mode.PASSIVE_SCANNING;
    /**
     * Keyed by BSSID, not region id, so two regions with the same BSSID keep only the last one
     * added.
     */
    private Map<String, WifiRegion> monitoredRegions = new HashMap<>();
    private boolean started = false;
    private Handler handler;
    private Runnable runnable;
    private WifiManager.WifiLock wifiLock;


    /**
     * Indicates a warning that did not prevent lib from working.
     */
    enum Warning {
        WIFI_RADIO_TURNED_OFF
    }

    /**
     * Indicates a failure of the lib.
     */
    enum Error {
        WIFI_SCANNING_CANNOT_START
    }

    /**
     * Interface to dispatch event once Wi-Fi detection actions occur, such as: a Wi-Fi signal
     * of a monitored region is in range or an error occurs.
     */
    interface EventsListener {
        void onEnterWifiRegion(WifiRegion wifiRegion);

        void onError(Error error, String errorMessage);

        void onWarning(Warning warning, String warningMessage);
    }

    /**
     * Options for the scanning mode.
     * 1. ACTIVE_SCANNING: the device will keep scanning in a periodic manner.
     * 2. PASSIVE_SCANNING: the device will do a "passive" listening, if another app does an active
     *    scan, this app will also be notified.
     */
    public enum Mode {
        ACTIVE_SCANNING,
        PASSIVE_SCANNING
    }

    public WifiScanner(@NonNull MOCA.LibContext libContext,
                       @NonNull EventsListener listener) {
        this.libContext = libContext;
        application = libContext.getApplication();
        statusListener = new WeakReference<>(listener);
        wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        // A no-argument Handler binds to the calling thread's Looper. The constructor must run on
        // a thread with a Looper, and delayed scans run on that thread.
        handler = new Handler();
    }

    /**
     * Start the Wi-Fi scanner and set its scanning mode.
     * It also acquires a WifiLock to keep the Wi-Fi radio available for scanning.
     *
     * @param mode Scanning mode, active or passive.
     */
    public void start(Mode mode) {
        // A second start while running keeps the first mode.
        if (started) {
            MLog.w("WiFi Scanner already started.");
        } else if (!canStartWifiScanning()) {
            statusListener.get().onWarning(Warning.WIFI_RADIO_TURNED_OFF,
                    "WiFi Radio is turned off. Scan always option is turned off");
        } else {
            // onReceive drops broadcasts unless started is true, so it is set before the receiver
            // is registered and any scan is issued.
            started = true;
            this.mode = mode;
            registerIntentFilters();
            acquireWifiLock();
            MLog.d("Wifi Scanner started.");
            // Passive mode issues no scan of its own; it only receives results of scans triggered
            // elsewhere.
            if (mode == Mode.ACTIVE_SCANNING) {
                startWifiScanning();
            }
        }
    }

    /**
     * Stop the Wi-Fi scanner, in the case of active scanning it will remove any scheduled task.
     * It also release the Wi-Fi lock.
     */
    public void stop() {
        // Removing the pending runnable ends the active loop. Unregistering drops the results of a
        // scan already in flight, and lets the next start register the receiver once again.
        if (runnable != null) {
            // Cancels actively scheduled scan tasks
            handler.removeCallbacks(runnable);
        }
        // Release stand by locks
        releaseWifiLock();
        if (started) {
            application.unregisterReceiver(this);
        }
        started = false;
    }

    /**
     * Create and acquire Wi-Fi Lock to ensure that the scanning continues even if device goes to
     * stand by.
     * Do not forget to unlock the Wi-Fi Radio as soon as is not needed.
     */
    private void acquireWifiLock() {
        String LOCK_TAG = "mocaWifiLock";
        // Create a scan-only Wifi Lock to keep the radio available for scanning
        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, LOCK_TAG);
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Check if the lib can start the scanning process, this method checks if the Wi-Fi radio is
     * available (i.e. it is turned on) or if the "Scanning Always" option is enabled, in that case,
     * the app will be able to scan even if the Wi-Fi radio is off.
     * @return true if the lib can start the scanning, false if not
     */
    private boolean canStartWifiScanning() {
        // Check if Wi-Fi radio is turned on OR if we can scan Wi-Fi with the radio turned off
        return wifiManager.isWifiEnabled() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                        wifiManager.isScanAlwaysAvailable());
    }

    /**
     * Start the Wi-Fi active scanning, the process basically calls WifiManager#startScan, upon
     * scanning complete the app receives a SCAN_RESULTS_AVAILABLE_ACTION action if it was registered
     * as receiver.
     */
    private void startWifiScanning() {
        // startScan returns false when the system refuses the request. The loop then stops,
        // because no result broadcast arrives to schedule the next scan.
        boolean scanStarted = wifiManager.startScan();
        if (!scanStarted) {
            statusListener.get().onError(Error.WIFI_SCANNING_CANNOT_START,
                    "Unable to start scanning (wifiManager.startScan() failed)");
        } else {
            MLog.v("Wifi Scan launched.");
        }
    }

    /**
     * Register intent filters to receive specific android broadcasts.
     */
    private void registerIntentFilters() {
        registerWifiScanningReceiver();
    }

    /**
     * Register intent filter for scanning results.
     */
    private void registerWifiScanningReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered on the Application context, so it outlives any activity.
        application.registerReceiver(this, intentFilter);
        MLog.v("Wifi Scanning Intent Action registered.");
    }

    /**
     * Add a WifiRegion to monitor, the region will be monitored until is removed.
     * @param wifiRegion The region to start monitoring.
     */
    public void addRegionForMonitoring(WifiRegion wifiRegion) {
        MLog.d("Start monitoring for wifi-beacon " + wifiRegion.getId());
        // Must use the same key as removeRegionForMonitoring, the BSSID.
        monitoredRegions.put(wifiRegion.getBssid(), wifiRegion);
    }

    /**
     * Remove a WifiRegion for the list, it will no loger trigger future onEnter events for that
     * wifi-beacon.
     * @param wifiRegion The region to stop monitoring.
     */
    public void removeRegionForMonitoring(WifiRegion wifiRegion) {
        MLog.d("Stop monitoring for Wifi-Beacon " + wifiRegion.getId());
        monitoredRegions.remove(wifiRegion.getBssid());
    }

    /**
     * Get all the currently registered Wi-Fi regions.
     * @return Set of the current registered regions.
     */
    public Set<WifiRegion> getMonitoredRegions() {
        // Returns a copy, so callers can remove regions while iterating it.
        return new HashSet<>(monitoredRegions.values());
    }

    /**
     * Called when the specified intent has been received. This listeners all registered intent
     * filters.
     * @param context   The Context in which the receiver is running.
     * @param intent    The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Results that arrive while stopped are dropped, and no next scan is scheduled.
        if (started) {
            String action = intent.getAction();
            MLog.v("Wifi Scanner received action: " + action);
            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    processScanResults(wifiManager.getScanResults());
                    // Every result broadcast, including ones from scans started by other apps,
                    // cancels the pending scan and restarts the delay.
                    scheduleNextScan();
                    break;
                default:
                    MLog.e("Undeclared intent action received in WiFiScanner class: " + action);
            }
        }
    }

    /**
     * This method is called after a scan finish, it will schedule the next scan after a delay
     * defined by the app state: background or foreground.
     */
    private void scheduleNextScan() {
        // Passive mode never schedules a scan.
        if (mode != Mode.PASSIVE_SCANNING) {
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
            ApplicationState appState = libContext.getApplicationState();
            //leave some time global time between scans to save battery
            long delay = (appState == ApplicationState.Background) ?
                    BACKGROUND_SCAN_FREQ_MS : FOREGROUND_SCAN_FREQ_MS;
            runnable = new Runnable() {
                public void run() {
                    startWifiScanning();
                }
            };
            handler.postDelayed(runnable, delay);
        }
    }

    /**
     * Process the changes in the list of Wi-Fi Scan results.
     * @param scanResults   List if currentScan Results
     */
    public void processScanResults(@Nullable List<ScanResult> scanResults) {
        if (scanResults == null) {
            MLog.e("Empty Scan results");
        } else {
            notifyRegionEnters(scanResults);
        }
    }

    /**
     * Check the current scan results and for each result check if it matches a registered region.
     * If it matches this means that we just entered the region.
     * @param scanResults   Current scan result list
     */
    public void notifyRegionEnters(@NonNull List<ScanResult> scanResults) {
        for (ScanResult scanResult : scanResults) {
            MLog.v("WiFi Network in range. SSID: " + scanResult.SSID + " BSSID: " + scanResult.BSSID + "RSSI: " + scanResult.level);
            // The BSSID must match the stored key exactly, as a case-sensitive string.
            if (monitoredRegions.containsKey(scanResult.BSSID)) {
                WifiRegion regionInRange = monitoredRegions.get(scanResult.BSSID);
                regionInRange.setRSSI(scanResult.level);
                // Fires on every scan that contains the BSSID, not only the first sighting. The
                // RSSI set just above is what the listener checks against the threshold.
                statusListener.get().onEnterWifiRegion(regionInRange);
            }
        }
    }
}

/*
 * Drives the Wi-Fi scanner end to end. start() loads the cloud data with the Wi-Fi beacon's
 * threshold replaced, starts MOCA and forces the place Outside. Each test then moves the place
 * with updateState and feeds scan results through Robolectric's WifiManager shadow and the
 * scan-results broadcast. The assertions read the beacon's proximity, the actions in _fired, the
 * Wi-Fi lock count and the registered receivers. tearDown stops the cloud stub that start()
 * created, so every test calls start() first.
 */
package com.dortaro.moca.drivers.wifi;

import static com.dortaro.moca.CloudTestSupport.fetch;
import static com.dortaro.moca.CloudTestSupport.idle;
import static com.dortaro.moca.location.GeoTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.location.GeoTest;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.helpers.Resolver;

import cloudstub.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wi-Fi beacons through the app's MOCA: place events start and stop the real scanner, and
 * Robolectric's WifiManager is the radio. The data's Wi-Fi beacon b-gate-wifi (zone z-gate of
 * p-terminal) has threshold "-75".
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDriverTest {

    /**
     * Address of the data's Wi-Fi beacon; results for any other BSSID must leave the beacon alone,
     * as weakerResultOrUnknownBssidDoesNothing checks.
     */
    private static final String BSSID = "a4:2b:b0:c1:d2:e3";

    /**
     * Each action-listener call as "method id", filled by GeoTest.recorder; tests compare it by
     * index or by its toString.
     */
    private final List<String> _fired = new ArrayList<>();
    private CloudServer _server;
    private Place _place;
    private Beacon _beacon;
    private File _file;

    /** MOCA with the data whose Wi-Fi beacon has the given description (its threshold). */
    private void start(String description) throws Exception {
        // A fresh temp file per test holds the edited data, so the checked-in stub is never
        // written.
        _file = File.createTempFile("proximity", ".json");
        // The data quotes the threshold as "-75", so start("-75") serves it unchanged while
        // start("near") swaps in a non-numeric one.
        serve("\"-75\"", "\"" + description + "\"");
        // startMoca serves this file and waits until places are loaded, so the resolver lookups
        // below find them.
        _server = GeoTest.startMoca(_file);
        // Installed after startup, so only actions caused by the test itself are recorded.
        MOCA.getLibContext().getProximityManager()
                .setActionListener(GeoTest.recorder(MOCAProximityService.ActionListener.class, _fired));
        Resolver resolver = MOCA.getLibContext().getProximityManager().getProximityData().getResolver();
        _place = (Place) resolver.getPlaceById("p-terminal");
        _beacon = (Beacon) resolver.getBeaconById("b-gate-wifi");
        // Outside first, so that scanning is up to the place events.
        _place.updateState(MOCARegionState.Outside);
    }

    /** The cloud serves the data with one text replaced. */
    private void serve(String from, String to) throws Exception {
        // Read relative to the working directory; every test starts from this checked-in stub.
        String json = new String(Files.readAllBytes(new File("stubs/cloud/proximity.json").toPath()),
                StandardCharsets.UTF_8);
        // String.replace swaps every occurrence of from, so it must be specific enough. The result
        // overwrites _file, which the next fetch serves.
        Files.write(_file.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** What the radio would report now. */
    private static void radio(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        // Replaces whatever the shadow held, so this single network is all that getScanResults
        // reports.
        shadowOf(wifi()).setScanResults(Collections.singletonList(result));
    }

    /** The broadcast after a scan made by anyone. */
    private static void scanned(String bssid, int level) {
        radio(bssid, level);
        // Sent as the platform would after any scan, even one the driver did not request; idle()
        // lets the receiver's work finish before the caller asserts.
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    @Test
    public void enteringPlaceScansAndStrongResultMakesBeaconFar() throws Exception {
        start("-75");
        _place.updateState(MOCARegionState.Inside);
        // -60 dBm is stronger than the -75 threshold.
        scanned(BSSID, -60);

        // A result above threshold puts the beacon in range at Far.
        assertEquals(MOCAProximity.Far, _beacon.getProximity());
        // The zone's first experience; the action handler lets one action through per 5 s.
        assertEquals("playNotificationSound e-chime", _fired.get(0));
    }

    @Test
    public void weakerResultOrUnknownBssidDoesNothing() throws Exception {
        start("-75");
        _place.updateState(MOCARegionState.Inside);
        // -80 is weaker than -75, so it falls below threshold.
        scanned(BSSID, -80);
        // Strong, but not the beacon's BSSID.
        scanned("00:11:22:33:44:55", -40);

        assertEquals(MOCAProximity.Unknown, _beacon.getProximity());
        assertEquals("[]", _fired.toString());
    }

    @Test
    public void leavingPlaceStopsScannerAndPutsBeaconAndItsZoneOut() throws Exception {
        start("-75");
        _place.updateState(MOCARegionState.Inside);
        scanned(BSSID, -60);
        // The same strong result after leaving must not bring the beacon back, because the scanner
        // and its receiver are gone.
        _place.updateState(MOCARegionState.Outside);
        scanned(BSSID, -60);

        assertEquals(MOCAProximity.Unknown, _beacon.getProximity());
        assertEquals(MOCARegionState.Outside, _beacon.getZone().getCurrentState());
        // Stopping releases every Wi-Fi lock the scanner held.
        assertEquals(0, shadowOf(wifi()).getActiveLockCount());
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    @Test
    public void newDataWithoutTheWifiBeaconDropsItsRegion() throws Exception {
        start("-75");
        // Relabels the Wi-Fi beacon's type as iBeacon, so the new data has no Wi-Fi beacon; the
        // trailing comma narrows the match to the type value.
        serve("\"wifi_beacon\",", "\"ibeacon\",");
        // Pulls the edited file from the cloud stub, replacing the data.
        fetch();
        // With the Wi-Fi region gone, this result reaches no beacon and no lock is held.
        scanned(BSSID, -60);

        assertEquals(MOCAProximity.Unknown, _beacon.getProximity());
        assertEquals(0, shadowOf(wifi()).getActiveLockCount());
    }

    @Test
    public void passiveModeIssuesNoScan() throws Exception {
        start("-75");
        // This configuration scans passively, which the test relies on.
        assertEquals(WifiScanner.Mode.PASSIVE_SCANNING, MOCA.getConfig().getWifiScanningMode());
        // A scan would deliver this result.
        radio(BSSID, -60);
        _place.updateState(MOCARegionState.Inside);
        // Runs the work queued by entering, giving the scanner every chance to issue a scan that
        // would pick up the prepared result.
        idle();

        // Unknown means the prepared result was never delivered.
        assertEquals(MOCAProximity.Unknown, _beacon.getProximity());
    }

    @Test
    public void thresholdFallsBackToMinus100OnNonNumericDescription() throws Exception {
        // A non-numeric description leaves the threshold at -100.
        start("near");
        _place.updateState(MOCARegionState.Inside);
        // -101 is below -100, so nothing happens.
        scanned(BSSID, -101);
        assertEquals(MOCAProximity.Unknown, _beacon.getProximity());

        // -90 clears -100 though it would miss -75, which proves the fallback is in use.
        scanned(BSSID, -90);
        assertEquals(MOCAProximity.Far, _beacon.getProximity());
    }
}

/*
 * Runs ranging and monitoring end to end. Setup starts MOCA on an edited copy of the stub, records
 * events in heard and actions in fired, then takes the driver and the monitor notifier from the
 * beacon library so tests can call them directly. range() builds one beacon for a region and feeds
 * it to the driver, with distance fixed by a static calculator, so proximity follows the meters
 * passed in. The tests check event order, how often zone and segment experiences fire, and the
 * sighting with its dwell time that is stored when a beacon leaves.
 */
package com.dortaro.moca.proximity;

import static com.dortaro.moca.CloudTestSupport.await;
import static com.dortaro.moca.CloudTestSupport.edit;
import static com.dortaro.moca.CloudTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.drivers.MocaDriver;
import com.dortaro.moca.proximity.helpers.Resolver;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cloudstub.CloudServer;

/**
 * The app's MOCA with proximity on and the fetched data; the beacon library's callbacks are fed to
 * the driver as the library would deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityFlowTest {

    /**
     * Every region and ranged beacon shares this UUID; major and minor tell the beacons apart.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    /**
     * Read by the distance calculator installed in setup; static because
     * Beacon.setDistanceCalculator sets it for the whole library.
     */
    private static double distance;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> heard = new ArrayList<>();
    private final List<String> fired = new ArrayList<>();
    private CloudServer server;
    private ProximityManager pm;
    private MocaDriver driver;
    private MonitorNotifier monitor;

    @Before
    public void startProximity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the cafe's experience repeats Immediately here: only the entry rule keeps it from firing again
        File data = tmp.newFile("proximity.json");
        // Copied into the temporary folder, so the edit below never touches the shared stub.
        Files.copy(new File("stubs/cloud/proximity.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        edit(data, "experiences", "e-coffee", "repeat", "Immediately");
        server = serve(data);
        pm = MOCA.getLibContext().getProximityManager();
        // The same listener is both set and added; the expected lists show each event once, so it
        // is not called twice.
        MOCAProximityService.EventListener listener = recorder(MOCAProximityService.EventListener.class, heard);
        pm.setEventListener(listener);
        pm.addEventListener(listener);
        pm.setActionListener(recorder(MOCAProximityService.ActionListener.class, fired));
        MOCA.setProximityEnabled(true);
        // Waits for the fetched beacons before the beacon library is touched.
        await(() -> !pm.getBeacons().isEmpty());
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        // The driver is the library's ranging notifier once proximity starts;
        // onBeaconServiceConnect is called by hand because no beacon service runs here.
        driver = (MocaDriver) beaconManager.getRangingNotifier();
        driver.onBeaconServiceConnect();
        monitor = beaconManager.getMonitoringNotifier();
        // Distance ignores tx power and RSSI and returns only what range() set.
        org.altbeacon.beacon.Beacon.setDistanceCalculator((txPower, rssi) -> distance);
        // Startup events are dropped, so each test sees only its own.
        heard.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void beaconEntersFiresItsZoneExperienceOnceAndLeavingEndsTheSighting() throws Exception {
        Region cafe = region("b-cafe", 2, 40000);
        // Monitoring enters the region before ranging reports the beacon.
        monitor.didEnterRegion(cafe);
        // 0.5 m gives Immediate, and the entry reaches p-mall, its label and z-cafe.
        range(cafe, 0.5);

        assertEquals(Arrays.asList("didEnterRange b-cafe Immediate", "didEnterPlace p-mall",
                "didEnterLabel Food & Drinks z-cafe", "didEnterZone z-cafe"), heard);
        Resolver resolver = pm.getProximityData().getResolver();
        assertEquals(MOCARegionState.Inside, resolver.getZoneById("z-cafe").getCurrentState());
        assertEquals(MOCARegionState.Inside, ((Place) resolver.getPlaceById("p-mall")).getCurrentState());
        // e-coffee fires once on entering.
        assertEquals(Collections.singletonList("performCustomAction e-coffee coffee-offer"), fired);

        heard.clear();
        // At 3 m the beacon moves to Near: a proximity-change event, but no second action.
        range(cafe, 3);
        assertEquals(Collections.singletonList("didBeaconProximityChange b-cafe Immediate Near"), heard);
        assertEquals(1, fired.size());

        heard.clear();
        // Advances the clock 12 s, which becomes the sighting's dwell.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(12));
        monitor.didExitRegion(cafe);
        assertEquals(Arrays.asList("didExitRange b-cafe", "didExitPlace p-mall",
                "didExitLabel Food & Drinks z-cafe", "didExitZone z-cafe"), heard);
        assertEquals(MOCARegionState.Outside, ((Place) resolver.getPlaceById("p-mall")).getCurrentState());
        JSONObject sighting = null;
        JSONArray events = StorageManager.getInstance().getEvents();
        // Keeps the last sighting event in storage.
        for (int i = 0; i < events.length(); i++) {
            if ("sighting".equals(events.getJSONObject(i).getString("type"))) sighting = events.getJSONObject(i);
        }
        assertEquals("b-cafe", sighting.getString("item"));
        assertEquals(12.0, sighting.getDouble("dwell"), 0.01);
    }

    @Test
    public void zoneExperienceFiresAgainOnlyOnANewEntryIntoItsZone() throws Exception {
        Region cafe = region("b-cafe", 2, 40000);
        // Ranging alone, without didEnterRegion, enters the beacon and fires e-coffee.
        range(cafe, 0.5);
        assertEquals(Collections.singletonList("performCustomAction e-coffee coffee-offer"), fired);

        Thread.sleep(5100); // past the handler's five seconds between proximity actions
        // Ranging the cafe again while still inside fires nothing; a new beacon in duty-free fires
        // e-dutyfree-map.
        range(cafe, 3);
        range(region("b-dutyfree", 2, 1), 0.5);
        assertEquals(Arrays.asList("performCustomAction e-coffee coffee-offer",
                "displayImageFromUrl e-dutyfree-map https://www.example.com/maps/duty-free.png"), fired);

        Thread.sleep(5100);
        // Leaving and ranging the cafe again is a new entry into z-cafe, so e-coffee fires a third
        // time.
        monitor.didExitRegion(cafe);
        range(cafe, 0.5);
        assertEquals(3, fired.size());
        assertEquals("performCustomAction e-coffee coffee-offer", fired.get(2));
    }

    @Test
    public void segmentExperienceFiresOnlyForAnInstanceInTheSegment() {
        // Only e-lounge-pass passes the filter, so fired can hold nothing else.
        pm.setActionFilter(action -> action.getActionId().equals("e-lounge-pass"));
        assertTrue(pm.existsSegment("vip"));
        assertFalse(pm.existsSegment("nobody"));
        // The segment exists, but this instance is not in it yet.
        assertFalse(pm.acceptSegment("vip"));

        Region lounge = region("b-lounge", 1, 2);
        range(lounge, 0.5);
        // Outside the segment, entering the lounge fires nothing.
        assertEquals(Collections.emptyList(), fired);
        // Exits, so the next ranging is a new entry.
        monitor.didExitRegion(lounge);

        // With the vip tag, the instance is accepted by segment vip.
        MOCA.getInstance().addTag("vip");
        assertTrue(pm.acceptSegment("vip"));
        range(lounge, 0.5);
        assertEquals(1, fired.size());
        assertTrue(fired.get(0).startsWith("displayPassFromUrl e-lounge-pass"));
    }

    private void range(Region region, double meters) {
        distance = meters;
        // Id2 and id3 come from the region, so the beacon matches it; RSSI and tx power are fixed,
        // since the calculator ignores them.
        org.altbeacon.beacon.Beacon seen = new org.altbeacon.beacon.Beacon.Builder().setId1(UUID)
                .setId2(region.getId2().toString()).setId3(region.getId3().toString())
                .setRssi(-60).setTxPower(-59).build();
        driver.didRangeBeaconsInRegion(Collections.singletonList(seen), region);
    }

    private static Region region(String beaconId, int major, int minor) {
        // The region's unique id is the beacon id; major and minor become its id2 and id3.
        return new Region(beaconId, Identifier.parse(UUID), Identifier.fromInt(major), Identifier.fromInt(minor));
    }

    /** A listener that logs each call as "method arg...", naming regions by id and labels by name. */
    static <T> T recorder(final Class<T> type, final List<String> log) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            // Object methods are answered by identity and type name, and are not logged.
            if (m.getName().equals("equals")) return proxy == args[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (m.getName().equals("toString")) return type.getSimpleName();
            // didLoadedBeaconsData is skipped, so data loads do not appear in heard.
            if (m.getName().equals("didLoadedBeaconsData")) return null;
            StringBuilder call = new StringBuilder(m.getName());
            for (Object a : args) {
                // Beacons, regions and places log their id, labels their name, and actions their
                // action id; the cafe's label and zone give "didEnterLabel Food & Drinks z-cafe".
                call.append(' ').append(a instanceof MOCABeacon ? ((MOCABeacon) a).getId()
                        : a instanceof MOCARegion ? ((MOCARegion) a).getId()
                        : a instanceof MOCAPlace ? ((MOCAPlace) a).getId()
                        : a instanceof MOCALabel ? ((MOCALabel) a).getName()
                        : a instanceof Action ? ((Action) a).getActionId() : String.valueOf(a));
            }
            log.add(call.toString());
            // Boolean methods answer true; all others return null.
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }));
    }
}

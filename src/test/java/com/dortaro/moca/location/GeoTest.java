/*
 * Runs MOCA against the cloud stub and checks the location side: geofence transitions delivered to
 * MOCACoreReceiver as the Play services broadcast, a fix handed straight to GeoManager, when
 * geofences are rebuilt, and a tracker whose connection is refused. setUp starts MOCA through
 * startMoca and routes event-listener calls into _heard via recorder. geofence() builds and sends
 * the broadcast, then idles so the receiver has finished before asserting. startMoca, app and
 * recorder are public static and also serve the Wi-Fi driver test.
 */
package com.dortaro.moca.location;

import static com.dortaro.moca.CloudTestSupport.await;
import static com.dortaro.moca.CloudTestSupport.idle;
import static com.dortaro.moca.CloudTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.Zone;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import cloudstub.CloudServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Geofences and location through the app's MOCA with the fetched data. Play services is missing
 * here, so transitions arrive as the broadcast it would send.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    /**
     * Events, and in one test actions, logged as "method id" in call order.
     */
    private final List<String> _heard = new ArrayList<>();
    private CloudServer _server;
    private ProximityData _data;

    /** Location granted, BLE present, proximity on, and the data from a cloud serving dataFile. */
    public static CloudServer startMoca(File dataFile) throws Exception {
        // BLE present and fine location granted before proximity is enabled, so it starts with
        // both in place.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CloudServer server = serve(dataFile);
        MOCA.setProximityEnabled(true);
        // Blocks until the data is fetched and its places are loaded, so callers can look regions
        // up at once.
        await(() -> !MOCA.getLibContext().getProximityManager().getPlaces().isEmpty());
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A listener proxy that logs "method id" of each call; boolean methods answer true. */
    public static <T> T recorder(Class<T> type, final List<String> log) {
        // Every call on the proxy, Object methods included, goes through this handler.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (m.getName().equals("equals")) {
                // Identity equality, so a proxy equals only itself and equals calls are not
                // logged.
                return p == args[0];
            }
            // args is null for methods without parameters; only the first argument is logged.
            Object a = args == null ? null : args[0];
            // Regions and places log their id, actions their action id, anything else its string
            // form; a place p-terminal passed to didEnterPlace gives "didEnterPlace p-terminal".
            log.add(m.getName() + " " + (a instanceof MOCARegion ? ((MOCARegion) a).getId()
                    : a instanceof MOCAPlace ? ((MOCAPlace) a).getId() : a instanceof Action ? ((Action) a).getActionId() : a));
            // Boolean methods are answered true; all others return null.
            return m.getReturnType() == boolean.class ? true : null;
        }));
    }

    /** The broadcast Play services sends for a transition of the fence of placeId. */
    static void geofence(int transition, String placeId) {
        // Addressed explicitly to MOCACoreReceiver, with the action and the transition extra the
        // receiver reads.
        Intent intent = new Intent(app(), MOCACoreReceiver.class).setAction("com.dortaro.moca.GEOFENCE")
                .putExtra("com.google.android.location.intent.extra.transition", transition);
        // Only the request id matters here; the circle and expiry are set because the builder
        // requires them.
        SafeParcelable fence = (SafeParcelable) new Geofence.Builder().setRequestId(placeId)
                .setCircularRegion(41.2974, 2.0833, 500).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transition).build();
        // Stored under the key Play services uses for the triggering fences, so the receiver can
        // read the list back from the intent.
        SafeParcelableSerializer.serializeIterableToIntentExtra(Collections.singletonList(fence), intent,
                "com.google.android.location.intent.extra.geofence_list");
        app().sendBroadcast(intent);
        // Lets the receiver and any work it posts finish before the caller asserts.
        idle();
    }

    @Before
    public void setUp() throws Exception {
        // The shared stub, unedited.
        _server = startMoca(new File("stubs/cloud/proximity.json"));
        _data = MOCA.getLibContext().getProximityManager().getProximityData();
        // Only events reach _heard unless a test also installs an action listener.
        MOCA.getProximityService().setEventListener(recorder(MOCAProximityService.EventListener.class, _heard));
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void geofenceEnterPutsPlaceInsideAndFiresItsExperience() {
        Place place = (Place) _data.getResolver().getPlaceById("p-terminal");
        // Actions go into the same log, so the expected list shows the enter event followed by the
        // experience it fires.
        MOCA.getProximityService().setActionListener(recorder(MOCAProximityService.ActionListener.class, _heard));

        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, "p-terminal");

        assertEquals(MOCARegionState.Inside, place.getCurrentState());
        assertEquals("[didEnterPlace p-terminal, displayNotificationAlert e-terminal-welcome]", _heard.toString());
    }

    @Test
    public void geofenceExitPutsPlaceAndItsZonesOutside() {
        Place place = (Place) _data.getResolver().getPlaceById("p-terminal");
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, "p-terminal");
        // Puts one zone Inside, so the exit has a zone to carry down.
        place.getZones().get(0).updateState(MOCARegionState.Inside);
        // Drops the enter events so only the exit's are checked.
        _heard.clear();

        geofence(Geofence.GEOFENCE_TRANSITION_EXIT, "p-terminal");

        assertEquals(MOCARegionState.Outside, place.getCurrentState());
        for (Zone zone : place.getZones()) {
            assertEquals(zone.getId(), MOCARegionState.Outside, zone.getCurrentState());
        }
        // Only the zone that was Inside reports an exit; zones already Outside stay silent.
        assertEquals("[didExitPlace p-terminal, didExitZone z-checkin]", _heard.toString());
    }

    /** A fix from another source; the platform's own fixes are tested through the location page (ShowcaseScreensTest). */
    @Test
    public void givenFixIsTrackedAndKept() throws Exception {
        GeoManager geo = MOCA.getLibContext().getGeoManager();
        // A provider name that is not one of the platform's own.
        Location given = new Location("indoor");
        given.setLatitude(41.3);
        geo.updateLocation(given);
        // The very object given is kept as the last known location, not a copy.
        assertSame(given, MOCA.getLastKnownLocation());

        List<String> tracked = new ArrayList<>();
        // Tracked events are stored as JSON; location events carry lat and a numeric provider.
        JSONArray events = MOCA.getLibContext().getStorageManager().getEvents();
        for (int i = 0; i < events.length(); i++) {
            if ("location".equals(events.getJSONObject(i).getString("type"))) {
                tracked.add(events.getJSONObject(i).getDouble("lat") + "/" + events.getJSONObject(i).getInt("provider"));
            }
        }
        // Exactly one location event was tracked, with lat 41.3 and provider 1.
        assertEquals("[41.3/1]", tracked.toString());
    }

    @Test
    public void fencesRebuiltOnlyWhenPlacesChangeAndOnlyWithPermission() {
        // Fences are read back from this manager's tracker by reflection.
        GeoManager geo = GeoManager.getInstance(MOCA.getLibContext());
        List<Place> places = _data.getPlaces();
        // Only places with a geofence become fences; here that is p-terminal alone.
        geo.updateGeofences(places, _data.getResolver());
        List<Geofence> fences = fences(geo);
        assertEquals(1, fences.size());
        assertEquals("p-terminal", fences.get(0).getRequestId());

        // The same places in reverse order plus a duplicate of the first make an unchanged set, so
        // the list object must stay the same.
        List<Place> same = new ArrayList<>(places);
        Collections.reverse(same);
        same.add(places.get(0));
        geo.updateGeofences(same, _data.getResolver());
        assertSame(fences, fences(geo));

        // A strict prefix of places, so the set does change.
        List<Place> fewer = places.subList(0, 1);
        // Without the permission the change is ignored and the old fences stay.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        geo.updateGeofences(fewer, _data.getResolver());
        assertSame(fences, fences(geo));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission back, the same change rebuilds the list.
        geo.updateGeofences(fewer, _data.getResolver());
        assertNotSame(fences, fences(geo));
    }

    private static List<Geofence> fences(GeoManager geo) {
        // Reads the private fields _fenceTracker and then _geofenceList by name; renaming either
        // breaks this test.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(geo, "_fenceTracker"), "_geofenceList");
    }

    @Test
    public void refusedConnectionLeavesTrackerStopped() throws Exception {
        // A plain tracker: this environment has no Play services, so start leaves it Stopped
        // without creating a client.
        GeoFenceTracker unavailable = new GeoFenceTracker(MOCA.getLibContext());
        unavailable.start();
        assertEquals(State.Stopped, unavailable.getState());
        assertNull(unavailable._client);

        // Let the client try: the missing Play services app refuses the connection.
        GeoFenceTracker tracker = new GeoFenceTracker(MOCA.getLibContext()) {
            @Override
            protected boolean isApiAvailable(Context ctx) {
                return true;
            }
        };
        tracker.start();
        // Waits until the connection attempt has ended.
        await(() -> !tracker._client.isConnecting());
        assertFalse(tracker._client.isConnecting() || tracker._client.isConnected());
        // The refused connection leaves the client neither connected nor connecting, and the
        // tracker back at Stopped.
        assertEquals(State.Stopped, tracker.getState());
    }
}

/*
 * Robolectric tests for the indoor map fragment inside JourneyActivity. Each test first starts a
 * CloudServer on a proximity file and checks that one fetch returns ProximityData. It then opens a
 * JourneyActivity for the c-family campaign from a hand-built JourneyData and enters a place by
 * passing a built Geofence to the proximity manager's onEnterGeofence. Indoor locations are pushed
 * through NAOLocationHandle.pushLocation. Results are read from the map's WebView URLs, the latest
 * toast, the SDK's last known location and its stored events. Every test here starts a server, and
 * stopCloud stops it afterwards.
 */
package com.elnoro.mocashowcase.map;

import static com.dortaro.moca.CloudTestSupport.await;
import static com.dortaro.moca.CloudTestSupport.fetch;
import static com.dortaro.moca.CloudTestSupport.idle;
import static com.dortaro.moca.CloudTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.location.GeoSource;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.switches.Switch;
import com.elnoro.mocashowcase.JourneyActivity;
import com.elnoro.mocashowcase.JourneyData;
import com.elnoro.mocashowcase.R;
import com.google.android.gms.location.Geofence;
import com.polestar.naosdk.api.external.NAOLocationHandle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cloudstub.CloudServer;

/**
 * The journey screen's indoor map and the indoor location behind it (NAO stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * Shared and only read; the test that needs other data writes a modified temporary copy.
     */
    private static final File DATA = new File("stubs/cloud/proximity.json");
    private CloudServer server;

    @After
    public void stopCloud() {
        server.stop();
    }

    @Test
    public void enteringAnIndoorPlaceLoadsItsMap() throws Exception {
        startCloudAndFetch(DATA);
        MapActivity map = openJourneyAndEnter("p-mall");

        // The map page URL carries the place's map id and access key as query parameters.
        assertEquals("file:///android_asset/map.html?cid=mall-map-1&accessKey=mall-indoor-key",
                shadowOf(map.mMainWebView).getLastLoadedUrl());
    }

    @Test
    public void indoorFixMovesTheMarkerAndIsTrackedAsIndoorLocation() throws Exception {
        startCloudAndFetch(DATA);
        WebView view = openJourneyAndEnter("p-mall").mMainWebView;
        final ShadowWebView web = shadowOf(view);
        // Calls the page-finished callback by hand, so the map treats its page as ready before any
        // location arrives.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());

        NAOLocationHandle.pushLocation(fix(41.29, 2.08));
        // The location reaches the page asynchronously, so this waits for the first javascript:
        // URL.
        await(() -> web.getLastLoadedUrl().startsWith("javascript:"));

        // Latitude and longitude as pushed; 4.0 is the accuracy that fix() sets.
        assertEquals("javascript:showMarkerForCoordinate(41.29,2.08,4.0)", web.getLastLoadedUrl());
        assertEquals(41.29, MOCA.getLastKnownLocation().getLatitude(), 0);
        JSONArray events = StorageManager.getInstance().getEvents();
        JSONObject last = events.getJSONObject(events.length() - 1);
        assertEquals("location", last.getString("type"));
        // The stored event records the indoor location service as its provider.
        assertEquals(GeoSource.MOBILE_INDOOR_LOCATION_SERVICE, last.getInt("provider"));
    }

    @Test
    public void indoorAnalyticsSwitchStartsAndStopsTheAnalyticsClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device reports BLE support and fine location is granted before the switch is turned
        // on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Switch indoor = MOCA.getLibContext().getSwitchboard().indoorAnalytics();
        // Started before the places' key is known: the analytics client starts once it is fetched
        assertTrue(indoor.setEnabled(true));
        startCloudAndFetch(DATA);

        NAOLocationHandle.pushLocation(fix(41.29, 2.08));
        // While the switch is on, the pushed position becomes the last known location.
        assertEquals(41.29, MOCA.getLastKnownLocation().getLatitude(), 0);

        indoor.setEnabled(false);
        NAOLocationHandle.pushLocation(fix(41.3, 2.09));
        // After the switch is turned off, the position at 41.3 is not taken, so the latitude stays
        // 41.29.
        assertEquals(41.29, MOCA.getLastKnownLocation().getLatitude(), 0);
    }

    @Test
    public void placeWithoutMapIdShowsInvalidMapAccessData() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject provider = places.getJSONObject(i).optJSONObject("locationProvider");
            if (provider != null) {
                // mapId is removed from each place that has a locationProvider; places without one
                // are left unchanged.
                provider.remove("mapId");
            }
        }
        // The edited data goes to a temporary file deleted when the JVM exits.
        File file = File.createTempFile("proximity", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        startCloudAndFetch(file);

        openJourneyAndEnter("p-mall");

        // Entering a place whose data lacks mapId shows this toast instead of loading a map.
        assertEquals("Invalid map access data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapWaitingForItsPageHoldsUpNoOtherBackgroundWork() throws Exception {
        startCloudAndFetch(DATA);
        ActivityController<JourneyActivity> journey = openJourney();
        // No place entered, so no page: the marker's JS call waits for one.
        NAOLocationHandle.pushLocation(fix(41.29, 2.08));

        final boolean[] ran = {false};
        // AsyncTask.execute(Runnable) queues on the default serial executor, so the flag is set
        // only if no earlier task there is still blocked waiting for the map's page.
        AsyncTask.execute(() -> ran[0] = true);
        await(() -> ran[0]);
        // Tears the journey down so nothing waiting outlives the test.
        journey.pause().stop().destroy();
    }

    @Test
    public void closedMapNoLongerHearsPlaceEvents() throws Exception {
        startCloudAndFetch(DATA);
        ActivityController<JourneyActivity> journey = openJourney();
        // The fragment is kept before the activity is destroyed, so its WebView can still be
        // inspected afterwards.
        MapActivity map = (MapActivity) journey.get().getSupportFragmentManager().findFragmentById(R.id.journeyMap);
        journey.pause().stop().destroy();

        enter("p-mall");
        // No place was entered before the destroy, so a null last URL means the map loaded nothing
        // at all after it.
        assertNull(shadowOf(map.mMainWebView).getLastLoadedUrl());
    }

    private void startCloudAndFetch(File data) throws Exception {
        server = serve(data);
        assertTrue(fetch() instanceof ProximityData);
    }

    private MapActivity openJourneyAndEnter(String placeId) {
        JourneyActivity journey = openJourney().get();
        enter(placeId);
        return (MapActivity) journey.getSupportFragmentManager().findFragmentById(R.id.journeyMap);
    }

    private static ActivityController<JourneyActivity> openJourney() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, JourneyActivity.class)
                .putExtra("journeyData", new JourneyData("Family", null, "", null, 0, "c-family"));
        return Robolectric.buildActivity(JourneyActivity.class, intent).setup();
    }

    private static void enter(String placeId) {
        // The request id is the place id. The region is centred at 41.29, 2.08 with a 300 m
        // radius, never expires and is reported as an enter transition.
        MOCA.getLibContext().getProximityManager().onEnterGeofence(new Geofence.Builder().setRequestId(placeId)
                .setCircularRegion(41.29, 2.08, 300).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build());
        // Runs the work the enter event posts to the main looper before the caller checks the map.
        idle();
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location("nao");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy 4 comes back as 4.0 in the marker script call.
        location.setAccuracy(4);
        return location;
    }
}

/*
 * End-to-end tests that run the SDK the Robolectric application started against a local cloud
 * server fed from a temp copy of the stub proximity data. Each test gets a fresh copy and server
 * in startCloud, and stopCloud releases both. The alarm helper broadcasts an action, idles the
 * main Looper, and runs the SyncService start this causes; fetch triggers a fetch and waits for
 * beacons. Tests cover uploading tracked events, tag persistence across re-initialisation, a sync
 * refetching edited data, the sync-interval floor, and keeping events when an upload fails.
 */
package com.dortaro.moca.core;

import static com.dortaro.moca.CloudTestSupport.await;
import static com.dortaro.moca.CloudTestSupport.idle;
import static com.dortaro.moca.CloudTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.location.GeoSource;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.services.SyncService;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import cloudstub.CloudServer;

/**
 * Tracking, local store and the alarms that upload and sync, through the SDK the Application
 * started, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingUploadTest {

    private final Application _app = RuntimeEnvironment.getApplication();
    private File _data;
    private CloudServer _server;

    @Before
    public void startCloud() throws Exception {
        // A temp copy lets tests edit the served data without touching the stub file.
        _data = File.createTempFile("proximity", ".json");
        Files.copy(new File("stubs/cloud/proximity.json").toPath(), _data.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // serve also points MOCA's custom.cloudUrl at the new server.
        _server = serve(_data);
    }

    @After
    public void stopCloud() {
        _server.stop();
        _data.delete();
    }

    @Test
    public void beaconEnterAndFiredActionAreUploadedByTheUploadAlarm() throws Exception {
        ProximityManager pm = fetch();
        BeaconState near = new BeaconState();
        near.setProximity(MOCAProximity.Near);
        // What the beacon driver does with a ranging result: update the beacon, then run campaigns.
        Beacon checkin = (Beacon) beacon(pm, "b-checkin");
        checkin.updateState(near);
        checkin.getZone().getListener().onRunCampaign();
        idle();

        StorageManager store = MOCA.getLibContext().getStorageManager();
        String stored = store.getEvents().toString();
        // Checks the raw JSON text. event and item must sit side by side because record puts them
        // in that order and org.json keeps insertion order.
        assertTrue(stored, stored.contains("\"event\":\"enter\",\"item\":\"b-checkin\""));
        assertTrue("the check-in zone's experience fired: " + stored, stored.contains("\"type\":\"action\""));
        // Counted before the upload, so the wait below knows how many events the server must
        // receive.
        int count = store.getEvents().length();

        alarm("com.dortaro.moca.ACTION_UPLOAD");
        final String id = MOCA.getInstance().getId();
        // Both conditions must hold: the server has at least the stored count, and the local store
        // has been emptied.
        await(() -> _server.events(id).size() >= count && store.getEvents().length() == 0);
        List<JsonObject> sent = _server.events(id);
        assertTrue(sent.toString(), sent.toString().contains("\"item\":\"b-checkin\""));
        // Waits until the server also holds this instance's record.
        await(() -> _server.instance(id) != null);
    }

    @Test
    public void tagAddedTwiceWithPlusOneReadsTwoAfterRestart() {
        Instance instance = MOCA.getLibContext().getInstance();
        // "+1" adds one each time, so two calls on a new tag give 2.0.
        instance.addTag("vip", "+1", null);
        instance.addTag("vip", "+1", null);
        assertEquals(2.0, instance.getTag("vip").getValue(), 0);

        // Re-initialising builds a new Instance, which must reload the same id and the tag value
        // from storage.
        MOCA.initializeSDK(_app);
        Instance restarted = MOCA.getLibContext().getInstance();
        assertTrue(restarted != instance);
        assertEquals(instance.getId(), restarted.getId());
        assertEquals(2.0, restarted.getTag("vip").getValue(), 0);
    }

    @Test
    public void syncAlarmFetchesTheProximityData() throws Exception {
        final ProximityManager pm = fetch();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(_data.toPath()), StandardCharsets.UTF_8));
        // Cuts the served beacons to the first one. After the sync alarm's refetch, the manager
        // must hold exactly one beacon.
        data.put("beacons", new JSONArray().put(data.getJSONArray("beacons").get(0)));
        Files.write(_data.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));

        alarm("com.dortaro.moca.ACTION_SYNC");
        await(() -> pm.getBeacons().size() == 1);
    }

    @Test
    public void syncIntervalBelowFifteenMinutesFallsBackToOneHour() throws Exception {
        // 10 minutes is below the 15-minute floor, so the scheduled sync interval must equal the
        // default constant.
        MOCA.getConfig().setDataFetchIntervalMs(10 * 60 * 1000);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) _app.getSystemService(Context.ALARM_SERVICE));

        // A power-connected broadcast goes through the same helper, after which a sync alarm is
        // expected to be scheduled.
        alarm(Intent.ACTION_POWER_CONNECTED);
        await(() -> syncAlarm(alarms) != null);
        assertEquals(MOCAConfig.DEFAULT_DATA_FETCH_INTERVAL_MS, syncAlarm(alarms).getIntervalMs());
    }

    @Test
    public void failedUploadKeepsTheEvents() throws Exception {
        StorageManager store = MOCA.getLibContext().getStorageManager();
        // count > 0 below confirms that tracking was running and stored the location event.
        MOCA.getLibContext().getTracker().trackGeoLocation(new Location("gps"), GeoSource.MOBILE_OS_LOCATION_SERVICE);
        int count = store.getEvents().length();
        assertTrue(count > 0);

        // With the server stopped the upload cannot connect, and the events must stay in the
        // store.
        _server.stop();
        store.uploadEvents();
        assertEquals("unreachable cloud", count, store.getEvents().length());

        // A server serving another app key refuses this app's upload, and the events must again be
        // kept.
        _server = serve("another-key", _data);
        store.uploadEvents();
        assertEquals("refused upload", count, store.getEvents().length());
    }

    /** Broadcasts an alarm's action as AlarmScheduler does and runs the SyncService start it leads to. */
    private void alarm(String action) {
        shadowOf(_app).clearStartedServices();
        // setPackage limits delivery to this app's own receivers.
        _app.sendBroadcast(new Intent(action).setPackage(_app.getPackageName()));
        idle();
        Intent started = shadowOf(_app).getNextStartedService();
        // Robolectric records started services without running them, so the helper builds
        // SyncService from the recorded intent and runs its start command itself.
        Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
    }

    private static ShadowAlarmManager.ScheduledAlarm syncAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Sync alarms are identified by the action saved in the alarm's PendingIntent.
            if ("com.dortaro.moca.ACTION_SYNC".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    private ProximityManager fetch() throws Exception {
        final ProximityManager pm = MOCA.getLibContext().getProximityManager();
        // No callback is passed; completion is detected by beacons appearing in the manager
        // instead.
        MOCA.performFetchWithCallback(null);
        await(() -> !pm.getBeacons().isEmpty());
        return pm;
    }

    private static MOCABeacon beacon(ProximityManager pm, String id) {
        for (MOCABeacon b : pm.getBeacons()) {
            if (id.equals(b.getId())) {
                return b;
            }
        }
        throw new AssertionError("no beacon " + id);
    }
}

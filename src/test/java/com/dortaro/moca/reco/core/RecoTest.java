/*
 * Serves the cloud from a JSON file for each test and posts event batches for other instance ids
 * straight to /v1/events. This instance then enters a place geofence, uploads its own events, and
 * RecoManager fetches recommendations. The check covers the ranking under RecoState's maximum,
 * black list, white list and boost, and whether a fresh RecoStore for the same id reads the state
 * back. The second test checks only RecoState's setter limits.
 */
package com.dortaro.moca.reco.core;

import static com.dortaro.moca.CloudTestSupport.await;
import static com.dortaro.moca.CloudTestSupport.fetch;
import static com.dortaro.moca.CloudTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.proximity.ProximityData;
import com.google.android.gms.location.Geofence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloudstub.CloudServer;

/**
 * Recommendations of the app's MOCA (recoService=true) from the events uploaded to the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoTest {
    private CloudServer server;

    @Before
    public void startCloud() throws Exception {
        server = serve(new File("stubs/cloud/proximity.json"));
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    @Test
    public void fetchStoresRecosOfSimilarInstancesByTheStateRulesAndTheStoreKeepsThem() throws Exception {
        // Two other instances were also in the terminal, one shares nothing with this one
        upload("i2", "p-terminal", "a", "b", "c", "e");
        // i3 shares the terminal and b, c and e with i2; see the note above on scores.
        upload("i3", "p-terminal", "b", "c", "d", "e");
        // i4 has only zone x, which this instance never enters.
        upload("i4", "x");
        assertTrue(fetch() instanceof ProximityData);
        // Enters the place whose id the other instances' events name, so this instance has an
        // event in common with them.
        MOCA.getLibContext().getProximityManager().onEnterGeofence(new Geofence.Builder().setRequestId("p-terminal")
                .setCircularRegion(41.2974, 2.0833, 500).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build());
        StorageManager.getInstance().uploadAsync();
        final String me = MOCA.getInstance().getId();
        // Waits until the server holds this instance's events, before the recommendations are
        // fetched.
        await(() -> server.events(me) != null && !server.events(me).isEmpty());

        RecoManager reco = MOCA.getLibContext().getRecoManager();
        assertTrue(reco.isRunning());
        final RecoState state = reco.getRecoState();
        // The rules are set before fetchAsync so that the fetch uses them.
        state.setMaxRecos(2);
        state.getBlackList().add("b");
        for (String id : new String[]{"a", "b", "c", "d"}) {
            state.getWhiteList().add(id);
        }
        state.getBoostList().put("d", 3.0);
        reco.fetchAsync();
        // Polls until the fetch fills the list.
        await(() -> !state.getRecoList().getItems().isEmpty());

        // Scores b, c, e 2s and a, d s: e is not white, b black, d boosted to 3s, a past max
        assertEquals(Arrays.asList("d", "c"), ids(state.getRecoList()));
        // A new state over a new store for the same id shows what was persisted, not what was held
        // in memory.
        RecoState reread = new RecoState(new RecoStore(me));
        assertEquals(state.getRecoList(), reread.getRecoList());
        assertEquals(2, reread.getMaxRecos());
        assertFalse(reread.getBlackList().allows("b"));
        assertFalse(reread.getWhiteList().allows("e"));
        // The stored factor multiplies the score it is given: 2.0 × 3.0 = 6.0.
        assertEquals(6.0, reread.getBoostList().boost("d", 2.0), 0);
    }

    @Test
    public void stateRaisesShortUpdateIntervalsAndRefusesNonPositiveMaxRecos() {
        RecoState state = new RecoState(new RecoStore("u1"));
        // 60 000 ms is accepted, since the call returns true, yet the stored interval becomes
        // DEFAULT_MAX_UPDATE_INTERVAL_MS.
        assertTrue(state.setUpdateIntervalMs(60 * 1000));
        assertEquals(RecoState.DEFAULT_MAX_UPDATE_INTERVAL_MS, state.getUpdateIntervalMs());
        try {
            // 0 throws IllegalArgumentException and leaves the maximum at its default.
            state.setMaxRecos(0);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(RecoState.DEFAULT_NUM_RECOS, state.getMaxRecos());
        }
    }

    /**
     * Sends one enter event per id; ids starting with "p-" are places and the rest are zones. The
     * request carries the app key and must be answered with 200.
     */
    private void upload(String instanceId, String... zones) throws Exception {
        JSONArray events = new JSONArray();
        for (String zone : zones) {
            events.put(new JSONObject().put("type", "proximity").put("event", "enter").put("item", zone)
                    .put("itemType", zone.startsWith("p-") ? "place" : "zone").put("ts", System.currentTimeMillis()));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + "/v1/events").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("X-MOCA-App-Key", MOCA.getConfig().getAppKey());
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject().put("instanceId", instanceId).put("events", events).toString().getBytes("UTF-8"));
        }
        assertEquals(200, conn.getResponseCode());
    }

    private static List<String> ids(RecoList list) {
        List<String> ids = new ArrayList<>();
        for (RecoList.Item item : list.getItems()) {
            ids.add(item.getId());
        }
        return ids;
    }
}

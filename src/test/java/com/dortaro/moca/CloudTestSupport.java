package com.dortaro.moca;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortaro.moca.proximity.ProximityData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import cloudstub.CloudServer;

/** Test scaffolding: the cloud stand-in MOCA talks to, fetching, and waiting on the main Looper. */
public class CloudTestSupport {

    /** Starts a cloud serving data under the app's key and points MOCA at it. */
    public static CloudServer serve(File data) throws Exception {
        return serve(MOCA.getConfig().getAppKey(), data);
    }

    /** Starts a cloud serving data under appKey and points MOCA at it. */
    public static CloudServer serve(String appKey, File data) throws Exception {
        CloudServer server = CloudServer.start(0, appKey, data);
        MOCA.getConfig().setCustomProperty("custom.cloudUrl", server.url());
        return server;
    }

    public static JSONObject load(File data) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    public static void save(File data, JSONObject root) throws Exception {
        Files.write(data.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Applies a change to one item of the data file (to its action where the item lacks the key). */
    public static void edit(File data, String arrayKey, String id, String key, Object value) throws Exception {
        JSONObject root = load(data);
        JSONArray items = root.getJSONArray(arrayKey);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("id").equals(id)) {
                (item.has(key) ? item : item.getJSONObject("action")).put(key, value);
            }
        }
        save(data, root);
    }

    /** Fetches through MOCA; returns the ProximityData or, on failure, the error code. */
    public static Object fetch() throws Exception {
        final Object[] result = new Object[1];
        MOCA.performFetchWithCallback(new MOCACallback<ProximityData>() {
            @Override public void success(ProximityData data) { result[0] = data; }
            @Override public void failure(MOCAException e) { result[0] = e.getErrorCode(); }
        });
        await(() -> result[0] != null);
        return result[0];
    }

    /** Runs the main Looper until done holds; fails after about 5 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

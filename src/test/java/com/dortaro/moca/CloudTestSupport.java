package com.dortaro.moca;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortaro.moca.proximity.ProximityData;

import java.io.File;
import java.util.concurrent.Callable;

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

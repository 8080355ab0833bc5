package com.dortaro.moca.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.ProximityData;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import cloudstub.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    private CloudServer _server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        MOCA.initializeSDK(app);
        System.out.println("PROBE perm before=" + MOCA.hasLocationPermissions() + " proxEnabled=" + MOCA.proximityEnabled()
                + " pmRunning=" + MOCA.getLibContext().getProximityManager().isRunning());
        _server = CloudServer.start(0, MOCA.getConfig().getAppKey(), new File("stubs/cloud/proximity.json"));
        MOCA.getConfig().setCustomProperty("custom.cloudUrl", _server.url());
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    static ProximityData fetch() throws InterruptedException {
        final Object[] out = new Object[1];
        MOCA.performFetchWithCallback(new MOCACallback<ProximityData>() {
            public void success(ProximityData result) { out[0] = result; }
            public void failure(MOCAException e) { out[0] = e; }
        });
        for (int i = 0; i < 500 && out[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("PROBE fetch " + out[0]);
        return MOCA.getLibContext().getProximityManager().getProximityData();
    }

    static void geofence(int transition, String placeId) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MOCACoreReceiver.class).setAction("com.dortaro.moca.GEOFENCE");
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        SafeParcelable fence = (SafeParcelable) new Geofence.Builder().setRequestId(placeId)
                .setCircularRegion(41.2974, 2.0833, 500).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transition).build();
        SafeParcelableSerializer.serializeIterableToIntentExtra(Collections.singletonList(fence), intent,
                "com.google.android.location.intent.extra.geofence_list");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void probe() throws Exception {
        ProximityData data = fetch();
        final List<String> calls = new ArrayList<>();
        MOCA.getProximityService().setEventListener((MOCAProximityService.EventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{MOCAProximityService.EventListener.class},
                (p, m, a) -> { calls.add(m.getName()); return m.getReturnType() == boolean.class ? false : null; }));
        Place place = (Place) data.getResolver().getPlaceById("p-terminal");
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, "p-terminal");
        System.out.println("PROBE state=" + place.getCurrentState() + " calls=" + calls);
        for (com.dortaro.moca.proximity.campaign.Experience e : data.getExperiences()) System.out.println("PROBE exp " + e.getId() + " " + e.getLastFiredAt());
        GeoFenceTracker t = new GeoFenceTracker(MOCA.getLibContext()) {
            @Override protected boolean isApiAvailable(android.content.Context c) { return true; }
        };
        t.start();
        System.out.println("PROBE t state=" + t.getState() + " " + t._client.isConnecting()+ t._client.isConnected());
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        System.out.println("PROBE t state after=" + t.getState());
    }
}

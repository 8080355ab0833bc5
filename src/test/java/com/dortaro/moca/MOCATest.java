/*
 * Robolectric tests of SDK start-up and core plumbing. A second initialisation replaces the
 * library context and moves activity tracking to the new one. The core receiver hands upload and
 * sync broadcasts to SyncService while holding a wake lock whose id travels in the intent. A
 * service run before initialisation still releases that lock. Location permission follows the
 * runtime grant, and legacy property configs are validated and mapped. One test flips MOCA's
 * static _initialized flag by reflection and sets it back to true in finally.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.services.WakeLockManager;
import com.dortaro.moca.utils.ManifestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MOCATest {

    @Test
    public void initializeAgainReplacesContextAndTracksActivities() {
        Application app = RuntimeEnvironment.getApplication();
        MOCA.initializeSDK(app);
        MOCA.LibContext first = MOCA.getLibContext();
        // Clears earlier starts so the started-service check below sees only the start triggered
        // by the second initialisation.
        shadowOf(app).clearStartedServices();

        MOCA.initializeSDK(app);
        MOCA.LibContext second = MOCA.getLibContext();
        assertNotSame(first, second);
        assertTrue(MOCA.initialized());
        // The static accessors must now serve the second context's objects, not the first's.
        assertSame(second.getProximityManager(), MOCA.getProximityService());
        assertSame(second.getInstance(), MOCA.getInstance());
        assertEquals(SyncService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertEquals(ApplicationState.Background, second.getApplicationState());
        // setup drives the activity to resumed, which the new context reports as Active and
        // records as top-level.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(ApplicationState.Active, second.getApplicationState());
        assertSame(controller.get(), second.getTopLevelActivity());
        assertNull("the replaced context no longer tracks activities", first.getTopLevelActivity());

        // Pausing alone, without stop or destroy, must return the state to Background and clear
        // the top activity.
        controller.pause();
        assertEquals(ApplicationState.Background, second.getApplicationState());
        assertNull(second.getTopLevelActivity());
    }

    @Test
    public void coreReceiverHandsSyncAlarmsToSyncServiceUnderWakeLock() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();

        // The receiver is invoked directly with the upload action rather than through broadcast
        // dispatch.
        new MOCACoreReceiver().onReceive(app, new Intent("com.dortaro.moca.ACTION_UPLOAD"));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.dortaro.moca.ACTION_UPLOAD", started.getAction());
        // The -1 default makes a missing extra fail the id >= 0 check.
        int id = started.getIntExtra("com.dortaro.moca.EXTRA_WAKE_LOCK_ID", -1);
        assertTrue(id >= 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        WakeLockManager.releaseWakeLock(id);
        assertFalse(lock.isHeld());
        // A second release of the same id must not throw, because the test has no handler around
        // it.
        WakeLockManager.releaseWakeLock(id);
    }

    @Test
    public void syncAlarmArrivingBeforeInitializationReleasesItsWakeLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        new MOCACoreReceiver().onReceive(app, new Intent("com.dortaro.moca.ACTION_SYNC"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        // Simulates an alarm arriving before initializeSDK has run; the service is still expected
        // to release the lock it was handed.
        ReflectionHelpers.setStaticField(MOCA.class, "_initialized", false);
        try {
            Robolectric.buildService(SyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Waits up to about 5 s, idling the main Looper, for the lock to be released.
            CloudTestSupport.await(() -> !lock.isHeld());
        } finally {
            // Restored in finally, so a timed-out wait does not leave the flag false.
            ReflectionHelpers.setStaticField(MOCA.class, "_initialized", true);
        }
    }

    @Test
    public void locationPermissionFollowsTheGrantAndMocaPermissionIsDeclared() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(MOCA.hasLocationPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(MOCA.hasLocationPermissions());
        // Declared permissions come from the manifest, unlike the runtime grant checked just
        // above.
        assertTrue(ManifestUtils.hasPermissionDeclared(app, MOCA.getMOCAPermission()));
        assertFalse(ManifestUtils.hasPermissionDeclared(app, "com.elnoro.mocashowcase.permission.OTHER"));
    }

    @Test
    public void configRuleViolationIsReportedNotReadAsTheOtherFormat() throws Exception {
        Properties props = new Properties();
        // Only key and secret are set, so this legacy config lacks a GCM sender. Loading must
        // raise InvalidConfiguration rather than being read as the other format.
        props.setProperty("moca.APP_KEY", "k");
        props.setProperty("moca.APP_SECRET", "s");
        try {
            MOCAConfig.loadFromProperties(props);
            fail("a legacy config without GCM sender must be rejected");
        } catch (MOCAException e) {
            assertEquals(MOCAException.ErrorCode.InvalidConfiguration, e.getErrorCode());
        }
    }

    @Test
    public void legacyConfigKeepsItsTrackingWifiOnlyAndRecommendationSettings() throws Exception {
        Properties props = new Properties();
        props.setProperty("moca.APP_KEY", "k");
        props.setProperty("moca.APP_SECRET", "s");
        // Like the rejected config, this one has no GCM sender, but it turns automatic push setup
        // off, and it loads.
        props.setProperty("moca.AUTOMATIC_PUSH_SETUP_ENABLED", "false");
        props.setProperty("moca.EVENT_TRACKING_SERVICE_ENABLED", "false");
        props.setProperty("moca.WIFI_ONLY_ENABLED", "true");
        props.setProperty("moca.RECO_SERVICE_ENABLED", "true");

        MOCAConfig config = MOCAConfig.loadFromProperties(props);
        assertFalse(config.isEventTrackingServiceEnabled());
        assertTrue(config.isWiFiOnlyEnabled());
        assertTrue(config.isRecoServiceEnabled());
    }
}

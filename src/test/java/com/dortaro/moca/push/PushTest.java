/*
 * Delivers GCM payloads as broadcasts to the app package and runs the PushService each one starts
 * under Robolectric. It then checks notifications, ACTION_PUSH_RECEIVED broadcasts, fired custom
 * actions, admin commands, local pushes and push-token registration. deliver is the shared path:
 * it marks the instance registered, clears earlier started services, broadcasts, idles the looper,
 * asserts that PushService was started and runs it. Tests that need the cloud serve a JSON file
 * through CloudTestSupport, and stopServer ends that server after each test. The class implements
 * PushConstants for ACTION_GCM_RECEIVE.
 */
package com.dortaro.moca.push;

import static com.dortaro.moca.CloudTestSupport.await;
import static com.dortaro.moca.CloudTestSupport.fetch;
import static com.dortaro.moca.CloudTestSupport.idle;
import static com.dortaro.moca.CloudTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.ui.WebPageActivity;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cloudstub.CloudServer;

/** Push jobs through the SDK as the showcase app starts it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest implements PushConstants {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that use no cloud, which is why stopServer checks it.
     */
    private CloudServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void gcmAlertShowsNotificationAndBroadcastsIt() {
        deliver(gcm("alert", "Gate B12 is open"));

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        // The alert becomes the notification text, and the same message goes out in the broadcast
        // together with the id of the notification that was posted.
        assertEquals("Gate B12 is open", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<Intent> sent = broadcasts();
        assertEquals(1, sent.size());
        assertEquals("Gate B12 is open", ((PushMessage) sent.get(0).getParcelableExtra("com.moca.push.EXTRA_PUSH_MESSAGE")).getAlert());
        assertTrue(sent.get(0).hasExtra("com.moca.push.EXTRA_NOTIFICATION_ID"));
    }

    @Test
    public void sameCanonicalIdTwiceShowsOne() {
        // The second delivery with the same push_id is dropped, so it adds neither a notification
        // nor a broadcast.
        deliver(gcm("alert", "Boarding", "push_id", "p-1"));
        deliver(gcm("alert", "Boarding", "push_id", "p-1"));

        assertEquals(1, notifications().size());
        assertEquals(1, broadcasts().size());
    }

    @Test
    public void expiredMessageShowsNothing() {
        // A message whose expiration the service treats as passed yields neither a notification
        // nor a broadcast.
        deliver(gcm("alert", "Old news", "expiration", "1000"));

        assertTrue(notifications().isEmpty());
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void customActionFiresThroughProximityManager() {
        final List<String> performed = new ArrayList<>();
        // Records the second argument of performCustomAction and answers true to every listener
        // call.
        MOCA.getProximityService().setActionListener((MOCAProximityService.ActionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MOCAProximityService.ActionListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("performCustomAction")) performed.add((String) args[1]);
                    return true;
                }));

        // The push carries only an action field and no alert, so the action fires and no
        // notification is posted.
        deliver(gcm(PushMessage.FIELD_ACTION, "{\"type\":\"custom\",\"customArgument\":\"open-gate\"}"));

        assertEquals(Collections.singletonList("open-gate"), performed);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void commandPushRunsAdminCommand() {
        // Precondition: the tracker runs from the config before any command arrives.
        assertTrue(MOCA.getLibContext().getTracker().isRunning());

        // Commands run in order: the first stops event tracking and disables its switch, and the
        // second starts a sync.
        deliver(gcm(PushMessage.FIELD_COMMAND, "stop EventTracking"));
        deliver(gcm(PushMessage.FIELD_COMMAND, "fetch"));

        assertFalse(MOCA.getLibContext().getTracker().isRunning());
        assertFalse(MOCA.getLibContext().getSwitchboard().eventTracking().isEnabled());
        // deliver has already taken the PushService intent from the queue, so the next started
        // service is the one the fetch command started.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("com.dortaro.moca.ACTION_SYNC", sync.getAction());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void tappingLocalPushOfFetchedExperienceShowsItsAction() throws Exception {
        server = serve(new File("stubs/cloud/proximity.json"));
        // The fetched data must contain the experience that the local push below refers to.
        assertTrue(fetch() instanceof ProximityData);

        MOCA.getLibContext().getPushManager().sendLocalPush("e-flight-status", "Flight status", true, null, null);
        // Stands in for a tap: the intent saved in the notification's PendingIntent goes straight
        // to the receiver.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        new MOCAPushReceiver().onReceive(app, tap);

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), shown.getComponent().getClassName());
        // The tap opens WebPageActivity with the URL of the fetched experience's action.
        assertEquals("https://www.example.com/flights/MC204", shown.getStringExtra("com.dortaro.moca.ui.ACTION_URL"));
    }

    @Test
    public void localPushIsDismissedOnTapOnlyWhenAskedTo() {
        // The third argument decides auto-cancel: false for e-1, true for e-2.
        MOCA.getLibContext().getPushManager().sendLocalPush("e-1", "Kept", false, null, null);
        MOCA.getLibContext().getPushManager().sendLocalPush("e-2", "Dismissed", true, null, null);

        for (Notification shown : notifications()) {
            boolean dismissed = "Dismissed".equals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(dismissed, (shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        }
        // Checked after the loop because an empty list would let the loop pass without asserting
        // anything.
        assertEquals(2, notifications().size());
    }

    @Test
    public void tokenRefreshFollowedPastRefusedPlayServicesCheckStoresAndUploadsToken() throws Exception {
        server = serve(new File("stubs/cloud/proximity.json"));
        // The token path must work even though this host reports that Play services are
        // unavailable.
        assertFalse("Play services are missing on this host", PushManager.isGcmAvailable(app));

        MOCA.getLibContext().getPushManager().startGcm();
        Intent request;
        // startGcm may start other services first, so the loop skips to PushService. If none was
        // started, the loop reaches a null intent and the test fails with an exception.
        do {
            request = shadowOf(app).getNextStartedService();
        } while (!PushService.class.getName().equals(request.getComponent().getClassName()));
        Robolectric.buildService(PushService.class, request).create().startCommand(0, 1);

        final String id = MOCA.getInstance().getId();
        // The upload is asynchronous, so this polls until the server holds this instance with a
        // pushToken.
        await(() -> server.instance(id) != null && server.instance(id).has("pushToken"));
        // The same token must appear in InstanceID for the configured sender, in the stored
        // profile and in the upload.
        String token = InstanceID.getInstance(app).getToken(MOCA.getConfig().getGcmSender(), "GCM", null);
        assertEquals(token, MOCA.getLibContext().getInstance().getProfile().getPushToken());
        JsonObject uploaded = server.instance(id);
        assertEquals(token, uploaded.get("pushToken").getAsString());
    }

    @Test
    public void pushStoppedAgainUnregistersAgain() {
        // Runs AsyncTasks inline, so each stopGcm finishes unregistering before the assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PushManager push = MOCA.getLibContext().getPushManager();
        // The second round sets a new token and stops again; it must clear again, so stopping
        // works more than once.
        for (String token : new String[] {"token-1", "token-2"}) {
            MOCA.getLibContext().getInstance().setPushToken(token);
            push.stopGcm();
            idle();
            assertNull(MOCA.getLibContext().getInstance().getProfile().getPushToken());
        }
    }

    /**
     * Sets 'from' to the configured sender, then reads the arguments as key/value pairs; an odd
     * count throws ArrayIndexOutOfBoundsException. For example, gcm("alert", "x", "push_id",
     * "p-1") yields from, alert and push_id.
     */
    private Bundle gcm(String... keyValues) {
        Bundle data = new Bundle();
        data.putString("from", MOCA.getConfig().getGcmSender());
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    /** Broadcasts a GCM message to the package as Play services would, once registered; runs the service it starts. */
    private void deliver(Bundle data) {
        // Matches the tested flow: a message is accepted once a token is stored.
        MOCA.getLibContext().getInstance().setPushToken("registered-token");
        // Clearing first makes the next started service the one this broadcast caused, not one
        // left from setup.
        shadowOf(app).clearStartedServices();
        // The package and a category equal to it limit delivery to this app's receivers.
        app.sendBroadcast(new Intent(ACTION_GCM_RECEIVE).setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtras(data));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // Runs PushService with flags 0 and start id 1, in place of the system.
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Keeps only ACTION_PUSH_RECEIVED, because the GCM broadcast that deliver sends is also
     * recorded.
     */
    private List<Intent> broadcasts() {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.moca.push.ACTION_PUSH_RECEIVED".equals(i.getAction())) found.add(i);
        }
        return found;
    }
}

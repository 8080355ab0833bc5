package com.dortaro.moca.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.ManifestUtils;
import com.dortaro.moca.utils.PlayServicesUtils;

import java.io.IOException;

/**
 * The MOCA Push manager is responsible for managing the
 * push lifecycle and status changes.
 * <p>
 * MOCA's push system uses Google Cloud Messaging.
 * <ul>
 *     <li>Notifications are sent to the equipment's
 *     tray only if they have an "alert" or "message" field.</li>
 *     <li>Notification states are broadcast in the Android system
 *     (see MOCAPushReceiver).</li>
 *     <li>Pushes include meta-fields for internal use by MOCA,
 *     specifically the "com.moca" prefix.</li>
 * </ul>
 */
public class PushManager implements PushConstants {

    public static final String GCM_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";
    private final MOCA.LibContext context;
    private final PushStore pushStore;
    private final PushNotificationManager notificationManager;
    private boolean gcmRunning = false;
    private boolean fUnregistering = false;

    public PushManager(MOCA.LibContext context) {
        this.context = context;
        this.pushStore = new PushStore();
        this.pushStore.loadSilent();
        this.notificationManager = new PushNotificationManager(context);
    }

    /**
     * Check if the MOCA GCM service can be used in the active device
     * and application. If not available, see also
     * <a href="http://developer.android.com/google/gcm/gs.html">GCM Getting Started</a>.
     *
     * @return true if the service can be started without exceptions.
     */
    public static boolean isGcmAvailable(Context context) {
        boolean available = true;
        try {
            // The checks short-circuit in this order, so only the first failing check logs its
            // reason. Any exception counts as unavailable.
            if (!hasGcmLibraries(context) || !hasGcmPermission(context) || !hasGcmSenderId()) available = false;
        } catch (Exception e) {
            MLog.e("Unable to determine GCM availability. Assuming false.", e.getMessage());
            available = false;
        }
        return available;
    }

    /*
     * Audit GCM (Play Services) libraries
     */
    private static boolean hasGcmLibraries(Context context) {
        boolean available = false;

        if (!PlayServicesUtils.isGoogleCloudMessagingDependencyAvailable()) {
            MLog.e("Google Play services for GCM is unavailable.");
        } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            MLog.e("Google Play services is currently unavailable.");
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                // Installed Play services with a lower version code are rejected; the log shows
                // the version name.
                if (packageInfo.versionCode < 8300000) {
                    MLog.e("Google Play services GCM version is too old. GCM 8.3+ is required (found %s)", packageInfo.versionName);
                } else {
                    available = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                MLog.e("GCM not available. Package com.google.android.gms not found", e);
            }
        }
        return available;
    }

    /*
     * Audit declared permissions
     */
    private static boolean hasGcmPermission(Context context) {
        boolean available = true;

        if (!ManifestUtils.hasPermissionDeclared((Application) context.getApplicationContext(), GCM_PERMISSION)) {
            MLog.e("%s is unknown to PackageManager. Note that an AVD emulator may not support GCM.", GCM_PERMISSION);
            MLog.e("If you're running in an emulator, you need to install the appropriate image through the Android SDK and AVM manager. See http://developer.android.com/guide/google/gcm/ for further details.");
            available = false;
        }
        return available;
    }

    /*
     * Get Push Sender ID from library config and perform minimal validation
     */
    private static boolean hasGcmSenderId() {
        String senderId = MOCA.getConfig().getGcmSender();
        // A sender ID made only of whitespace counts as missing.
        if (senderId == null || senderId.trim().length() == 0) {
            MLog.e("Remote Push Service is active in the configuration, but the GCM Sender ID has not been set.");
            return false;
        }
        return true;
    }

    /**
     * Starts the registration process for GCM receiver.
     * This method will initiate starting Google Play Services.
     */
    public void startGcm() {
        // Starting is refused until StopGcmTask.onPostExecute clears this flag on the main thread.
        if (fUnregistering) {
            MLog.w("Can't start Push Service, service shutdown is in progress. Try again later.");
        } else {
            MLog.d("Request GCM push registration...");
            PushService.requestPushRegistrationAsync(context.getApplication());
            // Set as soon as registration is requested; it does not wait for a token.
            gcmRunning = true;
        }
    }

    /**
     * Unregisters from GCM service.
     */
    public void stopGcm() {
        // A second call while unregistering only clears gcmRunning, so the delete task never runs
        // twice at once. A task runs only once, so each stop gets a new one.
        if (!fUnregistering) {
            fUnregistering = true;
            new StopGcmTask().execute();
            // Stop our own push service
            Context appContext = context.getApplication();
            appContext.stopService(new Intent(appContext, PushService.class));
        }
        gcmRunning = false;
    }

    /**
     * Is GCM running?
     *
     * @return true if GCM should exist and be running.
     */
    public boolean isGcmRunning() {
        return gcmRunning;
    }

    /**
     * Refreshes GCM token. This regenerates the GCM token on the device.
     * Note that this token changes and it is managed automatically by GCM.
     *
     * @return true if token was successfully refreshed.
     */
    public boolean refreshToken() {
        boolean refreshed = false;

        // No token is fetched unless startGcm was called, even if GCM is available.
        if (!gcmRunning) return false;

        MLog.d("PushManager: refresh GCM token");
        if (PushManager.isGcmAvailable(context.getApplication())) {
            try {
                // InstanceID.getToken makes a blocking network request, so this method blocks
                // until it returns or fails. Any failure leaves refreshed false and the stored
                // token unchanged.
                InstanceID instanceID = InstanceID.getInstance(context.getApplication());
                String token = instanceID.getToken(context.getGcmSender(), "GCM", null);

                MLog.i("GCM Push Token: %s", token);
                updateLocalToken(token);
                refreshed = true;
            } catch (Exception e) {
                MLog.e("Failed to obtain GCM push token, will try again later", e.getMessage());
            }
        }
        return refreshed;
    }


    /**
     * Updates local token registration so it is accessible to the cloud.
     * Passing a null token deletes the registration from the cloud.
     * Uploads the change but does not wait for confirmation.
     */
    private void updateLocalToken(String token) {
        Instance instance = context.getInstance();

        // Uploads only when setPushToken returns true; otherwise nothing is sent.
        if (instance.setPushToken(token)) {
            if (token == null)
                MLog.d("Deleting token from MOCA Cloud");
            else
                MLog.d("Uploading changed push registration to cloud.");

            instance.uploadAsync();
        }
    }

    /**
     * Processes a GCM message from {@link PushService}
     * and notifies the listeners if needed.
     * @param data a Bundle-object containing the message data.
     */
    public void handleGcmMessage(Bundle data) {
        // Checks run in this order: no registered token, missing data, foreign sender, then a
        // "deleted_messages" notice, which only logs the dropped count.
        if (context.getInstance().getProfile().getPushToken() == null) {
            MLog.e("Received intent from GCM without registering.");
            return;
        }

        if (data == null){
            MLog.e("Received intent from GCM without data.");
            return;
        }

        String from = data.getString("from");
        // Messages from any sender ID other than the configured one are dropped.
        if (!(context.getConfig().getGcmSender().equals(from))) {
            MLog.i("Ignoring GCM message from sender: %s", from);
            return;
        }

        String messageType = data.getString("message_type");
        if ("deleted_messages".equals(messageType)) {
            MLog.i("GCM deleted %s pending messages.", data.getString("total_deleted"));
            return;
        }

        processMessage(new PushMessage(data));
    }

    /**
     * Processes a new push message received from GCM platform.
     * @param message a push message received.
     */
    private void processMessage(PushMessage message) {

        // The duplicate check runs before the expiry and segment checks. Null or empty canonical
        // IDs always pass.
        if (!isUniqueCanonicalId(message.getCanonicalPushId())) {
            MLog.i("Received a duplicate push with canonical ID: %s. Ignoring.", message.getCanonicalPushId());
            return;
        }

        if (message.isExpired()) {
            MLog.d("Received expired push message, ignoring.");
            return;
        }

        // Check for segment exclusion
        if (!acceptSegment(message.getSegmentId())) {
            MLog.v("Skipping message for segment %s", message.getSegmentId());
            return;
        }

        // A command takes precedence over a custom action. Only a message that is neither reaches
        // the tray and the broadcast.
        if(message.isCommand()){
            context.getAdmin().executeCommand(message.getCommand());
        } else if(message.isCustomAction()) {
            context.getProximityManager().handleActionFromPush(message.getAction());
        } else {
            notificationManager.showAndBroadcast(message);
        }
    }

    /**
     * Checks if the given canonical ID is unique on this installation.
     * @param canonicalPushId canonical ID from the push message.
     * @return |true| if the given canonical ID is vacant,
     * otherwise |false|.
     */
    private boolean isUniqueCanonicalId(final String canonicalPushId) {
        boolean result;
        if (canonicalPushId == null || canonicalPushId.isEmpty())
            result = true;
        else
            result = pushStore.isUniqueCanonicalId(canonicalPushId);

        return result;
    }

    /**
     * Indicates whether the segment should be processed. If the
     * message does not have any segment ID then it is accepted. Otherwise,
     * a ProximityManager is asked.
     * @param segmentId push message segment ID.
     * @return |true| if push message should be accepted by the given segment ID,
     * otherwise |false|.
     */
    private boolean acceptSegment(final String segmentId) {
        // A null or empty segment ID is accepted without asking the proximity manager.
        return segmentId == null || segmentId.isEmpty()
                || context.getProximityManager().acceptSegmentId(segmentId);
    }

    /**
     * Processes user click on a notification displayed in the tray.
     * Even if there is no identified push action, will invoke the
     * main activity registered in the package manager.
     */
    public void handleMessageClicked(Bundle data) {
        MLog.d("Handle push notification clicked");

        if (data == null) {
            MLog.w("Clicked message is null");
            return;
        }

        // The open is tracked before any action is resolved, so it is counted even when no action
        // is shown.
        context.getTracker().trackPush(true, null, true, context.getApplicationState());
        context.getProfileTracker().trackPushOpened(null);

        boolean actionShown;
        // This extra is set only by local pushes from PushNotificationManager.sendLocalPush.
        String actionId = data.getString("com.dortaro.moca.ui.ACTION_ID");

        if (null != actionId) {
            // Local push carrying a MOCA action ID
            actionShown = context.getProximityManager().handleActionFromPush(actionId);
        } else {
            // This is a click on the body of the notification
            PushMessage notificationMessage = data.getParcelable("com.moca.push.EXTRA_PUSH_MESSAGE");
            // Remote pushes carry the PushMessage itself. A missing message or action counts as
            // not shown.
            actionShown = notificationMessage != null
                    && context.getProximityManager().handleActionFromPush(notificationMessage.getAction());
        }

        // If the action was not shown, finally shows the calling activity.
        if (!actionShown) {
            Application app = context.getApplication();
            Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // If the app has no launcher activity, no activity is started.
            if(launchIntent != null)
                app.startActivity(launchIntent);
        }
    }

    /**
     * Processes user's dismiss on a notification displayed in the tray.
     * Currently, this method does nothing.
     */
    public void handleMessageDismissed(Bundle data){
    }

    /**
     * Sends a new local push notification to the system notification tray.
     */
    public void sendLocalPush(String actionId, String alert, boolean autoDismiss,
                              String category, NotificationCompat.Style style) {

        notificationManager.sendLocalPush(actionId, alert, autoDismiss, category, style);
    }

    /**
     * Get push status
     * Description used in debugging messages
     *
     * @return String containing status
     */
    public String getPushStatus() {
        Instance instance = context.getInstance();
        String status;

        // Enabled requires both a started service and a stored token.
        if (isGcmRunning() && instance.hasPushToken())
            status = "enabled";
        else
            status = "disabled";

        return status;
    }

    /**
     * Asynchronously unregisters from GCM service.
     */
    protected class StopGcmTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Context application = context.getApplication();
                String sender = context.getGcmSender();
                // The local token is cleared only after GCM deletes it. On IOException the stored
                // token stays.
                InstanceID.getInstance(application).deleteToken(sender, "GCM");
                // Update token with a null value.
                updateLocalToken(null);

                MLog.d("GCM token unregistered successfully");
            } catch (IOException e) {
                MLog.e("There was an error unregistering device from GCM " + e);
                MLog.w("Error unregistering token from GCM. Reason: %s", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground, including after an IOException, so
            // startGcm is allowed again either way.
            fUnregistering = false;
        }
    }

}

/*
 * Builds and posts tray notifications along two paths: local pushes keyed by an action ID, and
 * remote push messages. Remote messages are posted only if they carry alert text, then broadcast
 * to listeners in the app's package. Application, instance, config, profile tracker and small icon
 * are captured once at construction; the icon starts as the app icon and may be replaced by the
 * moca.CUSTOM_PUSH_ICON property. Every notification goes through one builder with vibration,
 * lights, the default ringtone and the app name as group. Remote posts then strip vibration or
 * sound per config and attach receive and dismiss intents aimed at MOCAPushReceiver.
 */
package com.dortaro.moca.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.MOCAContext;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.Strings;
import com.dortaro.moca.utils.SystemInfo;

import java.util.Locale;
import java.util.UUID;

public class PushNotificationManager {

    private final Application application;
    private final MOCAInstance instance;
    private final MOCAConfig config;
    private final ProfileTracker profileTracker;
    /**
     * Small icon id used for every notification. It is not final because loadCustomPushIcon may
     * replace the app-icon default during construction.
     */
    private int pushIcon;

    protected PushNotificationManager(MOCAContext context) {
        application = context.getApplication();
        instance = context.getInstance();
        config = context.getConfig();
        profileTracker = context.getProfileTracker();
        pushIcon = application.getApplicationInfo().icon;

        String iconValue = config.getCustomProperty("moca.CUSTOM_PUSH_ICON");
        loadCustomPushIcon(iconValue);
    }

    public void sendLocalPush(String actionId, String alert, boolean autoDismiss, String category, NotificationCompat.Style style) {
        NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != nm) {
            Intent intent = new Intent(application, MOCAPushReceiver.class);
            // The action ID goes into the data URI, so PendingIntent.getBroadcast, called with
            // request code 0, returns a separate pending intent per action instead of reusing one.
            // A null actionId puts the text "null" in the URI and adds no extra.
            intent.setData(Uri.parse("intent://moca/action/" + actionId));
            intent.setAction("com.moca.push.ACTION_PUSH_RECEIVE");
            if (null != actionId) {
                intent.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
            }
            PendingIntent pIntent = PendingIntent.getBroadcast(application, 0, intent, 0);

            // A null category falls back to "promo". Local posts use the app name as title and
            // carry no subtext.
            Notification notification = createNotification(pIntent, SystemInfo.getAppName(), alert, null, autoDismiss, style, category == null ? "promo" : category);
            // The tag is the action ID with id 0, so a later local push for the same action
            // replaces the earlier one in the tray.
            nm.notify(actionId, 0, notification);
            profileTracker.trackPushDisplayed(actionId);
        }
    }

    public void showAndBroadcast(PushMessage message) {
        Integer notificationId = null;
        // Messages with neither alert nor message text are only broadcast, not posted.
        if (message.hasUserMessage()) {
            // We'll send this intent even if the post fails. Otherwise, no listener could ever be
            // activated.
            notificationId = showNotification(message);
        }

        // Broadcast this notification to whoever is listening.
        String packageName = MOCA.getPackageName();
        Intent intent = new Intent("com.moca.push.ACTION_PUSH_RECEIVED")
                .putExtra("com.moca.push.EXTRA_PUSH_MESSAGE", message)
                .addCategory(packageName)
                .setPackage(packageName);

        // This extra is added only when posting succeeded, so receivers can tell a tray-shown
        // message from a broadcast-only one.
        if (null != notificationId) {
            intent.putExtra("com.moca.push.EXTRA_NOTIFICATION_ID", notificationId);
        }

        // The broadcast is limited to this package and also requires the MOCA permission from
        // receivers.
        application.sendBroadcast(intent, MOCA.getMOCAPermission());
    }

    private boolean isInQuietTime() {
        return false;
    }

    private Integer showNotification(final PushMessage message) {

        Integer notificationId = null;
        try {
            NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                final String notifTitle = Strings.isEmpty(message.getTitle()) ? SystemInfo.getAppName() : message.getTitle();
                // The id comes from the instance's addPushDisplayed. With the instance id as tag,
                // it decides which tray entry this post creates or replaces. It is also put into
                // both intents, so the receiver knows which notification was acted on.
                notificationId = ((Instance) instance).addPushDisplayed();

                Notification notification = createNotification(null, notifTitle, message.getAlert(), message.getSubject(), true, null, message.getCategory());

                // The builder turns vibration on, so both the vibrate pattern and the
                // DEFAULT_VIBRATE bit are cleared. isInQuietTime returns false, so only the config
                // decides.
                if (!config.isPushVibrateEnabled() || isInQuietTime()) {
                    notification.vibrate = null;
                    notification.defaults = notification.defaults & ~Notification.DEFAULT_VIBRATE;
                }

                if (!config.isPushSoundEnabled() || isInQuietTime()) {
                    notification.sound = null;
                    notification.defaults = notification.defaults & ~Notification.DEFAULT_SOUND;
                } else {
                    // With sound allowed, the ringtone URI from the builder stays and the
                    // DEFAULT_SOUND flag is added as well.
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }

                // Both intents use request code 0 and flags 0. The random category set in
                // createPushIntent keeps each one from matching an earlier pending intent, so
                // every notification keeps its own message extras.
                notification.contentIntent = PendingIntent.getBroadcast(application, 0,
                        createPushIntent("com.moca.push.ACTION_PUSH_RECEIVE", message, notificationId), 0);
                notification.deleteIntent = PendingIntent.getBroadcast(application, 0,
                        createPushIntent("com.moca.push.ACTION_PUSH_DISMISSED", message, notificationId), 0);

                MLog.d("Posting notification %s with ID %s", notification, notificationId);
                nm.notify(instance.getId(), notificationId, notification);
                profileTracker.trackPushDisplayed(null);
                return notificationId;
            }
        } catch (Exception e) {
            // Any failure here ends in null, so showAndBroadcast still broadcasts, but without a
            // notification id.
            MLog.e("Unable to create and display notification.", e);
        }

        return null;
    }

    private Intent createPushIntent(final String action, final PushMessage message, final Integer notificationId) {
        return new Intent(application, MOCAPushReceiver.class)
                .setAction(action)
                .addCategory(UUID.randomUUID().toString())
                .putExtra("com.moca.push.EXTRA_PUSH_MESSAGE", message)
                .putExtra("com.moca.push.EXTRA_NOTIFICATION_ID", notificationId);
    }

    private Notification createNotification(PendingIntent pIntent, String title, String alert, String subText, boolean autoDismiss, NotificationCompat.Style style, String category) {
        Notification notification;
        // Default notification ringtone. Remote posts may clear it afterward depending on the
        // config.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notification = new NotificationCompat.Builder(application)
                .setContentTitle(title)
                .setContentText(alert)
                .setSubText(subText)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(alarmSound)
                .setGroup(SystemInfo.getAppName())
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setTicker(getTicker(SystemInfo.getAppName()))
                .setUsesChronometer(false)
                .setSortKey(String.valueOf(System.currentTimeMillis()))
                .setCategory(category)
                .setStyle(style)
                .setAutoCancel(autoDismiss)
                .setLocalOnly(true)
                .setSmallIcon(pushIcon).build();

        return notification;
    }

    private String getTicker(String appName) {
        // Only the language part of the default locale picks the ticker. For example, "es" gives
        // "Mensaje de" plus the app name, and any language other than es, ca or fr gives the
        // English form.
        String locale = Locale.getDefault().getLanguage();
        if (locale == null) {
            locale = "en";
        }

        String text;
        switch (locale) {
            case "es":
                text = "Mensaje de " + appName;
                break;
            case "ca":
                text = "Missatge de " + appName;
                break;
            case "fr":
                text = "Message du " + appName;
                break;
            default:
                text = appName + " message";
        }
        return text;
    }

    /**
     * Tries the property first as a numeric resource id, then as a drawable name in the app
     * package. For example, "ic_push" is looked up by name; an unknown name yields id 0, is
     * logged, and leaves the app icon in place. Quotes in the value are reported, but the lookup
     * still runs with them.
     */
    private void loadCustomPushIcon(String iconValue) {
        if(iconValue != null){
            try {
                pushIcon = Integer.parseInt(iconValue);
            } catch (Exception e1) {
                try {
                    if (iconValue.contains("\"") || iconValue.contains("'")) {
                        MLog.e("Do not use quotation marks for the icon name in the MOCA.properties file");
                    }

                    int iconResourceIdFromName = application.getResources().getIdentifier(iconValue, "drawable", application.getPackageName());
                    if (iconResourceIdFromName == 0) {
                        throw new IllegalArgumentException("Icon " + iconValue + " not found. Make sure the icon name is correct");
                    } else {
                        pushIcon = iconResourceIdFromName;
                    }
                } catch (Exception e2) {
                    MLog.e("Invalid custom icon identifier in %s property. \n %s", "moca.CUSTOM_PUSH_ICON", e2.getMessage());
                }
            }
        }
    }

}

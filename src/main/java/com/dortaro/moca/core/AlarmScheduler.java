/*
 * Schedules repeating wakeup alarms that broadcast an action to this package only, and cancels
 * them; the PendingIntent returned by scheduling is the handle cancelBroadcast needs.
 */
package com.dortaro.moca.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Repeating alarms that broadcast an action to this app's receivers.
 */
public final class AlarmScheduler {

    private AlarmScheduler() {
    }

    /**
     * Broadcasts action every intervalMs, first after one interval. A non-positive interval is
     * rejected with IllegalArgumentException.
     */
    public static PendingIntent scheduleBroadcastEvery(Context context, String action, long intervalMs) {
        if (intervalMs <= 0) {
            throw new IllegalArgumentException("Alarm interval must be positive: " + intervalMs);
        }
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per action, so
        // scheduling the same action again replaces its alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime time ignores wall-clock changes; e.g. 900000 ms first fires about 15
        // minutes from now, with the system free to batch deliveries.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMs, intervalMs, pi);
        return pi;
    }

    public static void cancelBroadcast(Context context, PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        pi.cancel();
    }
}

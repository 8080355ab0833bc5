/*
 * Runs the background sync and upload work as an IntentService, driven by repeating alarms and
 * power-connected broadcasts. When an instance is created it registers two repeating broadcast
 * alarms, one for sync and one for upload, unless they are already registered. It keeps their
 * PendingIntents in static fields, so later instances reuse them. Each incoming intent is
 * dispatched by action to the fetch, upload or power-on handlers. The wake lock that
 * startServiceWithWakeLock takes before the start is released after handling.
 */
package com.dortaro.moca.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.core.AlarmScheduler;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.drivers.nao.NaoUtils;
import com.dortaro.moca.location.indoortracker.NaoClient;
import com.dortaro.moca.reco.core.RecoManager;
import com.dortaro.moca.utils.MLog;

/**
 * Synchronization service
 */
public class SyncService extends IntentService {

    /**
     * Lower bound for the sync interval after the margin is added; shorter values are replaced by
     * the config default.
     */
    private static final long MIN_MS_BETWEEN_SYNC = 15*60*1000; // 15min
    /**
     * Static so that alarms registered by one service instance stay known to the next one in the
     * same process, and onCreate does not register duplicates.
     */
    private static PendingIntent _syncIntent;
    private static PendingIntent _uploadIntent;
    private static PendingIntent _recoIntent;


    public SyncService() {
        super("SyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        scheduleAlarms(false);
    }

    /**
     * Synchronized on this instance, while the PendingIntent fields it replaces are static;
     * force=true cancels and re-registers both alarms with the current config.
     */
    private synchronized void scheduleAlarms(boolean force) {
        scheduleSyncAlarm(force);
        scheduleUploadAlarm(force);
        MLog.d("Alarms rescheduled");
    }

    private void scheduleSyncAlarm(boolean force) {
        // Without force, an existing alarm is kept as is, even if the configured interval has
        // changed since.
        if ( !force && _syncIntent != null) {
            return;
        }
        if ( _syncIntent != null) {
            safeCancelAlarm(_syncIntent);
            _syncIntent = null;
        }
        try {
            long fetchInterval = getSyncIntervalFromConfig();
            _syncIntent = AlarmScheduler.scheduleBroadcastEvery(
                    getApplicationContext(), "com.dortaro.moca.ACTION_SYNC", fetchInterval);
            MLog.d("Scheduled sync alarms every %d minutes", fetchInterval/(60*1000));

        } catch (Exception e) {
            MLog.e("Failed to schedule sync alarm. Continue");
            if (MLog.isVerboseEnabled()) {
                MLog.e("scheduleSyncAlarm failed", e);
            }
        }
    }

    /**
     * Example: a configured 20 min (1,200,000 ms) becomes 1,260,000 ms (21 min) and is kept. A
     * configured 14 min (840,000 ms) becomes 882,000 ms, which is below 900,000 ms, so the default
     * is used.
     */
    private long getSyncIntervalFromConfig() {
        long fetchInterval = 0;
        if (!MOCA.initialized()) {
            return 0;
        }
        fetchInterval = MOCA.getConfig().getDataFetchIntervalMs();
        // Add a 5% margin to the configured interval
        fetchInterval = (long) (fetchInterval * 1.05);
        if (fetchInterval < MIN_MS_BETWEEN_SYNC) {
            MLog.e("Fetch interval %d is invalid. Using default (1 hour)", fetchInterval);
            fetchInterval = MOCAConfig.DEFAULT_DATA_FETCH_INTERVAL_MS;
        }
        return fetchInterval;
    }

    private void scheduleUploadAlarm(boolean force) {
        if ( !force && _uploadIntent != null) {
            return;
        }
        if ( _uploadIntent != null) {
            safeCancelAlarm(_uploadIntent);
            _uploadIntent = null;
        }
        try {
            long uploadInterval = getUploadIntervalFromConfig();
            _uploadIntent = AlarmScheduler.scheduleBroadcastEvery(
                    getApplicationContext(), "com.dortaro.moca.ACTION_UPLOAD", uploadInterval);
            MLog.i("Scheduled upload alarms every %d minutes", uploadInterval/(60*1000));

        } catch (Exception e) {
            MLog.e("Failed to schedule upload alarm. Continue", e);
        }
    }

    /**
     * Unlike the sync interval, this value gets no margin and no minimum check.
     */
    private long getUploadIntervalFromConfig() {
        if (!MOCA.initialized()) {
            return 0;
        }
        return MOCA.getConfig().getEventUploadIntervalMs();
    }

    private void safeCancelAlarm(PendingIntent intent) {
        if (intent != null) {
            try {
                AlarmScheduler.cancelBroadcast(getApplicationContext(), intent);
            } catch (Exception e) {
                MLog.e("Failed to cancel alarm", e);
            }
        }
    }

    /**
     * Handle intent and protect it from exceptions
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Intents that arrive before the SDK is initialized are dropped, and the wake lock
            // they carry is released.
            if (!MOCA.initialized()) {
                MLog.v("Ignoring sync intent because MOCA SDK is not initialized");
                if (intent != null) {
                    WakeLockManager.releaseWakeLock(intent.getIntExtra("com.dortaro.moca.EXTRA_WAKE_LOCK_ID", -1));
                }
                return;
            }
            safeHandleIntent(intent);
        } catch (Exception e) {
            MLog.e("SyncService handle intent failed", e);
        }
    }

    private void safeHandleIntent(Intent intent) throws Exception {
        if (MLog.isVerboseEnabled()) {
            MLog.v("Sync service started with intent: " + intent);
        }
        if (intent == null) {
            return;
        }
        // The id is read once so the finally block can release it whatever branch runs, including
        // unknown actions or a handler that throws; -1 means no lock was attached and nothing is
        // released.
        int wakeLockId = intent.getIntExtra("com.dortaro.moca.EXTRA_WAKE_LOCK_ID", -1);
        intent.removeExtra("com.dortaro.moca.EXTRA_WAKE_LOCK_ID");
        try {
            String action = intent.getAction();
            if ("com.dortaro.moca.ACTION_UPLOAD".equals(action)) {
                handleUpload(intent);
            }
            else if ("com.dortaro.moca.ACTION_SYNC".equals(action)) {
                handleSync(intent);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                handlePowerOn(intent);
            }
        } finally {
            if (wakeLockId >= 0) {
                WakeLockManager.releaseWakeLock(wakeLockId);
            }
        }
    }

    /**
     * Runs only when a StorageManager instance exists; a recommendations fetch is started
     * alongside the upload.
     */
    void handleUpload(Intent intent) {
        StorageManager storageManager = StorageManager.getInstance();
        if (storageManager != null) {
            storageManager.uploadAsync();
            MLog.i("upload started");
            syncRecos();
        }
    }

    /**
     * The fetch is started with no callback; the NAO cloud sync runs only when a lib context
     * exists and NAO is available.
     */
    void handleSync(Intent intent) {
        MLog.d("requesting sync");
        MOCA.performFetchWithCallback(null);
        MOCA.LibContext context = MOCA.getLibContext();
        if (context != null && NaoUtils.isNaoAvailable()) {
            NaoClient client = NaoClient.getOrCreateInstance(context);
            client.syncFromNaoCloud(null);
        }
    }

    /**
     * Any exception, including a null lib context, is swallowed, so the upload path never fails
     * because of recommendations.
     */
    private void syncRecos() {
        try {
            RecoManager recoManager = MOCA.getLibContext().getRecoManager();
            if (recoManager != null) {
                recoManager.fetchAsync();
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * On power connect it syncs, then uploads, then forces both alarms to be cancelled and
     * re-registered from the current config.
     */
    void handlePowerOn(Intent intent) {

        handleSync(intent);

        handleUpload(intent);

        scheduleAlarms(true);

        MLog.d("power on handled");
    }

    /**
     * Start service and acquire a wake lock that is released once the intent is handled
     */
    public static void startServiceWithWakeLock(Context context, Intent intent) {

        MLog.v("SyncService startService");

        // Routes the intent to this service whatever component it named before; the caller keeps
        // its action.
        intent.setClass(context, SyncService.class);

        // The lock is taken before the service starts and released in the finally block of
        // safeHandleIntent, or here when the start throws.
        int wakeLockId = WakeLockManager.acquireWakeLock();
        intent.putExtra("com.dortaro.moca.EXTRA_WAKE_LOCK_ID", wakeLockId);

        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // A service that did not start can't release the lock.
            WakeLockManager.releaseWakeLock(wakeLockId);
            throw e;
        }
    }

}

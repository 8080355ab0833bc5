package com.dortaro.moca.services;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

/**
 * Partial wake locks handed around by id, so a lock taken before a service start can be released
 * by the service. Each lock times out after one minute.
 */
public final class WakeLockManager {

    private static final long TIMEOUT_MS = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> _locks = new SparseArray<PowerManager.WakeLock>();
    private static int _nextId = 0;

    private WakeLockManager() {
    }

    /**
     * @return the lock id (0 or more), or -1 when no lock could be taken
     */
    public static synchronized int acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) MOCA.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "moca:sync");
            lock.acquire(TIMEOUT_MS);
            int id = _nextId++;
            _locks.put(id, lock);
            return id;
        } catch (Exception e) {
            MLog.w("Cannot acquire wake lock", e);
            return -1;
        }
    }

    /**
     * Releases the lock with this id; unknown ids are ignored.
     */
    public static synchronized void releaseWakeLock(int id) {
        PowerManager.WakeLock lock = _locks.get(id);
        _locks.remove(id);
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}

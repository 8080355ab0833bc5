/*
 * Holds four beacon scan timings that are fixed at construction, an interval between scans and a
 * scan duration for both foreground and background, and exposes them through getters; the values
 * are never changed after that. On Android N or newer the constructor logs an error when either
 * pair sums below the 6000 limit, but it keeps the values as given. Subclasses only supply the
 * name, which toString also returns.
 */
package com.dortaro.moca.drivers.profiles;

import android.os.Build;

import com.dortaro.moca.utils.MLog;

/**
 *
 * Abstract class for Beacon Scanning Profiles
 */
public abstract class BeaconScanningProfile {
    // Android N allows at most 5 scans every 30 seconds
    private static final long MIN_TOTAL_ALLOWED_SCAN_TIME = 6000L;

    private long mForegroundTimeBetweenScans;
    private long mForegroundScanDuration;
    private long mBackgroundTimeBetweenScans;
    private long mBackgroundScanDuration;

    protected BeaconScanningProfile(long foregroundScanTimeBetweenScans, long foregroundScanDuration,
                                    long backgroundScanTimeBetweenScans, long backgroundScanDuration) {
        this.mForegroundTimeBetweenScans = foregroundScanTimeBetweenScans;
        this.mForegroundScanDuration = foregroundScanDuration;
        this.mBackgroundTimeBetweenScans = backgroundScanTimeBetweenScans;
        this.mBackgroundScanDuration = backgroundScanDuration;
        // The check runs last because it reads all four fields; it only logs and never rejects or
        // adjusts a profile.
        checkAndroidNScanningLimits();
    }

    private void checkAndroidNScanningLimits() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            long totalForegroundScanTimeMs = mForegroundTimeBetweenScans + mForegroundScanDuration;
            long totalBackgroundScanTimeMs = mBackgroundTimeBetweenScans + mBackgroundScanDuration;
            // The limit of 6000 is 30 seconds divided by 5 scans. For example, 5000 between scans
            // plus 1000 of scanning sums to 6000 and passes, while 4000 plus 1000 sums to 5000 and
            // logs the warning; either the foreground or the background pair alone is enough to
            // trigger it.
            if ((totalForegroundScanTimeMs < MIN_TOTAL_ALLOWED_SCAN_TIME) ||
                (totalBackgroundScanTimeMs < MIN_TOTAL_ALLOWED_SCAN_TIME)) {
                MLog.e("Warning: Beacon scanning frequency is greater than the one allowed by Android (MAX 5 scans every 30 seconds). " +
                        "Bluetooth scanner will work but some scans might be delayed by the OS.");
            }
        }
    }

    /* Method to be overridden to get the name of every implementation */
    public abstract String getName();

    public long getForegroundTimeBetweenScans() {
        return mForegroundTimeBetweenScans;
    }

    public long getForegroundScanDuration() {
        return mForegroundScanDuration;
    }

    public long getBackgroundTimeBetweenScans() {
        return mBackgroundTimeBetweenScans;
    }

    public long getBackgroundScanDuration() {
        return mBackgroundScanDuration;
    }

    @Override
    public String toString() {
        return getName();
    }
}

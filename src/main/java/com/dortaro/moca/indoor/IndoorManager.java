/*
 * Runs indoor location analytics on top of the NAO driver and hands out indoor clients to callers.
 * Construction gets the shared NaoClient and starts it. start then builds an internal low-power
 * client whose events go to an IndoorAnalyticsListener. The started flag decides how createClient
 * wires a caller's listener: before start it is chained behind the analytics listener, so
 * analytics still sees the events, and after start it goes to the driver directly.
 */
package com.dortaro.moca.indoor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAIndoorClient;
import com.dortaro.moca.drivers.nao.NaoUtils;
import com.dortaro.moca.location.indoortracker.IndoorAnalyticsListener;
import com.dortaro.moca.location.indoortracker.NaoClient;
import com.dortaro.moca.utils.MLog;

import java.util.HashMap;
import java.util.Map;

public class IndoorManager {

    // Minimum OS API version to check for indoor location assets
    private static final int MIN_API_VERSION = Build.VERSION_CODES.KITKAT;

    private boolean started = false;
    private NaoClient naoClient;
    private IndoorAnalyticsListener _indoorAnalyticsListener;
    private MOCAIndoorClient _analyticsIndoorClient;

    /**
     * Returns a new manager on each call, or null when NAO support is absent, so callers must
     * check for null.
     */
    public static IndoorManager getOrCreateInstance(final MOCA.LibContext context) {
        if (!NaoUtils.isNaoAvailable()) {
            return null;
        }
        return new IndoorManager(context);
    }

    private IndoorManager(final MOCA.LibContext libContext) {
        naoClient = NaoClient.getOrCreateInstance(libContext);
        _indoorAnalyticsListener = new IndoorAnalyticsListener(libContext);
        naoClient.start();
    }

    /**
     * Logs why indoor location is off, checking in order for an API level below KitKat, no
     * Bluetooth LE feature, or NAO being unavailable; returns true only when all three checks
     * pass.
     */
    public static boolean isIndoorLocationAvailable(final Context context){
        boolean available = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            MLog.w("Proximity is not supported prior to API 19. Method invocation will be ignored");
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (Build.VERSION.SDK_INT < MIN_API_VERSION) {
                MLog.w("Indoor location is not supported prior to API " + MIN_API_VERSION + ". Method invocation will be ignored");
            } else {
                MLog.w("Bluetooth Low Energy stack is not available");
            }
        } else if (!NaoUtils.isNaoAvailable()) {
            // Indoor location is not supported
            MLog.w("Indoor location not available");
        } else {
            available = true;
        }

        return available;
    }

    public void start() {
        if (MOCA.initialized()) {

            // Set before initIndoorAnalytics so that createClient takes its started branch and
            // hands the analytics listener itself to the driver, rather than registering it as its
            // own external listener.
            started = true;
            // create and start internal listener for analytics
            // this will create an internal MOCAIndoorClient with low power mode
            initIndoorAnalytics();
        }
    }

    private void initIndoorAnalytics() {
        // start our internal indoor location analytics using low power mode
        _analyticsIndoorClient = createClient(_indoorAnalyticsListener, true);
        if (_analyticsIndoorClient == null) {
            MLog.e("Cannot start indoor analytics");
            // Rolls the flag back so isRunning reports false when no analytics client could be
            // created.
            started = false;
        } else {
            _analyticsIndoorClient.setPowerMode(MOCAIndoorClient.PowerMode.LOW);

            _analyticsIndoorClient.start();
            MLog.d("Indoor analytics service started.");
        }

    }

    public void stop() {
        MLog.d("Stopping indoor analytics service...");

        // stop the analytics client
        if (_analyticsIndoorClient != null) {
            _analyticsIndoorClient.stop();
            _analyticsIndoorClient = null;
        }

        // stop indoor analytics listener
        if (_indoorAnalyticsListener != null) {
            _indoorAnalyticsListener.stop();
        }
        started = false;
        MLog.d("Indoor analytics stopped.");
    }

    public boolean isRunning() {
        return started;
    }

    /**
     * lazyStart reaches the driver as the option "nao.lazyStart"; the internal analytics client
     * passes true and clients made for callers pass false.
     */
    private MOCAIndoorClient createClient(@NonNull MOCAIndoorClient.Listener listener, boolean lazyStart) {
        Map<String, Object> args = new HashMap<>();
        args.put("nao.lazyStart", lazyStart);
        MOCAIndoorClient client;
        if (!started) {
            // created as analytics service and notify external listener
            _indoorAnalyticsListener.setExternalListener(listener);
            client = this.naoClient.createIndoorLocationClient(_indoorAnalyticsListener, args);
        } else {
            client = this.naoClient.createIndoorLocationClient(listener, args);
        }
        return client;
    }

    public MOCAIndoorClient createClient(@NonNull MOCAIndoorClient.Listener listener) {
        return createClient(listener, false);
    }
}

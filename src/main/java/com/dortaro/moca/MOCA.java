package com.dortaro.moca;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.MOCAContext;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.indoor.IndoorManager;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.permissions.PermissionManager;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.push.PushAdmin;
import com.dortaro.moca.push.PushManager;
import com.dortaro.moca.reco.core.RecoManager;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.switches.Switchboard;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;

import java.lang.ref.WeakReference;

/**
 * The MOCA SDK entry point. Call {@link #initializeSDK(Application)} from Application.onCreate;
 * a later call replaces all state of the previous one.
 */
public final class MOCA {

    private static volatile LibContext _libContext;
    private static volatile boolean _initialized;

    private MOCA() {
    }

    /**
     * Initializes the SDK with the configuration from assets/MOCA.properties or the manifest.
     *
     * @throws MOCAException if the configuration cannot be loaded
     */
    public static void initializeSDK(Application app) {
        initializeSDK(app, MOCAConfig.getDefault(app));
    }

    /**
     * Initializes the SDK: builds every manager, starts the enabled services and the sync service.
     */
    public static synchronized void initializeSDK(Application app, MOCAConfig config) {
        _initialized = false;
        LibContext old = _libContext;
        if (old != null) {
            old.close();
        }
        MLog.setLogLevel(config.getLogLevel());
        LibContext ctx = new LibContext(app, config);
        _libContext = ctx;
        ctx.build();
        _initialized = true;
        ctx._switchboard.initServices();
        // The sync loads the proximity data (from disk when the cloud fails), whether or not proximity runs.
        app.startService(new Intent(app, SyncService.class).setAction(MOCACoreReceiver.ACTION_SYNC));
        MLog.i("MOCA SDK initialized");
    }

    public static boolean initialized() {
        return _initialized;
    }

    public static LibContext getLibContext() {
        return _libContext;
    }

    public static MOCAConfig getConfig() {
        LibContext ctx = _libContext;
        return ctx != null ? ctx.getConfig() : null;
    }

    public static MOCAInstance getInstance() {
        LibContext ctx = _libContext;
        return ctx != null ? ctx.getInstance() : null;
    }

    public static Context getApplicationContext() {
        LibContext ctx = _libContext;
        return ctx != null ? ctx.getApplication() : null;
    }

    public static String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    /**
     * The permission guarding the SDK's app-facing broadcasts.
     */
    public static String getMOCAPermission() {
        return getPackageName() + ".permission.MOCA";
    }

    /**
     * The proximity service, or null before initialization.
     */
    public static MOCAProximityService getProximityService() {
        LibContext ctx = _libContext;
        return ctx != null ? ctx.getProximityManager() : null;
    }

    /**
     * Fetches the proximity data now; the callback may be null.
     */
    public static void performFetchWithCallback(MOCACallback<ProximityData> callback) {
        getLibContext().getProximityManager().fetchAsync(callback);
    }

    public static boolean proximityEnabled() {
        return getLibContext().getSwitchboard().proximity().isEnabled();
    }

    public static boolean setProximityEnabled(boolean enabled) {
        return getLibContext().getSwitchboard().proximity().setEnabled(enabled);
    }

    public static boolean setGeoTrackingEnabled(boolean enabled) {
        return getLibContext().getSwitchboard().geoTracking().setEnabled(enabled);
    }

    /**
     * Fine location permission is granted.
     */
    public static boolean hasLocationPermissions() {
        return PermissionManager.isPermitted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The last location fix, or null when none is known.
     */
    public static Location getLastKnownLocation() {
        return getLibContext().getInstance().getLastLocation();
    }

    /**
     * A new indoor location client, or null when indoor location is not available.
     */
    public static MOCAIndoorClient createIndoorClient(MOCAIndoorClient.Listener listener) {
        LibContext ctx = _libContext;
        IndoorManager im = ctx != null ? ctx.getIndoorManager() : null;
        return im != null ? im.createClient(listener) : null;
    }

    /**
     * Service locator handed to every SDK manager. It also tracks the app's activities to report
     * the application state and the activity in front.
     */
    public static class LibContext implements MOCAContext, Application.ActivityLifecycleCallbacks {

        private final Application _app;
        private final MOCAConfig _config;
        private Instance _instance;
        private StorageManager _storageManager;
        private EventTracker _tracker;
        private ProfileTracker _profileTracker;
        private GeoManager _geoManager;
        private ProximityManager _proximityManager;
        private PushManager _pushManager;
        private RecoManager _recoManager;
        private IndoorManager _indoorManager;
        private PushAdmin _admin;
        private Switchboard _switchboard;
        private WeakReference<Activity> _topActivity = new WeakReference<Activity>(null);

        LibContext(Application app, MOCAConfig config) {
            _app = app;
            _config = config;
        }

        /**
         * Builds the managers in dependency order; each may read the ones built before it.
         */
        void build() {
            _app.registerActivityLifecycleCallbacks(this);
            _instance = new Instance(this);
            _storageManager = StorageManager.initialize(this);
            _tracker = new EventTracker(this);
            _profileTracker = new ProfileTracker(this);
            _geoManager = GeoManager.getInstance(this);
            _proximityManager = ProximityManager.getInstance(this);
            _pushManager = new PushManager(this);
            if (_config.isRecoServiceEnabled()) {
                _recoManager = new RecoManager(this);
            }
            _indoorManager = IndoorManager.getOrCreateInstance(this);
            _admin = new PushAdmin(this);
            _switchboard = new Switchboard(this);
        }

        /**
         * Stops what this context started, without touching the stored switch states.
         */
        void close() {
            _app.unregisterActivityLifecycleCallbacks(this);
            _proximityManager.stop();
            _geoManager.stop();
            if (_recoManager != null) {
                _recoManager.stop();
            }
        }

        @Override
        public Application getApplication() {
            return _app;
        }

        @Override
        public MOCAConfig getConfig() {
            return _config;
        }

        @Override
        public Instance getInstance() {
            return _instance;
        }

        @Override
        public ProfileTracker getProfileTracker() {
            return _profileTracker;
        }

        public EventTracker getTracker() {
            return _tracker;
        }

        public StorageManager getStorageManager() {
            return _storageManager;
        }

        public GeoManager getGeoManager() {
            return _geoManager;
        }

        public ProximityManager getProximityManager() {
            return _proximityManager;
        }

        public PushManager getPushManager() {
            return _pushManager;
        }

        /**
         * Null when the recommendation service is off in the config.
         */
        public RecoManager getRecoManager() {
            return _recoManager;
        }

        /**
         * Null when indoor location is not available.
         */
        public IndoorManager getIndoorManager() {
            return _indoorManager;
        }

        public Switchboard getSwitchboard() {
            return _switchboard;
        }

        public PushAdmin getAdmin() {
            return _admin;
        }

        public String getGcmSender() {
            return _config.getGcmSender();
        }

        /**
         * Active while one of the app's activities is resumed, Background otherwise.
         */
        public ApplicationState getApplicationState() {
            return _topActivity.get() != null ? ApplicationState.Active : ApplicationState.Background;
        }

        /**
         * The resumed activity, or null when the app is not in front.
         */
        public Activity getTopLevelActivity() {
            return _topActivity.get();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            _topActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (_topActivity.get() == activity) {
                _topActivity = new WeakReference<Activity>(null);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

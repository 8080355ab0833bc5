/*
 * Builds one immutable-after-load settings object for the SDK from one of three sources: an asset
 * properties file in a legacy "moca."-prefixed layout, the same file in a newer plain-key layout,
 * or the application's manifest meta-data. getDefault(Application) tries the asset file first and
 * falls back to the manifest on any IOException. loadFromProperties(Properties) detects the layout
 * by first attempting the legacy parse, which fails when the "moca." key and secret are absent,
 * and then reads the new keys. Every loader starts from field defaults, requires an app key and
 * secret, and requires a GCM sender only while automatic push setup is on. Each loader also forces
 * background location off when geolocation is off.
 */
package com.dortaro.moca;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.drivers.profiles.BalancedBeaconProfile;
import com.dortaro.moca.drivers.profiles.BeaconProfileFactory;
import com.dortaro.moca.drivers.profiles.BeaconScanningProfile;
import com.dortaro.moca.drivers.wifi.WifiScanner;
import com.dortaro.moca.utils.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.msgpack.annotation.NotNullable;

/**
 * MOCAConfig represents the configuration parameters for the MOCA SDK.
 * <p><b>MOCA.Properties file</b></p>
 * The configuration properties are read from the MOCA.properties file located at your ‘assets’ folder,
 * or from the AndroidManifest.xml meta-data when that file is missing.
 */
public final class MOCAConfig {

    /**
     * Asset name opened by getDefault(Application); an IOException while loading it sends that
     * method to the manifest fallback.
     */
    private static final String MOCA_PROPERTIES_FILE = "MOCA.properties";

    /**
     * These defaults serve both as field initializers and as fallbacks in every loader when a key
     * is missing or fails to parse.
     */
    public static final MOCALogLevel DEFAULT_LOG_LEVEL = MOCALogLevel.Info;
    public static final int DEFAULT_CACHE_DISK_SIZE_IN_MB = 100;
    public static final boolean DEFAULT_PUSH_VIBRATE_ENABLED = true;
    public static final boolean DEFAULT_PUSH_SOUND_ENABLED = true;
    public static final boolean DEFAULT_AUTOMATIC_PUSH_SETUP_ENABLED = true;
    public static final boolean DEFAULT_PROXIMITY_SERVICE_ENABLED = true;
    public static final boolean DEFAULT_INDOOR_LOCATION_TRACKING_ENABLED = false;
    public static final boolean DEFAULT_GEOLOCATION_SERVICE_ENABLED = true;
    public static final boolean DEFAULT_BACKGROUND_LOCATION_ENABLED = true;
    public static final boolean DEFAULT_EVENT_TRACKING_SERVICE_ENABLED = true;
    public static final boolean DEFAULT_WIFI_ONLY_ENABLED = false;
    public static final boolean DEFAULT_RECO_SERVICE_ENABLED = false;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour, computed in int arithmetic well within range before
     * widening to long.
     */
    public static final long DEFAULT_DATA_FETCH_INTERVAL_MS = 60 * 60 * 1000;
    /**
     * 15 * 60 * 1000 = 900,000 ms, fifteen minutes.
     */
    public static final long DEFAULT_EVENT_UPLOAD_INTERVAL_MS = 15 * 60 * 1000;
    public static final boolean DEFAULT_MOCA_DRIVER_ENABLED = true;
    public static final boolean DEFAULT_WIFI_BEACON_ENABLED = true;


    /**
     * Proximity thresholds are read only by the new-format loader; the manifest and legacy paths
     * keep 1 and 5.
     */
    public static final int DEFAULT_PROXIMITY_IMMEDIATE = 1;
    public static final int DEFAULT_PROXIMITY_NEAR = 5;


    /**
     * A value equal to one of these template strings is rejected by its setter: key and secret
     * become null, while the GCM sender keeps its previous value; an error is logged either way.
     */
    private static final String APP_KEY_PLACEHOLDER = "YOUR-MOCA-APP-KEY";
    private static final String APP_SECRET_PLACEHOLDER = "YOUR-MOCA-APP-SECRET";
    private static final String GCM_SENDER_PLACE_HOLDER = "YOUR-GCM-SENDER-ID";


    /**
     * Custom-property prefix of the new format; matching keys are stored with the prefix intact.
     */
    private static final String CUSTOM_PREFIX = "custom.";
    /**
     * Plain keys of the new-format properties file, read only after the legacy parse has thrown a
     * non-MOCAException.
     */
    private static final String APP_KEY = "appKey";
    private static final String APP_SECRET = "appSecret";
    private static final String WIFI_ONLY = "wifiOnly";
    private static final String CACHE_SIZE = "cacheSize";
    private static final String PUSH_VIBRATION = "pushVibration";
    private static final String PUSH_SOUND = "pushSound";
    private static final String LOG_LEVEL = "logLevel";

    private static final String GCM_SENDER = "gcmSender";
    private static final String PROXIMITY_SERVICE = "proximityService";
    private static final String GEO_TRACKING_SERVICE = "geoTrackingService";
    private static final String EVENT_TRACKING_SERVICE = "eventTrackingService";
    private static final String BACKGROUND_LOCATION = "backgroundLocation";
    private static final String REMOTE_PUSH_NOTIFICATIONS_SERVICE = "remotePushNotificationsService";
    private static final String RECO_SERVICE = "recoService";
    private static final String MOCA_DRIVER = "mocaDriver";
    private static final String WIFI_BEACON_DRIVER = "wifiProximity";

    private static final String PROXIMITY_IMMEDIATE = "proximityImmediate";
    private static final String PROXIMITY_NEAR = "proximityNear";

    /**
     * The profile name and the whole Properties object are both handed to BeaconProfileFactory, so
     * a profile can read its own extra keys.
     */
    private static final String BEACON_DETECTION_PROFILE = "beaconProfile";
    private static final String DATA_FETCH_INTERVAL = "dataFetchInterval";
    private static final String EVENT_UPLOAD_INTERVAL = "eventUploadInterval";


    public static final String MOCA_CUSTOM_PUSH_ICON = "moca.CUSTOM_PUSH_ICON";
    /**
     * Shared by the manifest reader and the legacy properties loader for the push vibrate and
     * sound flags and the driver flag.
     */
    public static final String MOCA_PUSH_VIBRATE_ENABLED = "moca.PUSH_VIBRATE_ENABLED";
    public static final String MOCA_PUSH_SOUND_ENABLED = "moca.PUSH_SOUND_ENABLED";
    public static final String MOCA_DRIVER_ENABLED = "moca.MOCA_DRIVER_ENABLED";


    /**
     * Meta-data keys for MOCA SDK configuration
     */
    private static final String MOCA_APP_KEY = "moca.APP_KEY";
    /**
     * Each "moca." key names both a manifest meta-data entry and a legacy properties entry; the
     * presence of the key and secret entries in a Properties object is what selects the legacy
     * layout.
     */
    private static final String MOCA_APP_SECRET = "moca.APP_SECRET";
    private static final String MOCA_LOG_LEVEL = "moca.LOG_LEVEL";
    private static final String MOCA_CACHE_DISK_SIZE_IN_MB = "moca.CACHE_DISK_SIZE_IN_MB";
    private static final String MOCA_DATA_FETCH_INTERVAL_MS = "moca.DATA_FETCH_INTERVAL_MS";
    private static final String MOCA_EVENT_UPLOAD_INTERVAL_MS = "moca.EVENT_UPLOAD_INTERVAL_MS";
    private static final String MOCA_WIFI_ONLY_ENABLED = "moca.WIFI_ONLY_ENABLED";
    private static final String MOCA_AUTOMATIC_PUSH_SETUP_ENABLED = "moca.AUTOMATIC_PUSH_SETUP_ENABLED";
    private static final String MOCA_GEOLOCATION_SERVICE_ENABLED = "moca.GEOLOCATION_SERVICE_ENABLED";
    private static final String MOCA_BACKGROUND_LOCATION_ENABLED = "moca.BACKGROUND_LOCATION_ENABLED";
    private static final String MOCA_INDOOR_LOCATION_TRACKING_ENABLED = "moca.INDOOR_LOCATION_SERVICE_ENABLED";
    private static final String MOCA_PROXIMITY_SERVICE_ENABLED = "moca.PROXIMITY_SERVICE_ENABLED";
    private static final String MOCA_EVENT_TRACKING_SERVICE_ENABLED = "moca.EVENT_TRACKING_SERVICE_ENABLED";
    private static final String MOCA_GCM_SENDER = "moca.GCM_SENDER";
    private static final String MOCA_RECO_SERVICE_ENABLED = "moca.RECO_SERVICE_ENABLED";
    /**
     * Accepted as a custom-property prefix on all three paths.
     */
    private static final String MOCA_CUSTOM_PREFIX = "moca.CUSTOM_";

    /**
     * Its value goes through WifiScanner.Mode.valueOf, so it must match a constant name exactly,
     * case included.
     */
    private static final String WIFI_SCANNING_MODE = "wifiScanningMode";

    /**
     * Fields start at their defaults, so any setting a loader does not read keeps its default
     * value.
     */
    private String _appKey;
    private String _appSecret;
    /**
     * Assigned only through setGcmSender, which stores trimmed, non-blank values other than the
     * template string.
     */
    private String _gcmSender;
    private MOCALogLevel _logLevel = DEFAULT_LOG_LEVEL;
    private int _cacheDiskSizeInMB = DEFAULT_CACHE_DISK_SIZE_IN_MB;
    private long _dataFetchIntervalMs = DEFAULT_DATA_FETCH_INTERVAL_MS;
    private long _eventUploadIntervalMs = DEFAULT_EVENT_UPLOAD_INTERVAL_MS;
    private boolean _pushVibrateEnabled = DEFAULT_PUSH_VIBRATE_ENABLED;
    private boolean _pushSoundEnabled = DEFAULT_PUSH_SOUND_ENABLED;
    private boolean _automaticPushSetupEnabled = DEFAULT_AUTOMATIC_PUSH_SETUP_ENABLED;
    private boolean _proximityServiceEnabled = DEFAULT_PROXIMITY_SERVICE_ENABLED;
    private boolean _indoorTrackingEnabled = DEFAULT_INDOOR_LOCATION_TRACKING_ENABLED;
    private boolean _geoLocationServiceEnabled = DEFAULT_GEOLOCATION_SERVICE_ENABLED;
    private boolean _backgroundLocationEnabled = DEFAULT_BACKGROUND_LOCATION_ENABLED;
    private boolean _eventTrackingServiceEnabled = DEFAULT_EVENT_TRACKING_SERVICE_ENABLED;
    private boolean _wifiOnlyEnabled = DEFAULT_WIFI_ONLY_ENABLED;
    private boolean _recoServiceEnabled = DEFAULT_RECO_SERVICE_ENABLED;
    private boolean _mocaDriverEnabled = DEFAULT_MOCA_DRIVER_ENABLED;
    private boolean _wiFiBeaconEnabled = DEFAULT_WIFI_BEACON_ENABLED;

    private int _proximityImmediateThreshold = DEFAULT_PROXIMITY_IMMEDIATE;
    private int _proximityNearThreshold = DEFAULT_PROXIMITY_NEAR;

    /**
     * Used as the fallback mode name when the property is absent; it must remain a valid Mode
     * constant, since valueOf throws IllegalArgumentException for any other name.
     */
    private static final String DEFAULT_WIFI_SCANNING_MODE = "PASSIVE_SCANNING";


    /**
     * Null until a loader sets it: the manifest and legacy paths install a BalancedBeaconProfile,
     * while the new format asks BeaconProfileFactory.
     */
    private BeaconScanningProfile _beaconProfile;
    /**
     * Set only by the new-format loader, so it stays null after a manifest or legacy load.
     */
    private WifiScanner.Mode wifiScanningMode;

    /**
     * Keys are the full prefixed names, for example "custom.color", and values may be null.
     */
    private Map<String, String> _customProperties = new HashMap<String, String>();

    /**
     * Private constructor, so instances come only from the static loaders.
     */
    private MOCAConfig() {
    }


    public String getGcmSender() {
        return _gcmSender;
    }

    /**
     * Get the default {@link MOCAConfig} settings from AndroidManifest.xml file or MOCA.properties
     *
     * @return A MOCAConfig object with the default settings
     * @throws MOCAException if the configuration cannot be loaded
     */
    public static MOCAConfig getDefault(Application app) throws MOCAException {
        // The result is non-null on every normal return, because both the properties path and the
        // manifest path assign it before returning.
        MOCAConfig cfg = null;
        try {
            // try to load configuration from properties file
            cfg = loadFromProperties(app.getApplicationContext(), MOCA_PROPERTIES_FILE);
        } catch (IOException e) {
            // Reached on any IOException from the file path. That covers an asset that cannot be
            // opened and also a new-format file lacking appKey or appSecret, since that lookup
            // throws IOException out of loadFromProperties.
            MLog.w("\"" + MOCA_PROPERTIES_FILE + "\" file not found. Using \"AndroidManifest.xml\" ");
            // Every exception in this block, including the MOCAExceptions thrown inside it, is
            // caught by the handler at its end. It is rethrown as a new InvalidConfiguration
            // MOCAException whose cause is the original.
            try {
                PackageManager pm = app.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                // The flag requests meta-data, so a null metaData bundle means the manifest
                // declares none, and configuration cannot proceed.
                if (ai == null) {
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Cannot read application meta data " +
                            " from AndroidManifest.xml");
                }
                Bundle bundle = ai.metaData;
                if (bundle == null) {
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Cannot read meta data bundle " +
                            " from AndroidManifest.xml");
                }
                // The key and secret are mandatory: null or whitespace-only values abort the load
                // before any config object is created.
                String appKey = bundle.getString(MOCA_APP_KEY);
                if (appKey == null || appKey.trim().length() == 0) {
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Failed to load MOCA app key '" +
                            MOCA_APP_KEY + "' from AndroidManifest.xml");
                }

                String appSecret = bundle.getString(MOCA_APP_SECRET);
                if (appSecret == null || appSecret.trim().length() == 0) {
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Failed to load MOCA app key '" +
                            MOCA_APP_SECRET + "' from AndroidManifest.xml");
                }
                cfg = new MOCAConfig();
                cfg.setAppKey(appKey);
                cfg.setAppSecret(appSecret);

                // The push-setup flag is read before the sender because it decides whether a
                // sender is mandatory.
                cfg.setAutomaticPushSetupEnabled(bundle.getBoolean(MOCA_AUTOMATIC_PUSH_SETUP_ENABLED,
                                                                   DEFAULT_AUTOMATIC_PUSH_SETUP_ENABLED));
                // The check below uses the local string, not the field, because setGcmSender
                // silently ignores blank input and leaves the field null.
                String gcmSender = bundle.getString(MOCA_GCM_SENDER);
                cfg.setGcmSender(gcmSender);
                if (cfg.isAutomaticPushSetupEnabled()) {
                    if (gcmSender == null || gcmSender.trim().length() == 0) {
                        throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Missing GCM_SENDER" +
                                " property from AndroidManifest.xml. " +
                                "Set this value to your Google API project in order to use push notifications .'");
                    }
                }

                cfg.setEventTrackingServiceEnabled(bundle.getBoolean(MOCA_EVENT_TRACKING_SERVICE_ENABLED,
                                                                     DEFAULT_EVENT_TRACKING_SERVICE_ENABLED));

                cfg.setGeoLocationServiceEnabled(bundle.getBoolean(MOCA_GEOLOCATION_SERVICE_ENABLED,
                                                                   DEFAULT_GEOLOCATION_SERVICE_ENABLED));
                cfg.setWifiOnlyEnabled(bundle.getBoolean(MOCA_WIFI_ONLY_ENABLED,
                                                         DEFAULT_WIFI_ONLY_ENABLED));

                // Background location is forced off when geolocation is off, keeping the rule that
                // background location implies geolocation.
                if (!cfg.isGeoLocationServiceEnabled()) {
                    cfg.setBackgroundLocationEnabled(false);
                } else {
                    cfg.setBackgroundLocationEnabled(bundle.getBoolean(MOCA_BACKGROUND_LOCATION_ENABLED,
                                                                       DEFAULT_BACKGROUND_LOCATION_ENABLED));
                }
                cfg.setProximityServiceEnabled(bundle.getBoolean(MOCA_PROXIMITY_SERVICE_ENABLED,
                                                                 DEFAULT_PROXIMITY_SERVICE_ENABLED));
                cfg.setIndoorLocationTrackingEnabled(bundle.getBoolean(MOCA_INDOOR_LOCATION_TRACKING_ENABLED,
                                                                       DEFAULT_INDOOR_LOCATION_TRACKING_ENABLED));

                // Bundle.getInt returns the default when the key is missing or not stored as an
                // int.
                cfg.setCacheDiskSizeInMB(bundle.getInt(MOCA_CACHE_DISK_SIZE_IN_MB,
                                                       DEFAULT_CACHE_DISK_SIZE_IN_MB));


                // The level name is matched case-insensitively against MOCALogLevel constants; a
                // missing or unknown name yields Info.
                cfg.setLogLevel(
                                getLogLevel(bundle.getString(MOCA_LOG_LEVEL),
                                            DEFAULT_LOG_LEVEL));

                // The intervals are read as strings through the Bundle overload of getLong, so
                // "auto" or unparseable text falls back to the default.
                cfg.setDataFetchIntervalMs(getLong(bundle,
                                                   MOCA_DATA_FETCH_INTERVAL_MS,
                                                   DEFAULT_DATA_FETCH_INTERVAL_MS));

                cfg.setEventUploadIntervalMs(getLong(bundle,
                                                     MOCA_EVENT_UPLOAD_INTERVAL_MS,
                                                     DEFAULT_EVENT_UPLOAD_INTERVAL_MS));
                cfg.setMocaDriverEnabled(bundle.getBoolean(MOCA_DRIVER_ENABLED,
                                                           DEFAULT_MOCA_DRIVER_ENABLED));
                cfg.setRecoServiceEnabled(bundle.getBoolean(MOCA_RECO_SERVICE_ENABLED,
                                                            DEFAULT_RECO_SERVICE_ENABLED));


                // The manifest path always uses the balanced profile and never reads proximity
                // thresholds or the Wi-Fi scanning mode.
                cfg.setBeaconScanningProfile(new BalancedBeaconProfile());

                // get custom properties
                for (String key : bundle.keySet()) {
                    // Keys such as "moca.CUSTOM_theme" are stored under that full name, and
                    // non-string values are stored via toString().
                    if (key.startsWith(MOCA_CUSTOM_PREFIX)) {
                        Object value = bundle.get(key);
                        String vs = value != null ? value.toString() : null;
                        cfg.setCustomProperty(key, vs);
                    }
                }

                cfg.setPushVibrateEnabled(bundle.getBoolean(MOCA_PUSH_VIBRATE_ENABLED,
                                                            DEFAULT_PUSH_VIBRATE_ENABLED));
                cfg.setPushSoundEnabled(bundle.getBoolean(MOCA_PUSH_SOUND_ENABLED,
                                                          DEFAULT_PUSH_SOUND_ENABLED));


            } catch (Exception ex) {
                throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Get MOCA configuration from " +
                        "AndroidManifest.xml failed", ex);

            }
        }
        // Returns whichever path produced a config; failures on the manifest path never reach
        // here, because they surface as MOCAException.
        return cfg;
    }


    /**
     * Reads a numeric setting stored as a string. A null value or "auto" in any case gives the
     * default, and text that Long.parseLong rejects also gives the default, silently. For example,
     * "30000" yields 30000, "AUTO" yields 3600000 for the fetch interval, and "1h" yields the
     * default.
     */
    private static Long getLong(Bundle bundle, String key, long defaultValue) {

        String sVal = bundle.getString(key, null);
        Long value;
        if (sVal == null || "auto".equalsIgnoreCase(sVal)) {
            value = defaultValue;
        } else {
            try {
                value = Long.parseLong(sVal);
            } catch (Exception ex) {
                value = defaultValue;
            }
        }
        return value;
    }


    /**
     * Get default MOCA configuration using the appKey and appSecret, with remote push notifications disabled
     */
    public static MOCAConfig getDefault(String appKey, String appSecret) {
        // Builds a new-format Properties object in memory and runs it through the normal parser,
        // so every other setting takes its default.
        Properties props = new Properties();
        props.setProperty(APP_KEY, appKey);
        props.setProperty(APP_SECRET, appSecret);
        // Push setup is disabled here, so no GCM sender is required and the sender check cannot
        // throw.
        props.setProperty(REMOTE_PUSH_NOTIFICATIONS_SERVICE, "false");


        // This empty config is returned unchanged if parsing throws IOException, leaving key and
        // secret null.
        MOCAConfig cfg = new MOCAConfig();
        try {
            // Only plain keys are set, so the legacy attempt fails on the missing "moca." key and
            // the new-format branch runs. That branch uses PASSIVE_SCANNING and asks the factory
            // for a profile with a null name.
            cfg = loadFromProperties(props);
        } catch (IOException e) {
            MLog.e("AppKey or AppSecret are not valid, please check these values.");
        }

        return cfg;
    }

    /**
     * The context is not used; the call delegates straight to the Properties overload.
     */
    public static MOCAConfig loadFromProperties(@NotNullable Context context, @NotNullable Properties props) throws IOException {
        return loadFromProperties(props);
    }

    /**
     * Load app configuration from a properties file in the app assets
     *
     * @param propFile name of the properties file in the assets folder
     * @throws IOException if the file cannot be read
     */
    public static MOCAConfig loadFromProperties(@NotNullable Context context, @NotNullable String propFile) throws IOException {
        // An empty name is rejected before the assets are touched.
        if (propFile.length() == 0) {
            throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Config file " +
                    "name cannot be an empty String");
        }
        Properties properties = new Properties();
        AssetManager assetManager = context.getAssets();
        // AssetManager.open throws IOException when the asset is absent, which
        // getDefault(Application) turns into the manifest fallback.
        InputStream inputStream = assetManager.open(propFile);
        // The finally block closes the stream even when Properties.load fails, and then the
        // loader's exception propagates.
        try {
            properties.load(inputStream);
        } finally {
            inputStream.close();
        }
        return loadFromProperties(properties);
    }

    /**
     * Load app configuration from a {@link java.util.Properties} object
     *
     * @throws IOException if a required property is missing
     */
    public static MOCAConfig loadFromProperties(@NotNullable Properties props) throws IOException {
        // Format detection works by trial: the legacy layout is tried first, and any
        // non-MOCAException from it means the new layout is used instead.
        MOCAConfig cfg = null;
        try {
            // try to load legacy properties. If it fails, it could contain the new properties
            cfg = loadFromLegacyProperties(null, props);
        } catch (MOCAException mocaEx) {
            // A MOCAException means the legacy file was recognized but invalid, for example push
            // enabled without a sender. It propagates instead of being reparsed as the new format.
            throw mocaEx;
        } catch (Exception ex) {

            // A missing appKey or appSecret throws IOException out of this catch block, and so out
            // of the method.
            String appKey = getRequiredString(props, APP_KEY);
            String appSecret = getRequiredString(props, APP_SECRET);

            cfg = new MOCAConfig();

            cfg.setAppKey(appKey);
            cfg.setAppSecret(appSecret);

            cfg.setGeoLocationServiceEnabled(getBool(props,
                                                     GEO_TRACKING_SERVICE,
                                                     DEFAULT_GEOLOCATION_SERVICE_ENABLED));

            // Background location is read only when geolocation is on; otherwise it is forced
            // false.
            if (cfg.isGeoLocationServiceEnabled()) {
                cfg.setBackgroundLocationEnabled(getBool(props,
                                                         BACKGROUND_LOCATION,
                                                         DEFAULT_BACKGROUND_LOCATION_ENABLED));
            } else {
                cfg.setBackgroundLocationEnabled(false);
            }

            cfg.setEventTrackingServiceEnabled(getBool(props,
                                                       EVENT_TRACKING_SERVICE,
                                                       DEFAULT_EVENT_TRACKING_SERVICE_ENABLED));

            cfg.setWifiOnlyEnabled(getBool(props,
                                           WIFI_ONLY,
                                           DEFAULT_WIFI_ONLY_ENABLED));

            // getInt also falls back, with a warning, when the key is simply absent.
            cfg.setCacheDiskSizeInMB(getInt(props,
                                            CACHE_SIZE,
                                            DEFAULT_CACHE_DISK_SIZE_IN_MB));


            cfg.setLogLevel(
                            getLogLevel(props,
                                        LOG_LEVEL,
                                        DEFAULT_LOG_LEVEL));

            // Unlike the manifest path, "auto" here is not special: it fails to parse and yields
            // the default with a logged warning.
            cfg.setDataFetchIntervalMs(getLong(props,
                                               DATA_FETCH_INTERVAL,
                                               DEFAULT_DATA_FETCH_INTERVAL_MS));

            cfg.setEventUploadIntervalMs(getLong(props,
                                                 EVENT_UPLOAD_INTERVAL,
                                                 DEFAULT_EVENT_UPLOAD_INTERVAL_MS));


            // The push-setup flag defaults to true, so a new-format file must either provide
            // gcmSender or set remotePushNotificationsService=false.
            cfg.setAutomaticPushSetupEnabled(getBool(props,
                                                     REMOTE_PUSH_NOTIFICATIONS_SERVICE,
                                                     DEFAULT_AUTOMATIC_PUSH_SETUP_ENABLED));


            // The empty-string default keeps trim() below from ever seeing null.
            String gcmSender = getString(props,
                                         GCM_SENDER,
                                         "");
            if (cfg.isAutomaticPushSetupEnabled()) {
                if (gcmSender.trim().length() == 0) {
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Missing GCM_SENDER property from " +
                            MOCA_PROPERTIES_FILE + " file " +
                            "Check your " + MOCA_PROPERTIES_FILE + " file, or disable Remote Notifications for this App "
                    );
                }
            }
            cfg.setGcmSender(gcmSender);


            cfg.setPushVibrateEnabled(getBool(props,
                                              PUSH_VIBRATION,
                                              DEFAULT_PUSH_VIBRATE_ENABLED));

            cfg.setPushSoundEnabled(getBool(props,
                                            PUSH_SOUND,
                                            DEFAULT_PUSH_SOUND_ENABLED));


            cfg.setProximityServiceEnabled(getBool(props,
                                                   PROXIMITY_SERVICE,
                                                   DEFAULT_PROXIMITY_SERVICE_ENABLED));

            cfg.setMocaDriverEnabled(getBool(props,
                                             MOCA_DRIVER,
                                             DEFAULT_MOCA_DRIVER_ENABLED));


            // Only this loader reads the proximity thresholds; each is an integer parsed by
            // getInt.
            cfg.setProximityImmediateThreshold(getInt(props,
                                                      PROXIMITY_IMMEDIATE,
                                                      DEFAULT_PROXIMITY_IMMEDIATE));

            cfg.setProximityNearThreshold(getInt(props,
                                                 PROXIMITY_NEAR,
                                                 DEFAULT_PROXIMITY_NEAR));


            cfg.setWifiBeaconEnabled(getBool(props,
                                             WIFI_BEACON_DRIVER,
                                             DEFAULT_WIFI_BEACON_ENABLED));


            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
            // It is thrown from inside the catch block, so it escapes the method uncaught.
            WifiScanner.Mode scanningMode = WifiScanner.Mode.valueOf(getString(props,
                                                                               WIFI_SCANNING_MODE,
                                                                               DEFAULT_WIFI_SCANNING_MODE));
            cfg.setWifiScanningMode(scanningMode);


            cfg.setRecoServiceEnabled(getBool(props,
                                              RECO_SERVICE,
                                              DEFAULT_RECO_SERVICE_ENABLED));


            // Null when the key is absent; the factory decides what profile that yields.
            String beaconProfileName = props.getProperty(BEACON_DETECTION_PROFILE);


            BeaconScanningProfile scanningProfile = BeaconProfileFactory.getBeaconScanningProfile(props, beaconProfileName);
            cfg.setBeaconScanningProfile(scanningProfile);

            // get custom properties
            for (Object prop : props.keySet()) {
                // Keys loaded from a file are Strings, so the cast holds for them; the null check
                // skips nothing in practice but guards startsWith.
                if (prop != null) {
                    String key = (String) prop;
                    // Both prefixes are accepted here; "custom.color=red" is stored under
                    // "custom.color", not "color".
                    if (key.startsWith(CUSTOM_PREFIX) || key.startsWith(MOCA_CUSTOM_PREFIX)) {
                        Object value = props.get(key);
                        String vs = value != null ? value.toString() : null;
                        cfg.setCustomProperty(key, vs);
                    }
                }
            }
        }

        return cfg;
    }


    /**
     * Reads the same "moca." keys as the manifest path, but all values arrive as strings through
     * the Properties helpers. It ignores the context, never sets Wi-Fi mode or thresholds, and
     * accepts only the "moca.CUSTOM_" prefix for custom properties.
     */
    private static MOCAConfig loadFromLegacyProperties(Context context, Properties props) throws IOException {

        MOCAConfig cfg = new MOCAConfig();

        // These throws are the signal that the properties are not in legacy layout;
        // loadFromProperties(Properties) catches them and tries the new keys.
        String appKey = getRequiredString(props, MOCA_APP_KEY);
        String appSecret = getRequiredString(props, MOCA_APP_SECRET);

        cfg.setAppKey(appKey);
        cfg.setAppSecret(appSecret);

        cfg.setAutomaticPushSetupEnabled(getBool(props,
                                                 MOCA_AUTOMATIC_PUSH_SETUP_ENABLED,
                                                 DEFAULT_AUTOMATIC_PUSH_SETUP_ENABLED));

        String gcmSender = getString(props,
                                     MOCA_GCM_SENDER,
                                     "");
        cfg.setGcmSender(gcmSender);
        // This check runs before any other setting is read, so a missing sender aborts the legacy
        // load early with a MOCAException.
        if (cfg.isAutomaticPushSetupEnabled()) {
            if (gcmSender.trim().length() == 0) {
                throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Missing GCM_SENDER" +
                        " property from AndroidManifest.xml. " +
                        "Set this value to your Google API project in order to use push notifications .'");
            }
        }


        cfg.setGeoLocationServiceEnabled(getBool(props,
                                                 MOCA_GEOLOCATION_SERVICE_ENABLED,
                                                 DEFAULT_GEOLOCATION_SERVICE_ENABLED));

        if (cfg.isGeoLocationServiceEnabled()) {
            cfg.setBackgroundLocationEnabled(getBool(props,
                                                     MOCA_BACKGROUND_LOCATION_ENABLED,
                                                     DEFAULT_BACKGROUND_LOCATION_ENABLED));
        } else {
            cfg.setBackgroundLocationEnabled(false);
        }

        cfg.setProximityServiceEnabled(getBool(props,
                                               MOCA_PROXIMITY_SERVICE_ENABLED,
                                               DEFAULT_PROXIMITY_SERVICE_ENABLED));
        cfg.setIndoorLocationTrackingEnabled(getBool(props,
                                                     MOCA_INDOOR_LOCATION_TRACKING_ENABLED,
                                                     DEFAULT_INDOOR_LOCATION_TRACKING_ENABLED));
        cfg.setEventTrackingServiceEnabled(getBool(props,
                                                   MOCA_EVENT_TRACKING_SERVICE_ENABLED,
                                                   DEFAULT_EVENT_TRACKING_SERVICE_ENABLED));
        cfg.setWifiOnlyEnabled(getBool(props,
                                       MOCA_WIFI_ONLY_ENABLED,
                                       DEFAULT_WIFI_ONLY_ENABLED));

        // Values such as "100" parse directly, while absent or malformed values fall back to 100
        // MB with a warning.
        cfg.setCacheDiskSizeInMB(getInt(props,
                                        MOCA_CACHE_DISK_SIZE_IN_MB,
                                        DEFAULT_CACHE_DISK_SIZE_IN_MB));


        cfg.setLogLevel(
                        getLogLevel(props,
                                    MOCA_LOG_LEVEL,
                                    DEFAULT_LOG_LEVEL));

        cfg.setDataFetchIntervalMs(getLong(props,
                                           MOCA_DATA_FETCH_INTERVAL_MS,
                                           DEFAULT_DATA_FETCH_INTERVAL_MS));

        cfg.setEventUploadIntervalMs(getLong(props,
                                             MOCA_EVENT_UPLOAD_INTERVAL_MS,
                                             DEFAULT_EVENT_UPLOAD_INTERVAL_MS));
        cfg.setMocaDriverEnabled(getBool(props,
                                         MOCA_DRIVER_ENABLED,
                                         DEFAULT_MOCA_DRIVER_ENABLED));
        cfg.setRecoServiceEnabled(getBool(props,
                                          MOCA_RECO_SERVICE_ENABLED,
                                          DEFAULT_RECO_SERVICE_ENABLED));


        cfg.setPushVibrateEnabled(getBool(props,
                                          MOCA_PUSH_VIBRATE_ENABLED,
                                          DEFAULT_PUSH_VIBRATE_ENABLED));

        cfg.setPushSoundEnabled(getBool(props,
                                        MOCA_PUSH_SOUND_ENABLED,
                                        DEFAULT_PUSH_SOUND_ENABLED));


        // get custom properties
        for (Object prop : props.keySet()) {
            if (prop != null) {
                String key = (String) prop;
                if (key.startsWith(MOCA_CUSTOM_PREFIX)) {
                    Object value = props.get(key);
                    String vs = value != null ? value.toString() : null;
                    cfg.setCustomProperty(key, vs);
                }
            }
        }
        // Legacy configs always get the balanced profile, installed last after the custom
        // properties.
        cfg.setBeaconScanningProfile(new BalancedBeaconProfile());

        return cfg;
    }

    @Nullable
    public String getAppKey() {
        return _appKey;
    }

    /**
     * Template detection compares exactly; a trimmed or differently cased template string is
     * stored as given.
     */
    protected void setAppKey(@Nullable String appKey) {

        if (APP_KEY_PLACEHOLDER.equals(appKey)) {
            MLog.e("Replace \"" + APP_KEY_PLACEHOLDER + "\" with your App's AppKey. It can be found at " +
                    "https://console.sdk-vendor.example/?utm_source=sdk-error&utm_medium=sdk&utm_campaign=SDK%20Help");
            appKey = null;
        }
        this._appKey = appKey;
    }


    /**
     * Blank or null input returns without touching the field, so an earlier sender survives; the
     * template value is logged and also leaves the field unchanged. Any other value is stored
     * trimmed, so " 123 " becomes "123".
     */
    public void setGcmSender(String gcmSender) {
        if (gcmSender == null || gcmSender.trim().length() == 0) {
            return;
        }

        if (GCM_SENDER_PLACE_HOLDER.equals(gcmSender)) {
            MLog.e("Invalid GCM Sender ID. Please replace it by your actual Sender ID");
        } else {
            _gcmSender = gcmSender.trim();
        }
    }

    @Nullable
    public String getAppSecret() {
        return _appSecret;
    }

    /**
     * Like setAppKey, this replaces the template string with null after logging, so getAppSecret
     * returns null for it.
     */
    protected void setAppSecret(@Nullable String appSecret) {
        if (APP_SECRET_PLACEHOLDER.equals(appSecret)) {
            MLog.e("Replace \"" + APP_SECRET_PLACEHOLDER + "\" with your App's AppSecret. It can be found at " +
                    "https://console.sdk-vendor.example/?utm_source=sdk-error&utm_medium=sdk&utm_campaign=SDK%20Help");
            appSecret = null;
        }
        this._appSecret = appSecret;
    }

    public MOCALogLevel getLogLevel() {
        return _logLevel;
    }

    public void setLogLevel(MOCALogLevel logLevel) {
        this._logLevel = logLevel;
    }

    public int getCacheDiskSizeInMB() {
        return _cacheDiskSizeInMB;
    }

    protected void setCacheDiskSizeInMB(int cacheDiskSizeInMB) {
        this._cacheDiskSizeInMB = cacheDiskSizeInMB;
    }


    public boolean isAutomaticPushSetupEnabled() {
        return _automaticPushSetupEnabled;
    }

    protected void setAutomaticPushSetupEnabled(boolean automaticPushSetupEnabled) {
        this._automaticPushSetupEnabled = automaticPushSetupEnabled;
    }

    public boolean isProximityServiceEnabled() {
        return _proximityServiceEnabled;
    }

    protected void setProximityServiceEnabled(boolean proximityServiceEnabled) {
        this._proximityServiceEnabled = proximityServiceEnabled;
    }

    public boolean isIndoorLocationTrackingEnabled() {
        return _indoorTrackingEnabled;
    }

    protected void setIndoorLocationTrackingEnabled(boolean trackingEnabled) {
        _indoorTrackingEnabled = trackingEnabled;
    }

    public boolean isGeoLocationServiceEnabled() {
        return _geoLocationServiceEnabled;
    }

    protected void setGeoLocationServiceEnabled(boolean geoLocationServiceEnabled) {
        this._geoLocationServiceEnabled = geoLocationServiceEnabled;
    }

    public boolean isEventTrackingServiceEnabled() {
        return _eventTrackingServiceEnabled;
    }

    protected void setEventTrackingServiceEnabled(boolean eventTrackingServiceEnabled) {
        this._eventTrackingServiceEnabled = eventTrackingServiceEnabled;
    }

    public boolean isWiFiOnlyEnabled() {
        return _wifiOnlyEnabled;
    }

    public void setWifiOnlyEnabled(boolean wifiOnlyEnabled) {
        this._wifiOnlyEnabled = wifiOnlyEnabled;
    }

    public boolean isRecoServiceEnabled() {
        return _recoServiceEnabled;
    }

    public void setRecoServiceEnabled(boolean recoServiceEnabled) {
        this._recoServiceEnabled = recoServiceEnabled;
    }

    public long getDataFetchIntervalMs() {
        return _dataFetchIntervalMs;
    }

    public void setDataFetchIntervalMs(long dataFetchIntervalMs) {
        this._dataFetchIntervalMs = dataFetchIntervalMs;
    }

    public long getEventUploadIntervalMs() {
        return _eventUploadIntervalMs;
    }

    public void setEventUploadIntervalMs(long eventUploadIntervalMs) {
        this._eventUploadIntervalMs = eventUploadIntervalMs;
    }

    public void setPushVibrateEnabled(boolean pushVibrateEnabled) {
        this._pushVibrateEnabled = pushVibrateEnabled;
    }

    public boolean isPushVibrateEnabled() {
        return _pushVibrateEnabled;
    }

    public void setPushSoundEnabled(boolean pushSoundEnabled) {
        _pushSoundEnabled = pushSoundEnabled;
    }

    public boolean isPushSoundEnabled() {
        return _pushSoundEnabled;
    }

    public boolean isBackgroundLocationEnabled() {
        return _backgroundLocationEnabled;
    }

    public void setBackgroundLocationEnabled(boolean _backgroundLocationEnabled) {
        this._backgroundLocationEnabled = _backgroundLocationEnabled;
    }

    public boolean isMocaDriverEnabled() {
        return _mocaDriverEnabled;
    }

    public void setMocaDriverEnabled(boolean mocaDriverEnabled) {
        this._mocaDriverEnabled = mocaDriverEnabled;
    }

    public boolean isWiFiBeaconEnabled() {
        return _wiFiBeaconEnabled;
    }

    public void setWifiBeaconEnabled(boolean wifiBeaconEnabled) {
        this._wiFiBeaconEnabled = wifiBeaconEnabled;
    }

    protected void setProximityImmediateThreshold(int proximityImmediateThreshold) {
        this._proximityImmediateThreshold = proximityImmediateThreshold;
    }

    public int getProximityImmediateThreshold() {
        return _proximityImmediateThreshold;
    }

    protected void setProximityNearThreshold(int proximityNearThreshold) {
        this._proximityNearThreshold = proximityNearThreshold;
    }

    public int getProximityNearThreshold() {
        return _proximityNearThreshold;
    }

    public BeaconScanningProfile getBeaconScanningProfile() {
        return _beaconProfile;
    }

    public void setBeaconScanningProfile(@NotNullable BeaconScanningProfile beaconProfile) {
        this._beaconProfile = beaconProfile;
    }

    public WifiScanner.Mode getWifiScanningMode() {
        return wifiScanningMode;
    }

    public void setWifiScanningMode(WifiScanner.Mode scanningMode) {
        this.wifiScanningMode = scanningMode;
    }


    @Nullable
    public String getCustomProperty(String customKey) {
        // The lookup needs the full stored key including its prefix, for example
        // "moca.CUSTOM_theme".
        return _customProperties.get(customKey);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" give false. A
     * missing key or a stored null value returns defaultValue.
     */
    public boolean getCustomBoolProperty(String customKey, boolean defaultValue) {
        String vs = _customProperties.get(customKey);
        if (vs != null) {
            return Boolean.parseBoolean(vs);
        }

        return defaultValue;
    }


    /**
     * Returns the platform constant for API level 15.
     */
    public int minSdkVersion() {
        return Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }


    /**
     * Scans the enum for a case-insensitive name match; a null or unknown string never matches, so
     * defLevel is returned.
     */
    private static MOCALogLevel getLogLevel(Properties props, String propName, MOCALogLevel defLevel) {
        String strLevel = props.getProperty(propName);
        MOCALogLevel logLevel = defLevel;
        for (MOCALogLevel level : MOCALogLevel.values()) {
            if (level.name().equalsIgnoreCase(strLevel)) {
                logLevel = level;
                break;
            }
        }

        return logLevel;
    }

    /**
     * Same matching as the Properties overload, for a value already fetched from the manifest
     * bundle.
     */
    private static MOCALogLevel getLogLevel(String strLevel, MOCALogLevel defLevel) {
        MOCALogLevel logLevel = defLevel;
        for (MOCALogLevel level : MOCALogLevel.values()) {
            if (level.name().equalsIgnoreCase(strLevel)) {
                logLevel = level;
                break;
            }
        }

        return logLevel;
    }


    /**
     * A missing property makes Integer.valueOf(null) throw NumberFormatException, so absence also
     * logs a warning before the default is used. Surrounding whitespace is not trimmed, so " 5"
     * also falls back.
     */
    private static int getInt(Properties properties, String propName, int defaultValue) {
        String intValue = properties.getProperty(propName);
        int result = defaultValue;
        try {
            result = Integer.valueOf(intValue);
        } catch (NumberFormatException e) {
            MLog.w("Expected integer value of property '" + propName + "'. Using default.");
        }
        return result;
    }

    /**
     * Same rules as getInt: absent, "auto", or malformed text all yield defaultValue plus a
     * warning.
     */
    private static long getLong(Properties properties, String propName, long defaultValue) {
        String longValue = properties.getProperty(propName);
        long result = defaultValue;
        try {
            result = Long.valueOf(longValue);
        } catch (NumberFormatException e) {
            MLog.w("Expected long value of property '" + propName + "'. Using default.");
        }
        return result;
    }

    /**
     * A present value is true only when it equals "true" ignoring case; "yes" gives false rather
     * than the default.
     */
    private static boolean getBool(Properties properties, String propName, boolean defaultValue) {
        String value = properties.getProperty(propName);
        return value != null ? Boolean.valueOf(value) : defaultValue;
    }

    /**
     * Throws IOException, not MOCAException, because callers use this exception to tell the two
     * file layouts apart.
     */
    private static String getRequiredString(Properties properties, String propName) throws IOException {
        String value = properties.getProperty(propName);
        if (value == null) {
            throw new IOException("Missing property " + propName);
        }
        return value;
    }

    /**
     * Returns the raw value untrimmed, or defaultValue when the property is absent.
     */
    @NonNull
    private static String getString(@NotNullable Properties properties, @NotNullable String propName, @NotNullable
    String defaultValue) {
        String value = properties.getProperty(propName);
        return value != null ? value : defaultValue;
    }


    /**
     * A null key is rejected and a null value is allowed; a repeated key overwrites the earlier
     * value.
     */
    public void setCustomProperty(@NotNullable String key, @Nullable String value) {
        if (key == null) {
            throw new IllegalArgumentException("Custom key must not be null");
        }
        _customProperties.put(key, value);
    }

}

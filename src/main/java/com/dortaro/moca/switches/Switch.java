package com.dortaro.moca.switches;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.utils.MLog;

/**
 * Common class for all MOCA switches that control on/off state of particular services.
 * Switches can be turned on and off using code (e.g. {@link #start()} method); the initial
 * state comes from the current {@link com.dortaro.moca.MOCAConfig}.
 * Implementing class needs to provide additional functionality related to the service.
 */
public abstract class Switch {

    private final String _name;
    private final String _key;

    /**
     * preferenceKey is stored in the default SharedPreferences, so each switch needs a distinct
     * key.
     */
    protected Switch(String name, String preferenceKey) {
        _name = name;
        _key = preferenceKey;
    }

    public String getName() {
        return _name;
    }

    /**
     * Get preference key used by {@link #setOn(boolean)} and {@link #isOn(boolean)}
     */
    protected String getKey() {
        return _key;
    }

    /**
     * Get whether feature is enabled or disabled in the Switch.
     * Uses the state stored by start/stop, falling back to the MOCA configuration
     * when no state has been stored.
     * @return true if service is set to ON, false otherwise.
     */
    public boolean isEnabled() {
        // The config value applies only until start or stop stores a state. After that, the stored
        // value wins.
        MOCAConfig config = MOCA.getLibContext().getConfig();
        boolean defaultValue = getEnabledInConfig(config);
        return isOn(defaultValue);
    }

    /**
     * Returns status message about service condition (Unavailable/Stopped/Running)
     */
    public String getStatusString() {
        // Availability is checked first, so an unavailable service reports "Unavailable" even if
        // isRunning is true.
        if (!isAvailable()) {
            return "Unavailable";
        }
        else {
            return isRunning() ? "Running" : "Stopped";
        }
    }

    /**
     * Get whether service controlled by this switch is enabled in the MOCA config
     * @param config Current MOCA configuration
     * @return value from the config.
     */
    public abstract boolean getEnabledInConfig(MOCAConfig config);

    /**
     * Get whether service controlled by this switch is available on this device
     * @return true if service can be started on this device.
     */
    public abstract boolean isAvailable();

    /**
     * Get whether service is permitted (by the user)
     * @return True, if the service may be started
     */
    public abstract boolean isPermitted();

    /**
     * Get whether service controlled by this switch is running
     * @return true if service is running.
     */
    public abstract boolean isRunning();

    /**
     * Set state of the service to the given value
     * @param onOff If true, start service, otherwise stop service.
     * @return true, if service was switched on/off
     * @throws com.dortaro.moca.MOCAException if error occurred
     */
    public boolean setEnabled(boolean onOff) {
        try {
            if (onOff) {
                return start();
            }
            else {
                return stop();
            }
        }
        catch (Exception e) {
            // The error code depends on the requested direction. The original exception is kept as
            // the cause.
            MOCAException.ErrorCode code = onOff ?
                    MOCAException.ErrorCode.ServiceStartFailed : MOCAException.ErrorCode.ServiceStopFailed;
            throw new MOCAException(code, "Service " + _name + " failed", e);
        }
    }

    /**
     * Start and enable the service. If service is already running, NOP. Otherwise perform
     * service-specific initialization and start.
     * @return true if service is running or was started, false if it is not available or not permitted.
     */
    public boolean start() {
        // The on state is stored before any check, so start stays recorded as on even when it
        // returns false for an unavailable or unpermitted service. isEnabled then stays true, and
        // initServices tries again later.
        setOn(true);
        if (isRunning()) {
            return true;
        }
        else if (!isAvailable()) {
            MLog.w("Service " + _name + " not available on this device.");
            return false;
        }
        else if (!isPermitted()) {
            MLog.w("Service " + _name + " was not permitted by the user. Service is disabled now.");
            return false;
        }
        else {
            MLog.d("Starting service " + _name);
            startService();
            return true;
        }
    }

    /**
     * Stop the service (if running). Disables it (so it is stopped when MOCA is started next time).
     * @return always true.
     */
    public boolean stop() {
        // The off state is stored first, so the service stays disabled at the next start even if
        // stopService throws.
        setOn(false);
        if (isRunning()){
            MLog.d("Stopping service " + _name);
            stopService();
        }
        return true;
    }

    /**
     * Start service and ignore any exceptions by logging them and returning false.
     * Used when multiple services need to be started and failure to start one of them should not stop the rest.
     */
    public boolean safeStart() {
        try {
            return start();
        }
        catch (Exception e) {
            MLog.e("Start service " + _name + " failed. Service will not be used.", e);
            return false;
        }
    }

    /**
     * Stop service and ignore any exceptions (log & continue).
     * @return Whether stopping service succeeded.
     */
    public boolean safeStop(){
        try {
            return stop();
        }
        catch (Exception e) {
            MLog.e("Stop service " + _name + " failed. Ignore & continue.", e);
            return false;
        }
    }

    /**
     * Start the service controlled by this switch. Service will be started when
     * {@link #isPermitted()} returns true.
     */
    protected abstract void startService();

    /**
     * Stop the service controlled by this switch
     */
    protected abstract void stopService();

    /**
     * Any failure reading preferences returns defaultValue.
     */
    protected boolean isOn(boolean defaultValue) {
        boolean enabled = defaultValue;
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    MOCA.getApplicationContext());
            enabled = prefs.getBoolean(_key, defaultValue);
        }
        catch (Exception e) {
            // Ignore
        }
        return enabled;
    }

    protected void setOn(boolean on) {
        // Unlike isOn, failures here propagate. setEnabled wraps them, and safeStart or safeStop
        // log them.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                MOCA.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(_key, on);
        // apply writes to disk in the background. The new value is visible to isOn at once.
        editor.apply();
    }

}

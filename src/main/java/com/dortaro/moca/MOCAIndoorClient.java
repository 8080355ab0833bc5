package com.dortaro.moca;

import android.location.Location;

/**
 * An indoor location session. Start it to receive fixes through its {@link Listener}.
 */
public interface MOCAIndoorClient {

    /**
     * Receives indoor fixes and status.
     */
    interface Listener {

        void onLocationChanged(Location location);

        void onError(Error error, String message);

        void onWarning(Warning warning, String message);

        void onSyncCompleted();
    }

    /**
     * Fatal indoor errors.
     */
    enum Error {
        Unknown, InvalidApiKey, PermissionDenied, NetworkError
    }

    /**
     * Non-fatal indoor conditions.
     */
    enum Warning {
        Unknown, LowAccuracy, BluetoothOff, LocationOff
    }

    /**
     * Positioning power modes.
     */
    enum PowerMode {
        LOW, HIGH
    }

    void start();

    void stop();

    void close();

    void setPowerMode(PowerMode mode);
}

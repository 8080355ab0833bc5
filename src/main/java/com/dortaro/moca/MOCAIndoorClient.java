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
        InvalidApiKey
    }

    /**
     * Non-fatal indoor conditions; the NAO client reports none.
     */
    enum Warning {
    }

    /**
     * Positioning power mode set on a client; without one it positions at full power.
     */
    enum PowerMode {
        LOW
    }

    void start();

    void stop();

    void close();

    void setPowerMode(PowerMode mode);
}

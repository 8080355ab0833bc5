package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCA;

/**
 * A source of proximity events (beacons, Wi-Fi). Implementations are created by class name and
 * need a public no-arg constructor.
 */
public interface ProximityDriver {

    void initialize(MOCA.LibContext libContext, String config);

    void start();

    void stop();

    boolean isRunning();

    void update(ProximityData data);

    ProximityEventListener getEventsListener();

    void setEventsListener(ProximityEventListener listener);
}

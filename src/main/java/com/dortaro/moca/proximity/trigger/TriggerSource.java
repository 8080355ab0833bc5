package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCARegion;

/**
 * The region that made a trigger fire.
 */
public class TriggerSource {

    private final MOCARegion _region;

    public TriggerSource(MOCARegion region) {
        _region = region;
    }

    /**
     * The source region when it is a beacon, otherwise null (zone triggers give null).
     */
    public MOCABeacon getBeacon() {
        return _region instanceof MOCABeacon ? (MOCABeacon) _region : null;
    }
}

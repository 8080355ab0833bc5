package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximityService;

/**
 * Internal event bus from the model and the drivers to the proximity manager: the public events
 * plus the campaign run request and beacon sightings.
 */
public interface ProximityEventListener extends MOCAProximityService.EventListener {

    /**
     * Asks for the campaigns to be evaluated after a state change.
     */
    void onRunCampaign();

    void didBeginSighting(MOCABeacon beacon);

    /**
     * @param dwellTime seconds the beacon stayed in range
     */
    void didEndSighting(MOCABeacon beacon, double dwellTime);
}

/*
 * Read-only view of a zone: its beacons, place, floor, shape and labels, plus the current and
 * previous region state and when the current one began.
 */
package com.dortaro.moca;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A zone inside a place, made of beacons.
 */
public interface MOCAZone extends MOCARegion {

    List<MOCABeacon> getBeacons();

    String getCategory();

    MOCARegionState getCurrentState();

    Date getCurrentStateTime();

    MOCARegionState getPreviousState();

    int getFloorNumber();

    MOCAPlace getPlace();

    String getProvider();

    JSONObject getShape();

    Set<MOCALabel> getLabels();
}

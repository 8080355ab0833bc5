package com.dortaro.moca.proximity;

/**
 * Adapts the beacon library's monitor and range callbacks for one region to its MOCA Beacon.
 * Ranged samples are matched by key, built like the driver's: "uuid;major;minor;" in lower case
 * with major and minor unsigned.
 */
public class BeaconRegion {

    private final Beacon _beacon;
    private final String _key;

    public BeaconRegion(String uniqueId, Beacon beacon) {
        _beacon = beacon;
        _key = beacon.getProximityUUID().toString().toLowerCase() + ";"
                + (beacon.getMajor() & 0xFFFF) + ";" + (beacon.getMinor() & 0xFFFF) + ";";
    }

    /**
     * Proximity comes from ranging, so entering the region alone changes nothing.
     */
    public void didEnterRegion() {
    }

    public void didExitRegion() {
        _beacon.updateState(null);
    }

    /**
     * Returns true when the sample for this region's beacon changed the beacon's state. A
     * sample-less cycle changes nothing; leaving is reported by didExitRegion.
     */
    public boolean didRangeBeacons(BeaconState[] states) {
        for (BeaconState state : states) {
            if (_key.equals(state.getKey())) {
                return _beacon.updateState(state);
            }
        }
        return false;
    }

    public void didStartRanging() {
    }

    public void didStopRanging() {
        _beacon.updateState(null);
    }
}

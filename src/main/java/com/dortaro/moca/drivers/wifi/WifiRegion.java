package com.dortaro.moca.drivers.wifi;

/**
 * A monitored Wi-Fi access point (BSSID) with its detection threshold and the last RSSI seen.
 */
public class WifiRegion {

    private final String _id;
    private final String _bssid;
    private final int _detectionThreshold;
    private int _rssi;

    private WifiRegion(Builder builder) {
        _id = builder._id;
        _bssid = builder._bssid;
        _detectionThreshold = builder._detectionThreshold;
    }

    public String getId() {
        return _id;
    }

    public String getBssid() {
        return _bssid;
    }

    /**
     * Minimum RSSI (dBm) at which the region counts as detected.
     */
    public int getDetectionThreshold() {
        return _detectionThreshold;
    }

    public int getRSSI() {
        return _rssi;
    }

    public void setRSSI(int rssi) {
        _rssi = rssi;
    }

    /**
     * Builds a WifiRegion. Regions are matched by BSSID alone, so the SSID and venue name given
     * are not kept.
     */
    public static class Builder {
        private final String _id;
        private String _bssid;
        private int _detectionThreshold;

        public Builder(String id) {
            _id = id;
        }

        public Builder setBSSID(String bssid) {
            _bssid = bssid;
            return this;
        }

        public Builder setSSID(String ssid) {
            return this;
        }

        public Builder setVenueName(String venueName) {
            return this;
        }

        public Builder setMinDetectionThreshold(int threshold) {
            _detectionThreshold = threshold;
            return this;
        }

        public WifiRegion build() {
            return new WifiRegion(this);
        }
    }
}

package com.dortaro.moca.drivers.wifi;

/**
 * A monitored Wi-Fi access point (BSSID) with its detection threshold and the last RSSI seen.
 */
public class WifiRegion {

    private final String _id;
    private final String _bssid;
    private final String _ssid;
    private final String _venueName;
    private final int _detectionThreshold;
    private int _rssi;

    private WifiRegion(Builder builder) {
        _id = builder._id;
        _bssid = builder._bssid;
        _ssid = builder._ssid;
        _venueName = builder._venueName;
        _detectionThreshold = builder._detectionThreshold;
    }

    public String getId() {
        return _id;
    }

    public String getBssid() {
        return _bssid;
    }

    public String getSsid() {
        return _ssid;
    }

    public String getVenueName() {
        return _venueName;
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
     * Builds a WifiRegion.
     */
    public static class Builder {
        private final String _id;
        private String _bssid;
        private String _ssid;
        private String _venueName;
        private int _detectionThreshold;

        public Builder(String id) {
            _id = id;
        }

        public Builder setBSSID(String bssid) {
            _bssid = bssid;
            return this;
        }

        public Builder setSSID(String ssid) {
            _ssid = ssid;
            return this;
        }

        public Builder setVenueName(String venueName) {
            _venueName = venueName;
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

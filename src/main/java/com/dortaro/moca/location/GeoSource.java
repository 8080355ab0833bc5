package com.dortaro.moca.location;

/**
 * Integer codes for the source that provided a location.
 */
public interface GeoSource {
    // Location was provided by the Mobile OS location service
    int MOBILE_OS_LOCATION_SERVICE = 0;
    // Location was provided by the indoor location service
    int MOBILE_INDOOR_LOCATION_SERVICE = 1;
    // Location was provided by a Wi-Fi location service
    int WIFI_LOCATION_SERVICE = 2;
}

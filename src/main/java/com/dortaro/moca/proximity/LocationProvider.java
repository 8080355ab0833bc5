package com.dortaro.moca.proximity;

import org.json.JSONObject;

/**
 * Indoor location and floor-plan settings of a place: the provider access key and the map id.
 */
public class LocationProvider {

    private final String _accessKey;
    private final String _mapId;

    public LocationProvider(JSONObject json) {
        _accessKey = json.optString("accessKey", null);
        _mapId = json.optString("mapId", null);
    }

    public String getAccessKey() {
        return _accessKey;
    }

    public String getMapId() {
        return _mapId;
    }
}

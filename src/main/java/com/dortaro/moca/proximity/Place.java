package com.dortaro.moca.proximity;

import android.location.Location;

import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.location.GeoFence;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A venue with an optional circular geofence, its zones, an optional indoor-location / floor-plan
 * provider and an Inside/Outside state. Two places are equal when id, name and geofence are equal,
 * so a fetch that leaves them unchanged does not rebuild the fences.
 */
public class Place implements MOCAPlace {

    private String _id;
    private String _name;
    private String _geoFenceJson;
    private GeoFence _geoFence;
    private LocationProvider _locationProvider;
    private final List<Zone> _zones = new ArrayList<>();
    private ProximityEventListener _listener;
    private MOCARegionState _currentState = MOCARegionState.Unknown;
    private Date _currentStateTime;

    /**
     * Reads id, name, the optional "geofence" {lat, lng, radius (m)}, the optional
     * "locationProvider" and the "zones" (Zone.fromJson). Labels must already be in the resolver.
     */
    public static Place fromJson(JSONObject json, Resolver resolver) throws JSONException {
        Place place = new Place();
        place._id = json.getString("id");
        place._name = json.getString("name");
        JSONObject fence = json.optJSONObject("geofence");
        if (fence != null) {
            Location center = new Location("moca");
            center.setLatitude(fence.getDouble("lat"));
            center.setLongitude(fence.getDouble("lng"));
            place._geoFence = new GeoFence(center, fence.getDouble("radius"));
            place._geoFenceJson = fence.toString();
        }
        JSONObject provider = json.optJSONObject("locationProvider");
        if (provider != null) {
            place._locationProvider = new LocationProvider(provider);
        }
        JSONArray zones = json.optJSONArray("zones");
        for (int i = 0; zones != null && i < zones.length(); i++) {
            place._zones.add(Zone.fromJson(zones.getJSONObject(i), place, resolver));
        }
        return place;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    public List<Zone> getZones() {
        return _zones;
    }

    public MOCAGeoFence getGeoFence() {
        return _geoFence;
    }

    public LocationProvider getLocationProvider() {
        return _locationProvider;
    }

    /**
     * The floor plan comes from the same provider settings (access key and map id).
     */
    public LocationProvider getFloorplanProvider() {
        return _locationProvider;
    }

    public boolean hasIndoorLocation() {
        return _locationProvider != null;
    }

    public MOCARegionState getCurrentState() {
        return _currentState;
    }

    public Date getCurrentStateTime() {
        return _currentStateTime;
    }

    public void setListener(ProximityEventListener listener) {
        _listener = listener;
    }

    /**
     * Like Zone.updateState: true only on a real change, which is stamped; entering Inside fires
     * didEnterPlace and Outside fires didExitPlace.
     */
    public boolean updateState(MOCARegionState newState) {
        if (newState == _currentState) {
            return false;
        }
        _currentStateTime = new Date();
        _currentState = newState;
        if (_listener != null) {
            if (newState == MOCARegionState.Inside) {
                _listener.didEnterPlace(this);
            } else if (newState == MOCARegionState.Outside) {
                _listener.didExitPlace(this);
            }
        }
        return true;
    }

    /**
     * Zones that are Inside change with events; the others are set silently.
     */
    public void setAllZonesToState(MOCARegionState state) {
        for (Zone zone : _zones) {
            if (zone.getCurrentState() == MOCARegionState.Inside) {
                zone.updateState(state);
            } else {
                zone.setCurrentState(state);
            }
        }
    }

    /**
     * Entering a zone means being inside its place.
     */
    public void didEnterZone(Zone zone) {
        updateState(MOCARegionState.Inside);
    }

    /**
     * A place without a geofence is left when none of its zones is Inside any more; a fenced place
     * is left by its geofence.
     */
    public void didExitZone(Zone zone) {
        if (_geoFence != null) {
            return;
        }
        for (Zone z : _zones) {
            if (z.getCurrentState() == MOCARegionState.Inside) {
                return;
            }
        }
        updateState(MOCARegionState.Outside);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Place)) {
            return false;
        }
        Place other = (Place) o;
        return Objects.equals(_id, other._id) && Objects.equals(_name, other._name)
                && Objects.equals(_geoFenceJson, other._geoFenceJson);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_id, _name, _geoFenceJson);
    }
}

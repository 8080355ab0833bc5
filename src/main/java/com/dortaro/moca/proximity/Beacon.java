package com.dortaro.moca.proximity;

import android.os.SystemClock;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A physical or Wi-Fi beacon and its proximity state machine. A known proximity after Unknown
 * enters range and begins a sighting; Unknown ends both and reports the dwell time in seconds;
 * a change between known proximities is a proximity change. Entering and leaving range is passed
 * on to the beacon's zone.
 */
public class Beacon implements MOCABeacon {

    private String _id;
    private String _name;
    private UUID _proximityUUID;
    private int _major;
    private int _minor;
    private String _provider;
    private String _code;
    private String _description;
    private Zone _zone;
    private ProximityEventListener _listener;
    private MOCAProximity _proximity = MOCAProximity.Unknown;
    private MOCAProximity _previousProximity = MOCAProximity.Unknown;
    private long _sightingStartMs;

    /**
     * Reads id, name, uuid, major, minor, provider, code, description and zoneId; the beacon is
     * added to its zone when the resolver knows that zone.
     */
    public static Beacon fromJson(JSONObject json, Resolver resolver) throws JSONException {
        Beacon beacon = new Beacon();
        beacon._id = json.getString("id");
        beacon._name = json.optString("name", null);
        String uuid = json.optString("uuid", null);
        beacon._proximityUUID = uuid != null ? UUID.fromString(uuid) : null;
        beacon._major = json.optInt("major");
        beacon._minor = json.optInt("minor");
        beacon._provider = json.optString("provider", null);
        beacon._code = json.optString("code", null);
        beacon._description = json.optString("description", null);
        Zone zone = (Zone) resolver.getZoneById(json.optString("zoneId", null));
        if (zone != null) {
            zone.addBeacon(beacon);
        }
        return beacon;
    }

    /**
     * A null state, or one with Unknown proximity, means out of range. Returns true when the
     * proximity changed.
     */
    public boolean updateState(BeaconState state) {
        MOCAProximity proximity = state != null ? state.getProximity() : MOCAProximity.Unknown;
        if (proximity == _proximity) {
            return false;
        }
        _previousProximity = _proximity;
        _proximity = proximity;
        if (_previousProximity == MOCAProximity.Unknown) {
            _sightingStartMs = SystemClock.elapsedRealtime();
            if (_listener != null) {
                _listener.didEnterRange(this, proximity);
                _listener.didBeginSighting(this);
            }
            if (_zone != null) {
                _zone.didEnterBeacon();
            }
        } else if (proximity == MOCAProximity.Unknown) {
            double dwellSeconds = (SystemClock.elapsedRealtime() - _sightingStartMs) / 1000.0;
            if (_listener != null) {
                _listener.didExitRange(this);
                _listener.didEndSighting(this, dwellSeconds);
            }
            if (_zone != null) {
                _zone.didExitBeacon();
            }
        } else if (_listener != null) {
            _listener.didBeaconProximityChange(this, _previousProximity, proximity);
        }
        return true;
    }

    public void setListener(ProximityEventListener listener) {
        _listener = listener;
    }

    @Override
    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public UUID getProximityUUID() {
        return _proximityUUID;
    }

    /**
     * Major and minor as given by the data; the driver maps negative values to unsigned.
     */
    public int getMajor() {
        return _major;
    }

    public int getMinor() {
        return _minor;
    }

    public String getProvider() {
        return _provider;
    }

    /**
     * The BSSID of a Wi-Fi beacon.
     */
    public String getCode() {
        return _code;
    }

    /**
     * For a Wi-Fi beacon, its RSSI detection threshold as text.
     */
    public String getDescription() {
        return _description;
    }

    public Zone getZone() {
        return _zone;
    }

    public void setZone(Zone zone) {
        _zone = zone;
    }

    public MOCAPlace getPlace() {
        return _zone != null ? _zone.getPlace() : null;
    }

    @Override
    public MOCAProximity getProximity() {
        return _proximity;
    }

    public MOCAProximity getPreviousProximity() {
        return _previousProximity;
    }
}

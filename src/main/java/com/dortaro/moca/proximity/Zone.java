/*
 * Represents one proximity zone of a place: fromJson builds it from a server record, and it then
 * holds the zone's beacons, labels and a current and previous region state. Beacon proximity
 * changes reach it through didEnterBeacon and didExitBeacon. These work out Inside, Outside or
 * Unknown from the proximity of all its beacons and pass the result to updateState. Only a real
 * change of state stamps the time and sends an enter or exit event to the owning place, then to
 * each label, then to the listener. Equality and hashing use the id alone.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.JsonUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone extends PropertyContainer implements MOCAZone {

    /**
     * Zone properties
     */
    private Date _currentStateTime = null;
    private String _id;
    private String _name;
    private int _floorNumber = 0;
    private Place _place;
    private String _category;
    private String _provider;
    private JSONObject _shape;
    private ProximityEventListener _listener;
    /**
     * Live list handed out by getBeacons and replaced wholesale by setBeacons; addBeacon appends
     * to whichever list is current at the time.
     */
    private List<MOCABeacon> _beacons = new LinkedList<MOCABeacon>();
    /**
     * Starts as an empty read-only set so that getLabels and the event loops over labels work
     * before any labels are set.
     */
    private Set<MOCALabel> _labels = Collections.unmodifiableSet(new HashSet<MOCALabel>());
    /**
     * Both states start as Unknown; updateState copies the current state into the previous one on
     * every call, whether or not the state changes.
     */
    private MOCARegionState _previousState = MOCARegionState.Unknown;
    private MOCARegionState _currentState = MOCARegionState.Unknown;

    /**
     * Constants for configuration keys
     */
    private static final String MOCA_ZONE_ID_KEY = "zoneId";
    /**
     * fromJson reads the name, floor, category, provider, shape, label ids and properties from
     * inside this nested object, and only the id from the top level.
     */
    private static final String MOCA_ZONE_CONFIG_KEY = "config";
    private static final String MOCA_ZONE_NAME_KEY = "name";
    private static final String MOCA_ZONE_ENABLED_KEY = "enabled";
    private static final String MOCA_ZONE_LABEL_IDS_KEY = "labelIds";
    private static final String MOCA_ZONE_PROPERTIES_KEY = "properties";
    private static final String MOCA_ZONE_CATEGORY_KEY = "category";
    private static final String MOCA_ZONE_PROVIDER = "provider";
    private static final String MOCA_ZONE_FLOOR_NUMBER = "floorNumber";
    /**
     * The shape is stored in the record as a JSON text string, which fromJson parses into an
     * object.
     */
    private static final String MOCA_ZONE_SHAPE = "shapeJson";
    private static final String MOCA_ZONE_CREATED_AT = "createdAt";

    @Override
    public Type getType() {
        return MOCARegion.Type.Zone;
    }

    /**
     * Builds a zone from its server record. The id, the config object and its name are required,
     * and org.json's getters throw JSONException when they are missing. Floor defaults to 0;
     * category, provider and shape default to null, and labels to the empty set. The state time is
     * set to the moment of creation while the state itself stays Unknown.
     */
    public static Zone fromJson(JSONObject json, Place place, Resolver resolver) throws JSONException {
        Zone zone = new Zone();

        // set zone id
        final String id = json.getString(Zone.MOCA_ZONE_ID_KEY);
        // An id made only of spaces, such as "  ", is rejected as well as an empty one.
        if (id == null || id.trim().length() == 0) {
            throw new JSONException("invalid zone id");
        }
        zone.setId(id);

        // set data from config
        final JSONObject cfgObj = json.getJSONObject(MOCA_ZONE_CONFIG_KEY);
        if (cfgObj == null) {
            throw new JSONException("invalid zone config");
        }
        final String name = cfgObj.getString(MOCA_ZONE_NAME_KEY);
        zone.setName(name);

        zone.setPlace(place);

        final int floorNumber = cfgObj.optInt(Zone.MOCA_ZONE_FLOOR_NUMBER, 0);
        zone.setFloorNumber(floorNumber);

        final String category = cfgObj.optString(Zone.MOCA_ZONE_CATEGORY_KEY, null);
        zone.setCategory(category);

        final String provider = cfgObj.optString(Zone.MOCA_ZONE_PROVIDER, null);
        zone.setProvider(provider);

        // A missing or empty string leaves the shape null; text that is not valid JSON makes the
        // JSONObject constructor throw, so the whole zone fails to load.
        final String shapeString = cfgObj.optString(Zone.MOCA_ZONE_SHAPE, null);
        if (shapeString != null && shapeString.length() > 0) {
            final JSONObject shape = new JSONObject(shapeString);
            zone.setShape(shape);
        }

        zone.setCurrentStateTime(new Date());

        JSONArray labelIdsArr = cfgObj.optJSONArray(Zone.MOCA_ZONE_LABEL_IDS_KEY);
        if (labelIdsArr != null) {
            // Label ids are looked up through the resolver, and the resulting set replaces the
            // empty default.
            Set<String> labelIds = JsonUtils.toStringSet(labelIdsArr);
            Set<MOCALabel> labels = resolver.getLabelsByIds(labelIds);
            zone.setLabels(labels);
        }

        JSONObject propertiesObj = cfgObj.optJSONObject(Zone.MOCA_ZONE_PROPERTIES_KEY);
        if (propertiesObj != null) {
            // Free-form properties are converted to a map and added to the zone's property
            // container.
            zone.putAll(JsonUtils.jsonToMap(propertiesObj));
        }

        return zone;
    }

    /**
     * Returns false only for a null beacon. A beacon whose zone already equals this one is not
     * appended again, but the method still returns true. Any other beacon is pointed at this zone
     * and appended.
     */
    public boolean addBeacon(Beacon beacon) {
        boolean added = true;
        if (beacon == null) {
            added = false;
        } else if (beacon.getZone() == null || !beacon.getZone().equals(this)) {
            beacon.setZone(this);
            _beacons.add(beacon);
        }
        return added;
    }

    /**
     * Called when a beacon comes into range. The zone becomes Inside as soon as one beacon has a
     * known proximity; if none does, the state is left as it was, so no exit can be raised here.
     */
    protected void didEnterBeacon() {
        for (MOCABeacon b : _beacons)
            if (b.getProximity() != MOCAProximity.Unknown) {
                updateState(MOCARegionState.Inside);
                break;
            }
    }

    /**
     * Called when a beacon goes out of range. Any beacon still at a known proximity keeps the zone
     * Inside. If every beacon is Unknown the zone goes Outside; for example, two Unknown beacons
     * give unknowns = 2, which leads to Outside. With no beacons at all the counter stays 0, and
     * the state becomes Unknown, which raises no event.
     */
    protected void didExitBeacon() {
        int unknowns = 0;
        for (MOCABeacon beacon : _beacons) {
            if (beacon.getProximity() != MOCAProximity.Unknown) {
                updateState(MOCARegionState.Inside);
                return;
            }
            unknowns++;
        }
        if (unknowns > 0)
            updateState(MOCARegionState.Outside);
        else
            updateState(MOCARegionState.Unknown);
    }

    /**
     * Counts the beacons whose proximity is anything but Unknown; the result is 0 for an empty
     * list.
     */
    public int getBeaconsInRange() {
        int beaconsInRange = 0;
        for (MOCABeacon b : _beacons)
            if (b.getProximity() != MOCAProximity.Unknown)
                beaconsInRange++;
        return beaconsInRange;
    }

    /**
     * Two zones are equal when they are of the same class and their ids match, two null ids
     * counting as a match; name, place and beacons play no part.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this != obj) {
            if (obj == null) {
                result = false;
            } else if (getClass() != obj.getClass()) {
                result = false;
            } else {
                Zone other = (Zone) obj;
                if (_id == null) {
                    if (other._id != null) {
                        result = false;
                    }
                } else if (!_id.equals(other._id)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Returns the internal list itself, so changes the caller makes alter the zone's beacons.
     */
    @Override
    public List<MOCABeacon> getBeacons() {
        return _beacons;
    }

    @Override
    public String getCategory() {
        return _category;
    }

    @Override
    public MOCARegionState getCurrentState() {
        return _currentState;
    }

    @Override
    public int getFloorNumber() {
        return _floorNumber;
    }

    @Override
    public String getId() {
        return _id;
    }

    public ProximityEventListener getListener() {
        return _listener;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public MOCAPlace getPlace() {
        return _place;
    }

    @Override
    public MOCARegionState getPreviousState() {
        return _previousState;
    }

    @Override
    public String getProvider() {
        return _provider;
    }

    @Override
    public JSONObject getShape() {
        return _shape;
    }

    /**
     * Uses only the id, to match equals; a null id hashes to 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        return result;
    }

    @Override
    public Date getCurrentStateTime() {
        return _currentStateTime;
    }

    /**
     * Replaces the list reference; unlike addBeacon, it does not point the beacons in the list at
     * this zone.
     */
    public void setBeacons(List<MOCABeacon> beacons) {
        this._beacons = beacons;
    }

    public void setCategory(String category) {
        this._category = category;
    }

    public void setFloorNumber(int floorNumber) {
        this._floorNumber = floorNumber;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setListener(ProximityEventListener listener) {
        this._listener = listener;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setPlace(Place place) {
        this._place = place;
    }

    public void setProvider(String provider) {
        this._provider = provider;
    }

    public void setShape(JSONObject shape) {
        this._shape = shape;
    }

    public void setCurrentStateTime(Date _currentStateTime) {
        this._currentStateTime = _currentStateTime;
    }

    @Override
    public Set<MOCALabel> getLabels() {
        return _labels;
    }

    /**
     * Wraps the given set in a read-only view, so callers cannot change the labels through
     * getLabels; a null argument becomes an empty set.
     */
    public void setLabels(Set<MOCALabel> labels) {
        _labels = Collections.unmodifiableSet(labels != null ? labels : new HashSet<MOCALabel>());
    }

    /**
     * Returns true only when the new state differs from the current one. In that case the state
     * time is refreshed and the state replaced; an enter event follows for Inside, an exit event
     * for Outside, and a change to Unknown raises neither.
     */
    public boolean updateState(MOCARegionState newState) {
        boolean changed;
        // This runs before the comparison, so after a repeated state the previous and current
        // states are equal.
        _previousState = _currentState;
        if (newState != _currentState) {
            _currentStateTime = new Date();
            _currentState = newState;

            if (newState == MOCARegionState.Inside)
                didEnterZone();
            else if (newState == MOCARegionState.Outside)
                didExitZone();
            changed = true;
        } else
            changed = false;
        return changed;
    }

    /**
     * Assigns the state directly: the previous state and the state time are left as they are, and
     * no event is raised.
     */
    public void setCurrentState(MOCARegionState newState) {
        _currentState = newState;
    }

    /**
     * Only assigns the field, with no event and no time stamp.
     */
    public void setPreviousState(MOCARegionState newState) {
        _previousState = newState;
    }

    /**
     * Event generation
     */
    private void didEnterZone() {
        // Events are delivered first to the owning place, then to each label, then to the
        // listener, and each of them sees the zone already in its new state. Every label in the
        // set must be a Label instance, because it is cast before its callback is called.
        if (_place != null) {
            _place.didEnterZone(this);
        }

        //send to labels
        for (MOCALabel label : _labels) {
            ((Label) label).didEnterLabel(this);
        }

        if (_listener != null)
            _listener.didEnterZone(this);
    }

    /**
     * Follows the enter path in the same order: place, then labels, then listener.
     */
    private void didExitZone() {
        if (_place != null) {
            _place.didExitZone(this);
        }

        //send to labels
        for (MOCALabel label : _labels) {
            ((Label) label).didExitLabel(this);
        }

        if (_listener != null)
            _listener.didExitZone(this);
    }
}

package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.drivers.wifi.WifiDriver;
import com.dortaro.moca.proximity.campaign.Campaign;
import com.dortaro.moca.proximity.campaign.CampaignGroup;
import com.dortaro.moca.proximity.campaign.Experience;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.proximity.trigger.EnterZoneTrigger;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model of one fetch of proximity data: labels, places with their zones, beacons, segments,
 * campaigns and experiences, all registered in one Resolver. Two data sets are equal when they were
 * parsed from the same JSON text.
 */
public class ProximityData {

    private final String _json;
    private final Resolver _resolver = new Resolver();
    private final List<Label> _labels = new ArrayList<>();
    private final List<Place> _places = new ArrayList<>();
    private final List<Beacon> _beacons = new ArrayList<>();
    private final List<Segment> _segments = new ArrayList<>();
    private final List<Campaign> _campaigns = new ArrayList<>();
    private final List<Experience> _experiences = new ArrayList<>();

    /**
     * An empty data set.
     */
    public ProximityData() {
        _json = "";
    }

    /**
     * Parses the cloud JSON. Items are loaded in the order their references need (labels, places
     * and zones, beacons, segments, campaign groups, campaigns, experiences with their triggers); an
     * item that fails to parse is logged and left out.
     *
     * @throws JSONException when the text is not a JSON object
     */
    public ProximityData(String json) throws JSONException {
        _json = json;
        JSONObject root = new JSONObject(json);
        load(root, "labels", o -> {
            Label label = Label.fromJson(o);
            _resolver.add(label);
            _labels.add(label);
        });
        load(root, "places", o -> {
            Place place = Place.fromJson(o, _resolver);
            _resolver.add(place);
            _places.add(place);
        });
        load(root, "beacons", o -> {
            Beacon beacon = Beacon.fromJson(o, _resolver);
            _resolver.add(beacon);
            _beacons.add(beacon);
        });
        load(root, "segments", o -> {
            Segment segment = Segment.fromJson(o);
            _resolver.add(segment);
            _segments.add(segment);
        });
        load(root, "campaignGroups", o -> _resolver.add(new CampaignGroup(o)));
        load(root, "campaigns", o -> {
            Campaign campaign = new Campaign(o);
            _resolver.add(campaign);
            _campaigns.add(campaign);
        });
        load(root, "experiences", o -> {
            Experience experience = new Experience(o, _resolver);
            // The resolver attaches it to its campaign, or drops it when there is none.
            _resolver.add(experience);
            if (_resolver.getCampaignById(experience.getCampaignId()) != null) {
                _experiences.add(experience);
            }
        });
    }

    private interface Loader {
        void load(JSONObject item) throws Exception;
    }

    private static void load(JSONObject root, String key, Loader loader) throws JSONException {
        JSONArray arr = root.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            try {
                loader.load(item);
            } catch (Exception e) {
                MLog.e("Skipping bad item of " + key + ": " + item, e);
            }
        }
    }

    public Resolver getResolver() {
        return _resolver;
    }

    public List<Place> getPlaces() {
        return _places;
    }

    public List<Place> getPlacesWithGeofence() {
        List<Place> result = new ArrayList<>();
        for (Place place : _places) {
            if (place.getGeoFence() != null) {
                result.add(place);
            }
        }
        return result;
    }

    public List<Beacon> getBeacons() {
        return _beacons;
    }

    public List<Segment> getSegments() {
        return _segments;
    }

    public List<Campaign> getCampaigns() {
        return _campaigns;
    }

    public List<Experience> getExperiences() {
        return _experiences;
    }

    /**
     * Gives the listener to every place, zone, beacon and label; calling it again replaces it.
     */
    public void setListener(ProximityEventListener listener) {
        for (Place place : _places) {
            place.setListener(listener);
            for (Zone zone : place.getZones()) {
                zone.setListener(listener);
            }
        }
        for (Beacon beacon : _beacons) {
            beacon.setListener(listener);
        }
        for (Label label : _labels) {
            label.setListener(listener);
        }
    }

    /**
     * An action's id is its experience's id.
     */
    public Action findActionById(String actionId) {
        for (Experience experience : _experiences) {
            if (experience.getId().equals(actionId)) {
                return experience.getAction();
            }
        }
        return null;
    }

    public Segment findSegmentById(String id) {
        return _resolver.getSegmentById(id);
    }

    public Segment findSegmentByName(String name) {
        for (Segment segment : _segments) {
            if (name.equals(segment.getName())) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Sets the zone of every experience that has fired to Outside, so entering it again can
     * trigger again.
     */
    public void setRegionsToOutsideAfterFired() {
        for (Experience experience : _experiences) {
            if (experience.getLastFiredAt() != null && experience.getTrigger() instanceof EnterZoneTrigger) {
                ((Zone) ((EnterZoneTrigger) experience.getTrigger()).getZone()).updateState(MOCARegionState.Outside);
            }
        }
    }

    /**
     * Wi-Fi scanning reports only entries, so Wi-Fi beacons are put out of range here.
     */
    public void setWifiBeaconsToOutside() {
        for (Beacon beacon : _beacons) {
            String provider = beacon.getProvider();
            if (WifiDriver.WIFI_BEACON_PROVIDER.equalsIgnoreCase(provider)
                    || WifiDriver.WIFI_BEACON_PROVIDER_ALT.equalsIgnoreCase(provider)) {
                beacon.updateState(null);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProximityData && _json.equals(((ProximityData) o)._json);
    }

    @Override
    public int hashCode() {
        return _json.hashCode();
    }
}

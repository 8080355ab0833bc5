/*
 * Keeps one id-indexed registry of places, zones, beacons, labels, segments, campaigns, campaign
 * groups and experiences, so other code can turn ids into objects. Every type shares a single map,
 * and each typed getter simply casts what is stored under the id. Ids therefore need to be unique
 * across types, and a later add with the same id replaces the earlier entry. Experiences are
 * attached to their campaign as they are added, so campaigns must be registered first.
 */
package com.dortaro.moca.proximity.helpers;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.Label;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.campaign.Campaign;
import com.dortaro.moca.proximity.campaign.CampaignGroup;
import com.dortaro.moca.proximity.campaign.Experience;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.utils.MLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Resolver {
    /**
     * An unknown id returns null; an id stored for another type makes the getter's cast throw
     * ClassCastException.
     */
    private final Map<String, Object> _map = new HashMap<>();

    public MOCAPlace getPlaceById(String id) {
        return (MOCAPlace) _map.get(id);
    }

    public MOCABeacon getBeaconById(String id) {
        return (MOCABeacon) _map.get(id);
    }

    public MOCAZone getZoneById(String id) {
        return (MOCAZone) _map.get(id);
    }

    public Segment getSegmentById(String id) {
        return (Segment) _map.get(id);
    }

    public Campaign getCampaignById(String id) { return (Campaign) _map.get(id); }

    public CampaignGroup getCampaignGroupById(String id) { return (CampaignGroup) _map.get(id); }

    public Label getLabelById(String labelId) {
        return (Label) _map.get(labelId);
    }

    /**
     * Accepts objects of any type; the typed getters cast them on read.
     */
    public void add(String id, Object object) {
        _map.put(id, object);
    }

    /**
     * Zones are registered under their own ids too, so getZoneById works after adding only the
     * place.
     */
    public void add(Place place) {
        _map.put(place.getId(), place);

        for (MOCAZone zone : place.getZones()) {
            _map.put(zone.getId(), zone);
        }
    }

    public void add(Segment segment) {
        _map.put(segment.getId(), segment);
    }

    public void add(Beacon beacon) {
        _map.put(beacon.getId(), beacon);
    }

    public void add(Label label) {
        _map.put(label.getId(), label);
    }

    public void add(Campaign c) {
        _map.put(c.getId(), c);
    }

    public void add(CampaignGroup g) {
        _map.put(g.getId(), g);
    }

    public Set<MOCALabel> getLabelsByIds(Set<String> labelIds) {
        // Ids with no entry are skipped, so the result can be smaller than the input: {"a","b"}
        // with only "a" registered yields one label. A null set throws.
        Set<MOCALabel> set = new HashSet<>(labelIds.size());
        for (String labelId: labelIds) {
            MOCALabel label = getLabelById(labelId);
            if (label != null) {
                set.add(label);
            }
        }
        return set;
    }

    public void add(Experience e) {
        // Without a registered campaign the experience is logged and dropped, neither stored nor
        // attached.
        Campaign c = (Campaign) _map.get(e.getCampaignId());
        if (c == null) {
            MLog.w("Experience with invalid campaign id = " + e.getCampaignId());
        } else {
            _map.put(e.getId(), e);
            c.addExperience(e);
        }
    }
}

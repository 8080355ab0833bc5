package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires while a place is Inside, as after its geofence was entered.
 */
public class EnterPlaceTrigger extends BaseTrigger {

    private final Place _place;

    /**
     * @throws JSONException if "placeId" can not be resolved into a place
     */
    protected EnterPlaceTrigger(JSONObject json, Resolver resolver) throws JSONException {
        _place = (Place) resolver.getPlaceById(json.getString("placeId"));
        if (_place == null) {
            throw new JSONException("Missing place");
        }
    }

    @Override
    public String getCaption() {
        return String.format("when a user enters %s place", _place.getName());
    }

    @Override
    public boolean evaluateWithTime(Date date) {
        return _place.getCurrentState() == MOCARegionState.Inside;
    }

    @Override
    public Date getCurrentStateTime() {
        return _place.getCurrentStateTime();
    }

    /**
     * A place is no beacon: there is no source to record.
     */
    @Override
    public TriggerSource getSource() {
        return null;
    }
}

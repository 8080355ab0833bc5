package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of experience triggers; fromJson builds one from its JSON by "type".
 */
public abstract class BaseTrigger {

    private static final String TYPE_ENTER_ZONE = "enter_zone";
    private static final String TYPE_ENTER_PLACE = "enter_place";

    /**
     * Knows "enter_zone" and "enter_place"; the zone or place must already be in the resolver.
     */
    public static BaseTrigger fromJson(JSONObject json, Resolver resolver) throws JSONException {
        String type = json.getString("type");
        if (TYPE_ENTER_ZONE.equals(type)) {
            return new EnterZoneTrigger(json, resolver);
        }
        if (TYPE_ENTER_PLACE.equals(type)) {
            return new EnterPlaceTrigger(json, resolver);
        }
        throw new JSONException("Unknown trigger type " + type);
    }

    public abstract String getCaption();

    public abstract boolean evaluateWithTime(Date date);

    /**
     * When the trigger's zone or place last changed state: its entry, while the trigger holds.
     */
    public abstract Date getCurrentStateTime();

    public abstract TriggerSource getSource();
}

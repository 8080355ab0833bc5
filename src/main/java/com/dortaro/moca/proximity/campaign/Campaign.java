/*
 * Holds a campaign's id, name, description and the experiences added to it; the list starts empty
 * and grows only through addExperience.
 */
package com.dortaro.moca.proximity.campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign: a name, an optional description and its experiences in load order.
 */
public class Campaign {

    private final String _id;
    private final String _name;
    private final String _description;
    private final List<Experience> _experiences = new ArrayList<>();

    public Campaign(JSONObject json) throws JSONException {
        // The id is required and a missing one throws JSONException; a missing name or description
        // becomes null through the optString fallback.
        _id = json.getString("id");
        _name = json.optString("name", null);
        _description = json.optString("description", null);
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public List<Experience> getExperiences() {
        // Returns the live list rather than a copy, so callers see experiences added later.
        return _experiences;
    }

    public void addExperience(Experience experience) {
        _experiences.add(experience);
    }
}

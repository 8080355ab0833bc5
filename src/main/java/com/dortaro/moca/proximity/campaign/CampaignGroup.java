package com.dortaro.moca.proximity.campaign;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of campaigns; only registered in the Resolver.
 */
public class CampaignGroup {

    private final String _id;

    public CampaignGroup(JSONObject json) throws JSONException {
        _id = json.getString("id");
    }

    public String getId() {
        return _id;
    }
}

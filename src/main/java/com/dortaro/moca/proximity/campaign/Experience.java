package com.dortaro.moca.proximity.campaign;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.action.ActionFactory;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.proximity.trigger.BaseTrigger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trigger, one action and a repeat rule. The trigger is null when the JSON has none: such an
 * experience fires only when asked to (push click, tap in the app).
 */
public class Experience {

    private final String _id;
    private final String _name;
    private final String _campaignId;
    private final String _segmentId;
    private final ExperienceRepeat _repeat;
    private final BaseTrigger _trigger;
    private final Action _action;
    private Date _lastFiredAt;

    /**
     * The trigger's zone must already be in the resolver.
     */
    public Experience(JSONObject json, Resolver resolver) throws JSONException {
        _id = json.getString("id");
        _name = json.getString("name");
        _campaignId = json.getString("campaignId");
        _segmentId = json.isNull("segmentId") ? null : json.getString("segmentId");
        _repeat = ExperienceRepeat.fromString(json.optString("repeat", null));
        JSONObject trigger = json.optJSONObject("trigger");
        _trigger = trigger != null ? BaseTrigger.fromJson(trigger, resolver) : null;
        _action = ActionFactory.actionFromJson(json.getJSONObject("action"));
        _action.assignExperience(this);
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getCampaignId() {
        return _campaignId;
    }

    public String getSegmentId() {
        return _segmentId;
    }

    public ExperienceRepeat getRepeat() {
        return _repeat;
    }

    public BaseTrigger getTrigger() {
        return _trigger;
    }

    public Action getAction() {
        return _action;
    }

    public Date getLastFiredAt() {
        return _lastFiredAt;
    }

    public void setLastFiredAt(Date lastFiredAt) {
        _lastFiredAt = lastFiredAt;
    }
}

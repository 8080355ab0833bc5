/*
 * Action that, when it fires, passes one free-form argument, taken from the "customArgument"
 * entry, to the handler.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom defined action
 */
public class CustomAction extends BaseAction {

    private final String _customAttribute;

    protected CustomAction(Experience experience, Map<String, String> content) {
        super(experience);
        _customAttribute = content.get("customArgument");
    }

    /**
     * The argument is required in the JSON; getString throws JSONException when it is missing.
     */
    public CustomAction(JSONObject json) throws JSONException {
        _customAttribute = json.getString("customArgument");
    }

    /**
     * The base check must approve first, and only then does the handler get the argument. A null
     * handler makes the base return false, so no callback is attempted.
     */
    @Override
    public boolean fire(Situation s, ActionHandler actionHandler) {
        boolean fired;
        if (super.fire(s, actionHandler)) {
            actionHandler.didFiredCustomAction(s, this, _customAttribute);
            fired = true;
        } else {
            fired = false;
        }
        return fired;
    }

    @Override
    public String getCaption() {
        return "custom action";
    }

    @Override
    public Object getContent() {
        return _customAttribute;
    }
}

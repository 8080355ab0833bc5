/*
 * Action that asks the handler to show an image from the URL held in its localized content.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowImageAction extends ContentAction {

    protected ShowImageAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public ShowImageAction(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * A malformed URL is still passed on as raw text, and only missing content leads to the
     * warning. An approved firing returns true either way.
     */
    @Override
    public boolean fire(Situation s, ActionHandler actionHandler) {
        boolean fired;
        if (super.fire(s, actionHandler)) {
            String urlString = getUrl();
            if (urlString != null) {
                actionHandler.didFiredShowImage(s, this, urlString);
            } else {
                Log.w("Action", "Fired show image with empty URL");
            }
            fired = true;
        } else {
            fired = false;
        }
        return fired;
    }

    @Override
    public String getCaption() {
        return "show image";
    }
}

/*
 * Action that asks the handler to open the URL held in its localized content.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenUrlAction extends ContentAction {

    protected OpenUrlAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public OpenUrlAction(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String getCaption() {
        return "open url";
    }

    /**
     * getUrl returns null only when there is no content, so the warning branch covers missing
     * text, while a malformed URL is still passed on as raw text. An approved firing returns true
     * either way.
     */
    @Override
    public boolean fire(Situation s, ActionHandler actionHandler) {
        boolean fired;
        if (super.fire(s, actionHandler)) {
            String urlString = getUrl();
            if (urlString != null) {
                actionHandler.didFiredOpenUrl(s, this, urlString);
            } else {
                Log.w("Action", "Fired open url action with empty URL");
            }
            fired = true;
        } else {
            fired = false;
        }
        return fired;
    }
}

/*
 * Action that asks the handler to play a video from the URL held in its localized content.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayVideoAction extends ContentAction {

    protected PlayVideoAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public PlayVideoAction(JSONObject json) throws JSONException {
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
                actionHandler.didFiredPlayVideo(s, this, urlString);
            } else {
                Log.w("Action", "Fired play video from url action with empty URL");
            }
            fired = true;
        } else {
            fired = false;
        }
        return fired;
    }

    @Override
    public String getCaption() {
        return "play video";
    }
}

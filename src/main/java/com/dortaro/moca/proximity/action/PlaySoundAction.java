/*
 * Action that asks the handler to play a sound named by its localized content.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaySoundAction extends ContentAction {

    protected PlaySoundAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public PlaySoundAction(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * The base must approve first. The sound is then handed to the handler, or a warning is logged
     * when no content exists. The result is true whenever the base approved, even when there is no
     * sound to play.
     */
    @Override
    public boolean fire(Situation s, ActionHandler actionHandler) {
        boolean fired;
        if (super.fire(s, actionHandler)) {
            String sound = getSound();
            if (sound != null) {
                actionHandler.didFiredPlaySound(s, this, sound);
            } else {
                Log.w("Action", "Fired play sound with empty sound");
            }
            fired = true;
        } else {
            fired = false;
        }
        return fired;
    }

    /**
     * The sound reference is the localized content text, or null when there is none.
     */
    private String getSound() {
        Object c = getContent();
        return c != null ? c.toString() : null;
    }

    @Override
    public String getCaption() {
        return "play sound";
    }
}

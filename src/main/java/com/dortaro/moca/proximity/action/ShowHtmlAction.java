/*
 * Action that asks the handler to display HTML text held in its localized content.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowHtmlAction extends ContentAction {

    protected ShowHtmlAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public ShowHtmlAction(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String getCaption() {
        return "show html";
    }

    /**
     * Unlike the URL actions, this passes the content text on without parsing it. With no content
     * a warning is logged, yet an approved firing still returns true.
     */
    @Override
    public boolean fire(Situation s, ActionHandler actionHandler) {
        boolean fired;
        if (super.fire(s, actionHandler)) {
            Object content = getContent();
            if (content != null) {
                actionHandler.didFiredShowHtml(s, this, content.toString());
            } else {
                Log.w("Action", "Fired show html with empty content");
            }
            fired = true;
        } else {
            fired = false;
        }
        return fired;
    }
}

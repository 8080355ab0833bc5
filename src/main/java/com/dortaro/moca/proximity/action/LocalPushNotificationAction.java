/*
 * Action that asks the handler to show a local notification whose text is the action's localized
 * content.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPushNotificationAction extends ContentAction {

    protected LocalPushNotificationAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public LocalPushNotificationAction(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Returns the content as text, or null when neither the locale's entry nor the default entry
     * exists.
     */
    public String getAlert() {
        Object c = getContent();
        return c != null ? c.toString() : null;
    }

    @Override
    public String getCaption() {
        return "send local notification";
    }

    /**
     * Once the handler approves, a null alert only logs a warning. The method still returns true,
     * because the base has already told the handler that the action fired.
     */
    @Override
    public boolean fire(Situation s, ActionHandler actionHandler) {
        boolean fired;
        if (super.fire(s, actionHandler)) {
            String alert = getAlert();
            if (alert != null) {
                actionHandler.didFiredShowLocalNotification(s, this, alert);
            } else {
                Log.w("Action", "Fired local push notification with empty alert");
            }
            fired = true;
        } else {
            fired = false;
        }
        return fired;
    }
}

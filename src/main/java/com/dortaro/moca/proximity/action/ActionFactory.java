/*
 * Maps the JSON "type" string to one concrete action class and passes the whole object to that
 * class's constructor.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an action from its JSON; the "type" key (see ActionConstants) picks the class.
 */
public class ActionFactory implements ActionConstants {

    public static Action actionFromJson(JSONObject json) throws JSONException {
        // A missing "type" throws JSONException here, the same exception an unknown type gets.
        String type = json.getString("type");
        switch (type) {
            case TYPE_SHOW_HTML: return new ShowHtmlAction(json);
            case TYPE_OPEN_URL: return new OpenUrlAction(json);
            case TYPE_SHOW_IMAGE: return new ShowImageAction(json);
            case TYPE_PLAY_VIDEO: return new PlayVideoAction(json);
            case TYPE_PLAY_SOUND: return new PlaySoundAction(json);
            case TYPE_SHOW_CARD: return new ShowCardAction(json);
            case TYPE_LOCAL_NOTIFICATION: return new LocalPushNotificationAction(json);
            case TYPE_CUSTOM: return new CustomAction(json);
            case TYPE_COMPOSITE: return new CompositeAction(json);
            // The String switch matches exactly, so an unlisted or differently cased type such as
            // "Show_HTML" throws instead of returning null.
            default: throw new JSONException("Unknown action type " + type);
        }
    }
}

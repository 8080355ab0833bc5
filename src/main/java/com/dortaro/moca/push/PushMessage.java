/*
 * Wraps a push payload Bundle and reads typed fields from it by fixed keys. The same Bundle is
 * written to and read back from a Parcel, so a message can travel as an intent extra. Alert text
 * falls back from the alert key to the message key, and expiration is a seconds timestamp compared
 * with the clock. An action is parsed from a JSON string by ActionFactory, with parse failures
 * logged and reported as null. Whether a message is a command, a custom action or a user-visible
 * message is judged from these same fields.
 */
package com.dortaro.moca.push;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.action.ActionFactory;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage implements Parcelable {

    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_ALERT = "alert";
    public static final String FIELD_COMMAND = "com.moca.push.cmd";
    public static final String FIELD_SEGMENT = "com.moca.push.segment";
    public static final String FIELD_ACTION = "com.moca.push.action";
    public static final String FIELD_EXPIRATION = "expiration";
    public static final String FIELD_PUSH_ID = "push_id";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_SUBJECT = "subject";
    /**
     * Rebuilds a message from the single Bundle that writeToParcel writes, so both sides must keep
     * to exactly one Bundle for the round trip to match.
     */
    public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel src) {
            return new PushMessage(src.readBundle());
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    private final Bundle data;

    public PushMessage(Bundle data) {
        this.data = data;
    }

    /**
     * The field holds seconds, which are scaled to milliseconds, so "1500000000" becomes
     * 1500000000000 ms and counts as expired once the clock passes it. A missing or empty value,
     * or a malformed one such as "abc", counts as not expired.
     */
    public boolean isExpired() {
        final String expirationStr = data.getString(FIELD_EXPIRATION);
        if (!Strings.isEmpty(expirationStr)) {
            MLog.v("Notification expiration time is \"" + expirationStr + "\"");
            try {
                final long expirationMilis = Long.parseLong(expirationStr) * 1000;
                if (expirationMilis < System.currentTimeMillis()) {
                    return true;
                }
            } catch (NumberFormatException e) {
                MLog.v("Ignoring malformed expiration time: " + e.getMessage());
            }
        }

        return false;
    }

    public String getCanonicalPushId() {
        return data.getString(FIELD_PUSH_ID);
    }

    public String getAlert() {
        String alert = data.getString(FIELD_ALERT);
        if (alert == null) {
            alert = data.getString(FIELD_MESSAGE);
        }
        return alert;
    }

    public String getTitle() {
        return data.getString(FIELD_TITLE);
    }

    public String getCommand() {
        return data.getString(FIELD_COMMAND);
    }

    public String getSegmentId() {
        return data.getString(FIELD_SEGMENT);
    }

    public boolean isCommand() {
        return data.getString(FIELD_COMMAND) != null;
    }

    public boolean hasUserMessage() {
        return getAlert() != null;
    }

    /**
     * A push is a custom action only when its action parses and its caption equals "custom action"
     * ignoring case. Each call parses the action JSON again from the Bundle.
     */
    public boolean isCustomAction() {
        Action action = getAction();
        return action != null && "custom action".equalsIgnoreCase(action.getCaption());
    }

    public String getCategory() {
        return data.getString(FIELD_CATEGORY);
    }

    public String getSubject() {
        return data.getString(FIELD_SUBJECT);
    }

    /**
     * Returns null both when the action field is absent and when its text is not valid JSON. The
     * second case is also logged.
     */
    public JSONObject getActionJson() {
        JSONObject actionJson = null;
        try {
            String actionStr = data.getString(FIELD_ACTION);
            if (actionStr != null) {
                actionJson = new JSONObject(actionStr);
            }
        } catch (JSONException e) {
            MLog.e("Invalid MOCA action json received in push", e);
        }

        return actionJson;
    }

    /**
     * Any exception from the factory is logged and turned into null, like a missing or malformed
     * action field, so callers cannot tell these cases apart.
     */
    public Action getAction() {
        Action action = null;
        try {
            JSONObject actionJson = getActionJson();
            if (actionJson != null) {
                action = ActionFactory.actionFromJson(actionJson);
            }
        } catch (Exception e) {
            MLog.e("Parse action from push failed", e);
        }

        return action;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(data);
    }
}

package com.dortaro.moca.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.history.Tag;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.utils.MLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * This installation: its id, tags, push token, displayed-push counter and profile counters,
 * persisted in the app's private preferences, plus the last known location (memory only).
 */
public class Instance implements MOCAInstance {

    static final String PREFS_NAME = "com.dortaro.moca.instance";

    private final SharedPreferences _prefs;
    private final String _id;
    private final Map<String, Tag> _tags = new HashMap<>();
    private final Map<String, Double> _counters = new HashMap<>();
    private final Profile _profile = new Profile();
    private String _pushToken;
    private int _pushDisplayed;
    private Location _lastLocation;

    /**
     * Loads the persisted state; the first run creates and stores a new random id.
     */
    public Instance(MOCA.LibContext context) {
        _prefs = context.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = _prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            _prefs.edit().putString("id", id).apply();
        }
        _id = id;
        _pushToken = _prefs.getString("pushToken", null);
        _pushDisplayed = _prefs.getInt("pushDisplayed", 0);
        try {
            JSONObject tags = new JSONObject(_prefs.getString("tags", "{}"));
            for (Iterator<String> it = tags.keys(); it.hasNext(); ) {
                Tag tag = new Tag(PropertyContainer.fromJson(tags.getJSONObject(it.next())));
                _tags.put(tag.getName(), tag);
            }
            JSONObject counters = new JSONObject(_prefs.getString("counters", "{}"));
            for (Iterator<String> it = counters.keys(); it.hasNext(); ) {
                String key = it.next();
                _counters.put(key, counters.getDouble(key));
            }
        } catch (Exception e) {
            MLog.e("Failed to load instance state", e);
        }
    }

    @Override
    public String getId() {
        return _id;
    }

    /**
     * Adds the tag with value 1, or increments it.
     */
    @Override
    public void addTag(String name) {
        addTag(name, null, null);
    }

    /**
     * Applies value to the tag by Tag.updateValue ("+n", "-n", "=n", "n"); a null value increments.
     * A tag is created at 0 before the update, and kept only when the value applied.
     */
    public synchronized void addTag(String name, String value, Action action) {
        Tag tag = _tags.get(name);
        long now = System.currentTimeMillis();
        if (tag == null) {
            tag = new Tag();
            tag.setName(name);
            tag.setCreatedAt(now);
        }
        if (value == null) {
            tag.inc();
        } else if (tag.updateValue(value)) {
            tag.setModifiedAt(now);
        } else {
            MLog.w("Tag %s: value '%s' not applied", name, value);
            return;
        }
        _tags.put(name, tag);
        save();
    }

    public synchronized Tag getTag(String name) {
        return _tags.get(name);
    }

    /**
     * @return true when the token changed; null deletes it.
     */
    public synchronized boolean setPushToken(String token) {
        if (token == null ? _pushToken == null : token.equals(_pushToken)) {
            return false;
        }
        _pushToken = token;
        save();
        return true;
    }

    public synchronized boolean hasPushToken() {
        return _pushToken != null;
    }

    public Profile getProfile() {
        return _profile;
    }

    /**
     * @return the new count, used as the id of the displayed notification.
     */
    public synchronized int addPushDisplayed() {
        _pushDisplayed++;
        save();
        return _pushDisplayed;
    }

    public synchronized Location getLastLocation() {
        return _lastLocation;
    }

    public synchronized void setLastLocation(Location location) {
        _lastLocation = location;
    }

    /**
     * Sends this instance's JSON record to the cloud (PUT /v1/instances/{id}) in the background.
     */
    public void uploadAsync() {
        final String body;
        try {
            body = toJson().toString();
        } catch (Exception e) {
            MLog.e("Failed to serialize instance", e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int code = StorageManager.send("PUT", "/v1/instances/" + _id, body);
                    MLog.d("Instance upload: HTTP %d", code);
                } catch (Exception e) {
                    MLog.w("Instance upload failed", e);
                }
            }
        }).start();
    }

    synchronized JSONObject toJson() throws Exception {
        JSONObject tags = new JSONObject();
        for (Tag tag : _tags.values()) {
            tags.put(tag.getName(), tag.getValue());
        }
        return new JSONObject().put("id", _id).put("tags", tags).put("pushToken", _pushToken)
                .put("pushDisplayed", _pushDisplayed).put("profile", new JSONObject(_counters));
    }

    private void save() {
        try {
            JSONObject tags = new JSONObject();
            for (Tag tag : _tags.values()) {
                tags.put(tag.getName(), tag.serialize().toJson());
            }
            _prefs.edit().putString("pushToken", _pushToken).putInt("pushDisplayed", _pushDisplayed)
                    .putString("tags", tags.toString()).putString("counters", new JSONObject(_counters).toString())
                    .apply();
        } catch (Exception e) {
            MLog.e("Failed to save instance state", e);
        }
    }

    /**
     * The user profile: the push token and the counters ProfileTracker keeps.
     */
    public class Profile {
        public String getPushToken() {
            synchronized (Instance.this) {
                return _pushToken;
            }
        }

        /**
         * Adds delta to the named counter, kept and uploaded with the instance as "profile".
         */
        public void add(String key, double delta) {
            synchronized (Instance.this) {
                Double current = _counters.get(key);
                _counters.put(key, (current == null ? 0 : current) + delta);
                save();
            }
        }
    }
}

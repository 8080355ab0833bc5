/*
 * A string-keyed bag of values that converts to and from a JSONObject; fromJson copies every
 * top-level key and toJson puts each entry back, so nested objects stay JSON values.
 */
package com.dortaro.moca.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A key/value bag. The numeric getters accept any stored Number, so values keep through a JSON
 * round trip whatever number type it gives back; a missing key reads as null or 0.
 */
public class PropertyContainer {

    private final Map<String, Object> _properties = new HashMap<>();

    public void setProperty(String key, Object value) {
        _properties.put(key, value);
    }

    public void putAll(Map<String, ?> properties) {
        _properties.putAll(properties);
    }

    public String getStringProperty(String key) {
        Object value = _properties.get(key);
        // Any non-null value reads as its toString, so a stored number 3 comes back as "3".
        return value == null ? null : value.toString();
    }

    public long getLongProperty(String key) {
        Object value = _properties.get(key);
        // A non-numeric value such as the string "5" reads as 0, like a missing key; a double 2.9
        // truncates to 2.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public double getDoubleProperty(String key) {
        Object value = _properties.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : _properties.entrySet()) {
            json.put(e.getKey(), e.getValue());
        }
        return json;
    }

    public static PropertyContainer fromJson(JSONObject json) throws JSONException {
        PropertyContainer pc = new PropertyContainer();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A JSON null arrives as JSONObject.NULL, a non-null marker that getStringProperty
            // returns as "null".
            pc.setProperty(key, json.get(key));
        }
        return pc;
    }
}

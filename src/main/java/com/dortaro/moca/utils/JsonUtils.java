package com.dortaro.moca.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * org.json conversions.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The array's values as strings, in order, without duplicates.
     */
    public static Set<String> toStringSet(JSONArray array) throws JSONException {
        Set<String> set = new LinkedHashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }

    /**
     * The object's entries as they are; JSON null becomes null.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : json.get(key));
        }
        return map;
    }
}

package com.dortaro.moca.push;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Persisted set of the canonical push ids already received.
 */
public class PushStore {

    private static final String KEY_CANONICAL_IDS = "moca.push.canonicalIds";

    private final Set<String> _canonicalIds = new HashSet<>();

    /**
     * Loads the stored ids; a failure is logged and leaves the set empty.
     */
    public void loadSilent() {
        try {
            _canonicalIds.addAll(prefs().getStringSet(KEY_CANONICAL_IDS, new HashSet<String>()));
        } catch (Exception e) {
            MLog.e("Load push store failed. Continue with no canonical ids", e);
        }
    }

    /**
     * Tests and records the id.
     * @return true if the id was not seen before.
     */
    public boolean isUniqueCanonicalId(String canonicalPushId) {
        if (!_canonicalIds.add(canonicalPushId)) {
            return false;
        }
        prefs().edit().putStringSet(KEY_CANONICAL_IDS, new HashSet<>(_canonicalIds)).apply();
        return true;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
    }
}

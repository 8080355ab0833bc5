package com.dortaro.moca.reco.core;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of item ids kept in the RecoStore under one key.
 */
public class PersistentIdList {
    private final RecoStore _store;
    private final String _key;
    private final Set<String> _ids;

    public PersistentIdList(RecoStore store, String key) {
        _store = store;
        _key = key;
        // The stored set belongs to SharedPreferences, so it is copied before any change.
        _ids = new HashSet<>(store.getStringSet(key));
    }

    public boolean contains(String id) {
        return _ids.contains(id);
    }

    public boolean isEmpty() {
        return _ids.isEmpty();
    }

    public void add(String id) {
        if (_ids.add(id)) {
            _store.setStringSet(_key, new HashSet<>(_ids));
        }
    }
}

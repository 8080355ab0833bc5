package com.dortaro.moca.reco.core;

import com.dortaro.moca.reco.rules.Filters;

import java.util.HashSet;
import java.util.Set;

/**
 * Filters kept in the RecoStore under one key.
 */
public class PersistentFilters extends Filters {
    private final RecoStore _store;
    private final String _key;

    public PersistentFilters(RecoStore store, String key) {
        _store = store;
        _key = key;
        _itemTypes = new HashSet<>(store.getStringSet(key));
    }

    @Override
    public void setItemTypes(Set<String> itemTypes) {
        super.setItemTypes(itemTypes);
        _store.setStringSet(_key, new HashSet<>(_itemTypes));
    }
}

package com.dortaro.moca.reco.core;

import com.dortaro.moca.reco.rules.Filters;

/**
 * Filters kept in the RecoStore under one key.
 */
public class PersistentFilters extends Filters {

    public PersistentFilters(RecoStore store, String key) {
        super(store.getStringSet(key));
    }
}

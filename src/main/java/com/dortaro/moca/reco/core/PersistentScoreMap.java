package com.dortaro.moca.reco.core;

import java.util.Map;

/**
 * A map of item id to score kept in the RecoStore under one key.
 */
public class PersistentScoreMap {
    private final RecoStore _store;
    private final String _key;
    private final Map<String, Double> _scores;

    public PersistentScoreMap(RecoStore store, String key) {
        _store = store;
        _key = key;
        _scores = store.getScoreMap(key);
    }

    public Double get(String id) {
        return _scores.get(id);
    }

    public void put(String id, double score) {
        _scores.put(id, score);
        _store.setScoreMap(_key, _scores);
    }
}

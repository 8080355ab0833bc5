/*
 * Multiplies a score by the persisted factor for its id; put replaces any earlier factor for that
 * id.
 */
package com.dortaro.moca.reco.rules;

import com.dortaro.moca.reco.core.PersistentScoreMap;

/**
 * Per-item factors the recommendation score is multiplied by.
 */
public class BoostList {
    private final PersistentScoreMap _factors;

    public BoostList(PersistentScoreMap factors) {
        _factors = factors;
    }

    public void put(String id, double factor) {
        _factors.put(id, factor);
    }

    public double boost(String id, double score) {
        Double factor = _factors.get(id);
        // With no factor the score is unchanged; a score of 0.5 with factor 2.0 becomes 1.0, and
        // factor 0 drops it to 0.
        return factor == null ? score : score * factor;
    }
}

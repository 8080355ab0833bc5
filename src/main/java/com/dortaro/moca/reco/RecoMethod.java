package com.dortaro.moca.reco;

/**
 * Recommendation methods the cloud answers. Persisted by name, so the names are part of the
 * storage format.
 */
public enum RecoMethod {
    // Items seen together with this instance's items by other instances
    ItemSimilarity
}

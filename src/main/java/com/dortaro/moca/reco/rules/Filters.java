package com.dortaro.moca.reco.rules;

import java.util.HashSet;
import java.util.Set;

/**
 * Restricts recommendations to items of the given event item types ("beacon", "zone", "place",
 * "label", ...). No types set means every type is accepted.
 */
public class Filters {
    protected Set<String> _itemTypes = new HashSet<>();

    public void setItemTypes(Set<String> itemTypes) {
        _itemTypes = new HashSet<>(itemTypes);
    }

    public boolean accepts(String itemType) {
        return _itemTypes.isEmpty() || _itemTypes.contains(itemType);
    }
}

package com.dortaro.moca.reco.rules;

import java.util.Set;

/**
 * Restricts recommendations to items of the given event item types ("beacon", "zone", "place",
 * "label", ...). No types set means every type is accepted.
 */
public class Filters {
    private final Set<String> _itemTypes;

    protected Filters(Set<String> itemTypes) {
        _itemTypes = itemTypes;
    }

    public boolean accepts(String itemType) {
        return _itemTypes.isEmpty() || _itemTypes.contains(itemType);
    }
}

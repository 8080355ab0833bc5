/*
 * Turns a persisted id set into a deny rule: allows is false for any added id, so an empty list
 * allows every id.
 */
package com.dortaro.moca.reco.rules;

import com.dortaro.moca.reco.core.PersistentIdList;

/**
 * Item ids never recommended.
 */
public class BlackList {
    private final PersistentIdList _ids;

    public BlackList(PersistentIdList ids) {
        _ids = ids;
    }

    public void add(String id) {
        _ids.add(id);
    }

    public boolean allows(String id) {
        return !_ids.contains(id);
    }
}

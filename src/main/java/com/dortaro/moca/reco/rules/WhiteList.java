package com.dortaro.moca.reco.rules;

import com.dortaro.moca.reco.core.PersistentIdList;

/**
 * When not empty, the only item ids that may be recommended.
 */
public class WhiteList {
    private final PersistentIdList _ids;

    public WhiteList(PersistentIdList ids) {
        _ids = ids;
    }

    public void add(String id) {
        _ids.add(id);
    }

    public boolean allows(String id) {
        return _ids.isEmpty() || _ids.contains(id);
    }
}

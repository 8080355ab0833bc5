/*
 * Keeps the set of this label's regions the device is inside and turns per-region enter and exit
 * calls into a single label-level event: enter when the set goes from empty to non-empty, exit
 * when it empties again. Events go to the listener from setListener; without one, the set is still
 * updated.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCARegion;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A name shared by several regions. The label is entered when the first of its regions is
 * entered and exited when the last one is exited.
 */
public class Label implements MOCALabel {

    private String _id;
    private String _name;
    private ProximityEventListener _listener;
    private final Set<MOCARegion> _regionsInside = new HashSet<>();

    public static Label fromJson(JSONObject json) throws JSONException {
        Label label = new Label();
        label._id = json.getString("id");
        label._name = json.getString("name");
        return label;
    }

    public String getId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    public void setListener(ProximityEventListener listener) {
        _listener = listener;
    }

    public void didEnterLabel(MOCARegion region) {
        boolean first = _regionsInside.isEmpty();
        // add returns false for a region already in the set, so a repeated enter fires nothing;
        // entering A and then B fires once, for A.
        if (_regionsInside.add(region) && first && _listener != null) {
            _listener.didEnterLabel(this, region);
        }
    }

    public void didExitLabel(MOCARegion region) {
        // Exiting a region that was never entered changes nothing; with A and B inside, leaving A
        // is silent and leaving B fires with B.
        if (_regionsInside.remove(region) && _regionsInside.isEmpty() && _listener != null) {
            _listener.didExitLabel(this, region);
        }
    }
}

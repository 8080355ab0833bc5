package com.dortaro.moca.segments;

import com.dortaro.moca.segments.evaluation.Evaluator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named group of instances, defined by a rule over the instance's tags.
 * <p>
 * Rule JSON (the segment's "rule" object): {@code {"tag":"visits","min":3}}, the instance has the tag
 * and, when "min" is given, a value of at least min. A segment without a rule contains every
 * instance.
 */
public class Segment {

    private String _id;
    private String _name;
    private JSONObject _rule;

    public static Segment fromJson(JSONObject json) throws JSONException {
        Segment segment = new Segment();
        segment._id = json.getString("id");
        segment._name = json.getString("name");
        segment._rule = json.optJSONObject("rule");
        return segment;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    /**
     * True when the current instance belongs to this segment.
     */
    public boolean evaluate(Evaluator evaluator) {
        if (_rule == null) {
            return true;
        }
        Double value = evaluator.getTagValue(_rule.optString("tag"));
        return value != null && (!_rule.has("min") || value >= _rule.optDouble("min"));
    }
}

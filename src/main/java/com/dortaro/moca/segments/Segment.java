package com.dortaro.moca.segments;

import com.dortaro.moca.segments.evaluation.Evaluator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named group of instances, defined by a rule over the instance's tags.
 * <p>
 * Rule JSON (the segment's "rule" object), one of:
 * <ul>
 * <li>{@code {"tag":"vip"}}: the instance has the tag;</li>
 * <li>{@code {"tag":"visits","min":3,"max":10}}: the instance has the tag and its value lies within
 * the given bounds (inclusive; either may be left out);</li>
 * <li>{@code {"all":[rule, ...]}}: every rule matches; {@code {"any":[rule, ...]}}: at least one does.</li>
 * </ul>
 * A segment without a rule contains every instance. A malformed rule throws from evaluate.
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
        try {
            return _rule == null || matches(_rule, evaluator);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid rule of segment " + _id, e);
        }
    }

    private static boolean matches(JSONObject rule, Evaluator evaluator) throws JSONException {
        if (rule.has("all") || rule.has("any")) {
            boolean all = rule.has("all");
            JSONArray rules = rule.getJSONArray(all ? "all" : "any");
            for (int i = 0; i < rules.length(); i++) {
                if (matches(rules.getJSONObject(i), evaluator) != all) {
                    return !all;
                }
            }
            return all;
        }
        Double value = evaluator.getTagValue(rule.getString("tag"));
        return value != null
                && (!rule.has("min") || value >= rule.getDouble("min"))
                && (!rule.has("max") || value <= rule.getDouble("max"));
    }
}

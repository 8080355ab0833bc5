package com.dortaro.moca.segments.evaluation;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.history.Tag;

/**
 * Supplies the current instance's data to segment rules.
 */
public class Evaluator {

    /**
     * The value of the instance's tag, or null when the instance has no such tag.
     */
    public Double getTagValue(String name) {
        Tag tag = MOCA.getLibContext().getInstance().getTag(name);
        return tag != null ? tag.getValue() : null;
    }
}

/*
 * Holds a named numeric counter with creation and modification times, and changes its value by
 * increments or by parsed text commands. updateValue reads a leading '+', '-' or '=', or a bare
 * leading digit, as add, subtract or set. serialize and the PropertyContainer constructor map the
 * four fields to and from the same four keys, so a saved tag can be rebuilt.
 */
package com.dortaro.moca.history;

import com.dortaro.moca.MOCATag;
import com.dortaro.moca.core.PropertyContainer;

public class Tag implements MOCATag {

    private String _name;
    /**
     * Epoch milliseconds, refreshed by inc and incBy and settable through setModifiedAt;
     * updateValue does not touch it.
     */
    private long _modifiedAt;
    private long _createdAt;
    private double _value;

    public Tag() {
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public double getValue() {
        return _value;
    }

    public void inc() {
        _value += 1;
        _modifiedAt = System.currentTimeMillis();
    }

    public void incBy(long value) {
        _value += value;
        _modifiedAt = System.currentTimeMillis();
    }

    public void setName(String name) {
        _name = name;
    }

    public void setCreatedAt(long createdAt) {
        _createdAt = createdAt;
    }

    public void setModifiedAt(long modifiedAt) {
        _modifiedAt = modifiedAt;
    }

    @Override
    public long getCreatedAt() {
        return _createdAt;
    }

    @Override
    public long getModifiedAt() {
        return _modifiedAt;
    }

    /**
     * Returns true only when a number was parsed and applied; null, blank or unparseable input
     * leaves the value as it was. With value 10: "+2.5" gives 12.5, "-3" gives 7 (a decrement, not
     * a set to -3), "=4" or "4" gives 4, and ".5" returns false because it starts with neither a
     * sign nor a digit.
     */
    public boolean updateValue(final String valueStr) {
        boolean updated = false;
        if (valueStr != null) {
            final String val = valueStr.trim();
            // If the string starts with + it means this is an inc operation
            if (val.startsWith("+")) {
                Double v = scanDouble(val.substring(1));
                if (v != null) {
                    _value += v;
                    updated = true;
                }
            } else if (val.startsWith("-")) {
                Double v = scanDouble(val.substring(1));
                if (v != null) {
                    _value -= v;
                    updated = true;
                }
            } else if (val.startsWith("=") || (!val.isEmpty() && Character.isDigit(val.charAt(0)))) {
                // If the value starts with = or a number, it means this is a set operation
                Double v = scanDouble(val.startsWith("=") ? val.substring(1) : val);
                if (v != null) {
                    _value = v;
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * Returns null instead of throwing, which is how updateValue tells a bad number from a good
     * one.
     */
    private static Double scanDouble(final String val) {
        Double d = null;
        try {
            d = Double.parseDouble(val.trim());
        } catch (Exception e) {
            // Do nothing
        }
        return d;
    }

    public PropertyContainer serialize() {
        PropertyContainer pc = new PropertyContainer();
        pc.setProperty("name", _name);
        pc.setProperty("modifiedAt", _modifiedAt);
        pc.setProperty("createdAt", _createdAt);
        pc.setProperty("value", _value);
        return pc;
    }

    /**
     * Reads the same keys that serialize writes, so the key strings in both places must stay in
     * step.
     */
    public Tag(PropertyContainer pc) {
        _name = pc.getStringProperty("name");
        _modifiedAt = pc.getLongProperty("modifiedAt");
        _createdAt = pc.getLongProperty("createdAt");
        _value = pc.getDoubleProperty("value");
    }

    @Override
    public String toString() {
        return "Tag{ name='" + _name + '\'' + ", modifiedAt=" + _modifiedAt + ", createdAt=" + _createdAt + ", value=" + _value + '}';
    }
}

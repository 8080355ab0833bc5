package com.dortaro.moca;

/**
 * A region that can be entered and exited.
 */
public interface MOCARegion {

    /**
     * Kind of region.
     */
    enum Type {
        Zone
    }

    Type getType();

    String getId();

    String getName();
}

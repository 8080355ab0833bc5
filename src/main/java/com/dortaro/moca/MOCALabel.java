package com.dortaro.moca;

/**
 * A label attached to zones; events are tracked by its name.
 */
public interface MOCALabel {

    String getName();
}

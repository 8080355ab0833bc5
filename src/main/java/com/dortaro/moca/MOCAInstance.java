package com.dortaro.moca;

/**
 * This app installation as known to the MOCA cloud.
 */
public interface MOCAInstance {

    String getId();

    /**
     * Adds the tag, or increments it when it exists.
     */
    void addTag(String name);
}

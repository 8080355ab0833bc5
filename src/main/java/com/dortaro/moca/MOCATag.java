package com.dortaro.moca;

/**
 * A named numeric tag of the instance.
 */
public interface MOCATag {

    String getName();

    double getValue();

    long getCreatedAt();

    long getModifiedAt();
}

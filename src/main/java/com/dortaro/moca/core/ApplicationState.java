package com.dortaro.moca.core;

/**
 * Whether the app is in the foreground (Active) or not (Background).
 */
public enum ApplicationState {
    Active,
    Background
}

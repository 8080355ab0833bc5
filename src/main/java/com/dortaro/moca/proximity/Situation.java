package com.dortaro.moca.proximity;

/**
 * Why an action fires: from campaign evaluation of proximity events, or from a clicked push.
 */
public enum Situation {
    ProximityTriggered,
    PushClicked
}

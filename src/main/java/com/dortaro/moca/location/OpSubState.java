package com.dortaro.moca.location;

/**
 * Progress of one Play services operation inside a state.
 */
public enum OpSubState {
    New, Pending, Completed, Error
}

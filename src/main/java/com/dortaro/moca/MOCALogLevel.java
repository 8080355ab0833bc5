package com.dortaro.moca;

/**
 * Log levels, from most to least verbose. MLog prints a message only when its level is at or above
 * the configured one; Off silences everything. The names are the configuration values (any case).
 */
public enum MOCALogLevel {
    Verbose, Debug, Info, Warning, Error, Off
}

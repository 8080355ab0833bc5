/*
 * Contract for an indoor location backend: start and close it, check availability, and create
 * listener-bound clients.
 */
package com.dortaro.moca.indoor;

import com.dortaro.moca.MOCAIndoorClient;

import java.util.Map;

public interface IndoorLocationDriver {
    void start();

    void close();

    MOCAIndoorClient createIndoorLocationClient(MOCAIndoorClient.Listener listener, Map<String, Object> options);

    boolean isAvailable();
}

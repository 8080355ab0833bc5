/*
 * Stand-in for the NAO indoor location SDK (see NAOLocationHandle): hears the end of a site data
 * synchronization.
 */
package com.polestar.naosdk.api.external;

public interface NAOSyncListener {
    void onSynchronizationSuccess();
}

/*
 * Stand-in for the NAO indoor location SDK (see NAOLocationHandle): receives indoor fixes.
 */
package com.polestar.naosdk.api.external;

import android.location.Location;

public interface NAOLocationListener {
    void onLocationChanged(Location location);
}

/*
 * Exposes two methods to the map page's JavaScript. One shows a toast in the fragment's activity,
 * and the other passes a coordinate to the map fragment so that it draws a marker.
 */
package com.elnoro.mocashowcase.map;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JSInterceptor {
    private Fragment fragment;
    private String TAG = "JSInterceptor";

    JSInterceptor(Fragment fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(fragment.getActivity(), toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void showMarkerForCoordinate(double latitude, double longitude, double accuracy) {
        Log.e(TAG, "JS Intercepted: marker for coordinate: " + String.valueOf(latitude) + ", " + String.valueOf(longitude));
        // Works only when the held fragment is a MapActivity, as it is when MapActivity registers
        // itself here.
        MapActivity mapActivity = ((MapActivity)fragment);
        mapActivity.showMarkerForCoordinate(latitude, longitude, accuracy);
    }
}

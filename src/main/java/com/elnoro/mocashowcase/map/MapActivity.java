/*
 * Shows an indoor map in a WebView fragment and moves a marker on it as locations arrive. When the
 * proximity service reports entry into a new place with indoor data, the page is loaded with that
 * place's map id and access key. Locations from the last known fix, the indoor client or the
 * page's JavaScript all pass through showMarkerForCoordinate, which queues a JavaScript call on a
 * single thread. Each call waits on a latch that onPageFinished or onDestroy releases, then runs
 * on the UI thread.
 */
package com.elnoro.mocashowcase.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAIndoorClient;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.Place;
import com.elnoro.mocashowcase.R;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapActivity extends Fragment implements MOCAWebViewClient.WebViewListener,
        MOCAIndoorClient.Listener, MOCAProximityService.EventListener {
    private String TAG = "MapActivity";
    /**
     * The last place entered; a repeated enter event for the same place is only logged and does
     * not reload the map.
     */
    private MOCAPlace mCurrentPlace;
    private MOCAIndoorClient indoorClient;
    private Location mLastLocation;
    @BindView(R.id.mapView)
    WebView mMainWebView;
    /**
     * Has a count of one and is created in onCreateView. The first countDown releases every
     * waiting call, and from then on await returns at once.
     */
    private CountDownLatch mLoadLatch;
    /**
     * Runs the JS calls in order, each waiting for the page; its own thread, so a page that never
     * loads holds up no other background work.
     */
    private final ExecutorService mJsExecutor = Executors.newSingleThreadExecutor();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_map, container, false);
        ButterKnife.bind(this, rootView);

        // Without an initialized library this fragment registers no listener and so gets no place
        // events; the indoor client is still attempted below.
        if(!MOCA.initialized()) {
            toast("MOCA is not initialized");
        } else {
            MOCA.getLibContext().getProximityManager().addEventListener(this);
        }

        // Must exist before the marker call just below, because its queued task awaits this latch.
        mLoadLatch = new CountDownLatch(1);
        initIndoorClient();
        showLastKnownLocation();

        return rootView;
    }

    private void showLastKnownLocation() {
        if(MOCA.initialized()) {
            mLastLocation = MOCA.getLastKnownLocation();
            if (mLastLocation != null) {
                showMarkerForCoordinate(mLastLocation.getLatitude(),mLastLocation.getLongitude(), mLastLocation.getAccuracy());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(indoorClient != null) {
            indoorClient.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(indoorClient != null) {
            indoorClient.close();
        }
        // Lets the JS calls still waiting for the page run out, so the JS thread ends, and stops
        // the place events.
        mJsExecutor.shutdown();
        mLoadLatch.countDown();
        if(MOCA.initialized()) {
            MOCA.getLibContext().getProximityManager().removeEventListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(indoorClient != null) {
            indoorClient.start();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void loadMicelloMap(String accessKey, String cid) {

        assert mMainWebView != null;

        mMainWebView.getSettings().setJavaScriptEnabled(true);

        MOCAWebViewClient mocaWebViewClient = new MOCAWebViewClient();
        mocaWebViewClient.setWebViewListener(this);
        mMainWebView.setWebViewClient(mocaWebViewClient);

        mMainWebView.loadUrl("file:///android_asset/map.html?cid="+cid+"&accessKey="+accessKey);
        // Registered under the name android, so page scripts call android.showToast and
        // android.showMarkerForCoordinate.
        mMainWebView.addJavascriptInterface(new JSInterceptor(this), "android");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Releases every JavaScript call waiting on the latch; later page loads count down a latch
        // already at zero, which has no effect.
        mLoadLatch.countDown();
    }

    public void showMarkerForCoordinate(double latitude, double longitude, double accuracy) {
        executeJsFromString("showMarkerForCoordinate", String.valueOf(latitude), String.valueOf(longitude), String.valueOf(accuracy));
    }

    // General-purpose call of a JS function with multiple params, run once the page has loaded.
    private void executeJsFromString(final String function, final String... args) {
        // For example, showMarkerForCoordinate with 40.4, -3.7 and 12.0 builds
        // javascript:showMarkerForCoordinate(40.4,-3.7,12.0), and no arguments give an empty list.
        Runnable jsTask = new Runnable() {
            @Override
            public void run() {
                String js = "javascript:" + function + "(";
                String divider = "";
                for (String param : args) {
                    js += divider + param;
                    divider = ",";
                }
                js += ")";
                final String finalJs = js;
                Log.d(TAG, js);

                try {
                    // Blocks the fragment's JS thread until the page loads. After an interrupt the
                    // call still proceeds.
                    mLoadLatch.await();
                } catch (InterruptedException e) {
                    Log.e(TAG,e.getMessage());
                }

                // getActivity is null once the fragment is detached, and the task then drops the
                // call.
                Activity activity = getActivity();
                if(activity != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A javascript: URL runs the script in the page already loaded, and
                            // the WebView must be used on the UI thread.
                            mMainWebView.loadUrl(finalJs);
                        }
                    });
            }
        };
        // One thread runs the tasks in the order they were submitted, so markers are drawn in the
        // order the locations arrived.
        mJsExecutor.execute(jsTask);
    }

    private void toast(String message) {
        Activity targetActivity = getActivity();
        if(null != targetActivity) {
            Toast toast = Toast.makeText(this.getActivity(), message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void initIndoorClient() {
        if(indoorClient == null) {
            // A null result leaves indoorClient unset, and the lifecycle methods then skip it.
            indoorClient = MOCA.createIndoorClient(this);
            if (indoorClient != null) {
                indoorClient.start();
            }
        }
    }

    // Proximity Callbacks
    @Override
    public void didEnterPlace(MOCAPlace mocaPlace) {
        // equals with a null mCurrentPlace is false, so the first place entered always counts as
        // new.
        if(mocaPlace.equals(mCurrentPlace)) {
            Log.i(TAG, "Did enter place event received. Already inside " + mocaPlace.getName());
        } else {
            mCurrentPlace = mocaPlace;
            toast("Entered " + mocaPlace.getName());
            Place place = (Place) mocaPlace;
                if(place.hasIndoorLocation()) {
                    String micelloCid = place.getFloorplanProvider().getMapId();
                    String apiKey = place.getFloorplanProvider().getAccessKey();
                    // The page URL needs both the map id and the key; a place without indoor
                    // location gets neither a map nor a toast.
                    if(micelloCid != null && apiKey != null) {
                        loadMicelloMap(apiKey, micelloCid);
                    } else {
                        toast("Invalid map access data");
                    }
                }
        }
    }

    @Override
    public void didExitPlace(MOCAPlace mocaPlace) {

    }

    @Override
    public void didEnterRange(MOCABeacon mocaBeacon, MOCAProximity mocaProximity) {

    }

    @Override
    public void didExitRange(MOCABeacon mocaBeacon) {

    }

    @Override
    public void didBeaconProximityChange(MOCABeacon mocaBeacon, MOCAProximity prevProximity, MOCAProximity curProximity) {

    }

    @Override
    public void didEnterZone(MOCAZone mocaZone) {

    }

    @Override
    public void didExitZone(MOCAZone mocaZone) {

    }

    @Override
    public void didEnterLabel(MOCALabel mocaLabel, MOCARegion mocaRegion) {

    }

    @Override
    public void didExitLabel(MOCALabel mocaLabel, MOCARegion mocaRegion) {

    }

    @Override
    public boolean handleCustomTrigger(String s) {
        return false;
    }

    @Override
    public void didLoadedBeaconsData(List<MOCABeacon> list) {

    }

    // Indoor LocatioN Callbacks
    @Override
    public void onLocationChanged(Location location) {
        // Indoor fixes go through the same queue, so they too wait until the map page has loaded.
        showMarkerForCoordinate(location.getLatitude(),location.getLongitude(), location.getAccuracy());
    }

    @Override
    public void onError(MOCAIndoorClient.Error error, String message) {
        toast(message);
    }

    @Override
    public void onWarning(MOCAIndoorClient.Warning warning, String message) {
        toast(message);
    }

    @Override
    public void onSyncCompleted() {
        toast("Sync Nao Completed");
    }
}

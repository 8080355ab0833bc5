/*
 * Holds one Switch per MOCA service, each built around the matching manager from the library
 * context. Callers can turn services on and off through these switches. initServices starts each
 * service whose switch reports enabled, using the stored state or else the config. It uses
 * safeStart so that one failure does not stop the rest, then logs every status. shutdownServices
 * stops them in the reverse of that order. The Wi-Fi-only switch is exposed but is never started,
 * stopped or reported here.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

/**
 * Switchboard contains switches to all MOCA services, so they can be turned on/off through code.
 */
public class Switchboard {

    private Switch _remotePush;
    private Switch _geoTracking;
    private Switch _proximity;
    private Switch _reco;
    private Switch _eventTracking;
    private Switch _wifiOnly;
    private Switch _indoor;

    /**
     * Every switch except Wi-Fi-only wraps a manager taken from libContext at construction time,
     * so later changes to those managers are not seen.
     */
    public Switchboard(MOCA.LibContext libContext) {
        _remotePush = new RemotePushSwitch(libContext.getPushManager());
        _geoTracking = new GeoTrackingSwitch(libContext.getGeoManager());
        _proximity = new ProximitySwitch(libContext.getProximityManager());
        _reco = new RecoSwitch(libContext.getRecoManager());
        _eventTracking = new EventTrackingSwitch(libContext.getTracker());
        _wifiOnly = new WiFiOnlySwitch();
        _indoor = new IndoorAnalyticsSwitch(libContext.getIndoorManager());
    }

    public Switch remotePush() {
        return _remotePush;
    }

    public Switch geoTracking() {
        return _geoTracking;
    }

    public Switch proximity() {
        return _proximity;
    }

    public Switch reco() {
        return _reco;
    }

    public Switch eventTracking() {
        return _eventTracking;
    }

    public Switch wifiOnly() {
        return _wifiOnly;
    }

    public Switch indoorAnalytics() {
        return _indoor;
    }

    /**
     * The isEnabled check comes first because start() stores ON before anything else; calling it
     * on a disabled switch would re-enable it for later runs.
     */
    public void initServices() {
        if (_eventTracking.isEnabled()) {
            _eventTracking.safeStart();
        }
        if (_remotePush.isEnabled()) {
            _remotePush.safeStart();
        }
        if (_geoTracking.isEnabled()) {
            _geoTracking.safeStart();
        }
        if (_proximity.isEnabled()) {
            _proximity.safeStart();
        }
        if (_indoor.isEnabled()) {
            _indoor.safeStart();
        }
        if (_reco.isEnabled()) {
            _reco.safeStart();
        }
        reportStatus();
    }

    /**
     * Each line shows UNAVAILABLE, RUNNING or STOPPED, as derived by Switch.getStatusString.
     */
    public void reportStatus() {
        MLog.i("\t  Event Tracking  : [%s]", _eventTracking.getStatusString().toUpperCase());
        MLog.i("\t  Remote Push     : [%s]", _remotePush.getStatusString().toUpperCase());
        MLog.i("\t  Geo Tracking    : [%s]", _geoTracking.getStatusString().toUpperCase());
        MLog.i("\t  Proximity       : [%s]", _proximity.getStatusString().toUpperCase());
        MLog.i("\t  Indoor Analytics: [%s]", _indoor.getStatusString().toUpperCase());
        MLog.i("\t  Recommendations : [%s]", _reco.getStatusString().toUpperCase());
    }

    /**
     * stop() stores OFF for each switch, so after this call isEnabled returns false and a later
     * initServices starts none of these services until they are started again.
     */
    public void shutdownServices() {
        _reco.safeStop();
        _indoor.safeStop();
        _proximity.safeStop();
        _geoTracking.safeStop();
        _remotePush.safeStop();
        _eventTracking.safeStop();
    }

}

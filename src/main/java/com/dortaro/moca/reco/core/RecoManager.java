package com.dortaro.moca.reco.core;

import android.os.Handler;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.ProximityClient;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.MLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Recommendation service. Fetches the instance's recommendations from the cloud by the method of
 * its RecoState, applies the state's rules (filters, black, white and boost lists, max recos,
 * name resolution) here on the client, and keeps the result with RecoState.setRecoList.
 * The cloud is asked for its full ranking (no max), so the rules see every candidate.
 */
public class RecoManager {
    private final MOCA.LibContext _context;
    private final RecoState _state;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private boolean _running;
    private long _lastUpdateMs;

    public RecoManager(MOCA.LibContext context) {
        _context = context;
        _state = new RecoState(new RecoStore(context.getInstance().getId()));
    }

    public RecoState getRecoState() {
        return _state;
    }

    public void start() {
        _running = true;
    }

    public void stop() {
        _running = false;
    }

    public boolean isRunning() {
        return _running;
    }

    /**
     * Does nothing while stopped or when the last update is younger than the state's update
     * interval. The request runs in the background; the result is stored on the main thread.
     */
    public void fetchAsync() {
        if (!_running || System.currentTimeMillis() - _lastUpdateMs < _state.getUpdateIntervalMs()) {
            return;
        }
        final String path = "/v1/instances/" + _context.getInstance().getId() + "/recos?method="
                + _state.getMethod().name();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final RecoList received = RecoList.parse(new JSONObject(ProximityClient.get(path)));
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            _state.setRecoList(applyRules(received));
                            _lastUpdateMs = System.currentTimeMillis();
                        }
                    });
                } catch (Exception e) {
                    MLog.e("Reco fetch failed", e);
                }
            }
        }).start();
    }

    private RecoList applyRules(RecoList received) {
        List<RecoList.Item> items = new ArrayList<>();
        for (RecoList.Item item : received.getItems()) {
            String id = item.getId();
            if (_state.getBlackList().allows(id) && _state.getWhiteList().allows(id)
                    && _state.getFilters().accepts(item.getItemType())) {
                items.add(new RecoList.Item(id, _state.getBoostList().boost(id, item.getScore()),
                        item.getItemType(), _state.getResolve() ? resolveName(item) : item.getName()));
            }
        }
        Collections.sort(items, new Comparator<RecoList.Item>() {
            @Override
            public int compare(RecoList.Item a, RecoList.Item b) {
                return Double.compare(b.getScore(), a.getScore());
            }
        });
        return new RecoList(items.subList(0, Math.min(items.size(), _state.getMaxRecos())));
    }

    /**
     * The name of a place, zone or beacon item from the current proximity data; a label item's id
     * is its name.
     */
    private String resolveName(RecoList.Item item) {
        ProximityData data = _context.getProximityManager().getProximityData();
        String type = item.getItemType();
        if (data == null || type == null) {
            return item.getName();
        }
        Resolver resolver = data.getResolver();
        String id = item.getId();
        MOCAPlace place = "place".equals(type) ? resolver.getPlaceById(id) : null;
        MOCAZone zone = "zone".equals(type) ? resolver.getZoneById(id) : null;
        Beacon beacon = "beacon".equals(type) ? (Beacon) resolver.getBeaconById(id) : null;
        return place != null ? place.getName() : zone != null ? zone.getName()
                : beacon != null ? beacon.getName() : "label".equals(type) ? id : item.getName();
    }
}

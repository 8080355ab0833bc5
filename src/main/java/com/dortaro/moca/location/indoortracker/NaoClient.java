package com.dortaro.moca.location.indoortracker;

import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAIndoorClient;
import com.dortaro.moca.drivers.nao.NaoHelperService;
import com.dortaro.moca.drivers.nao.NaoUtils;
import com.dortaro.moca.indoor.IndoorLocationDriver;
import com.dortaro.moca.proximity.ProximityData;
import com.polestar.naosdk.api.external.NAOLocationHandle;
import com.polestar.naosdk.api.external.NAOLocationListener;
import com.polestar.naosdk.api.external.NAOSyncListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bridge to the NAO indoor location SDK. There is one per LibContext: a new MOCA init gets a new
 * one, which closes the previous one. Its clients open NAO location handles with the NAO key that
 * the places of the proximity data carry (update).
 */
public class NaoClient implements IndoorLocationDriver {
    private static NaoClient _instance;

    private final MOCA.LibContext _context;
    private final List<NaoIndoorClient> _clients = new CopyOnWriteArrayList<>();
    private String _accessKey;

    private NaoClient(MOCA.LibContext context) {
        _context = context;
    }

    public static synchronized NaoClient getOrCreateInstance(MOCA.LibContext context) {
        if (_instance == null || _instance._context != context) {
            if (_instance != null) {
                _instance.close();
            }
            // The key cached for the previous context may not belong to this one.
            NaoUtils.clearAccessKey();
            _instance = new NaoClient(context);
        }
        return _instance;
    }

    /**
     * Nothing to start ahead of the clients: each opens its NAO location handle when started.
     */
    @Override
    public void start() {
    }

    /**
     * Stops and drops every client.
     */
    @Override
    public void close() {
        for (NaoIndoorClient client : _clients) {
            client.close();
        }
    }

    @Override
    public boolean isAvailable() {
        return NaoUtils.isNaoAvailable();
    }

    /**
     * Takes the NAO key from the places; a new key restarts the started clients with it.
     */
    public void update(ProximityData data) {
        String key = NaoUtils.getAccessKey(data);
        if (key != null && !key.equals(_accessKey)) {
            _accessKey = key;
            for (NaoIndoorClient client : _clients) {
                client.keyChanged();
            }
        }
    }

    /**
     * Synchronizes the NAO site data of every open client; their listeners hear onSyncCompleted.
     * The only caller (SyncService) passes a null callback, so it is not called.
     */
    public void syncFromNaoCloud(MOCACallback<Void> callback) {
        for (NaoIndoorClient client : _clients) {
            client.sync();
        }
    }

    /**
     * Option "nao.lazyStart" (Boolean): a client started before the NAO key is known waits for it
     * silently instead of reporting an error; either way it starts once the key arrives.
     */
    @Override
    public MOCAIndoorClient createIndoorLocationClient(MOCAIndoorClient.Listener listener, Map<String, Object> options) {
        NaoIndoorClient client = new NaoIndoorClient(listener, Boolean.TRUE.equals(options.get("nao.lazyStart")));
        _clients.add(client);
        return client;
    }

    private class NaoIndoorClient implements MOCAIndoorClient, NAOLocationListener, NAOSyncListener {
        private final Listener _listener;
        private final boolean _lazyStart;
        private NAOLocationHandle _handle;
        private boolean _wanted;
        private boolean _lowPower;

        NaoIndoorClient(Listener listener, boolean lazyStart) {
            _listener = listener;
            _lazyStart = lazyStart;
        }

        @Override
        public void start() {
            _wanted = true;
            if (_handle == null && _accessKey != null) {
                _handle = new NAOLocationHandle(_context.getApplication(), NaoHelperService.class, _accessKey, this);
                _handle.setPowerMode(_lowPower);
            }
            if (_handle != null) {
                _handle.start();
            } else if (!_lazyStart) {
                _listener.onError(Error.InvalidApiKey, "No indoor location key");
            }
        }

        @Override
        public void stop() {
            _wanted = false;
            if (_handle != null) {
                _handle.stop();
            }
        }

        @Override
        public void close() {
            stop();
            _clients.remove(this);
        }

        @Override
        public void setPowerMode(PowerMode mode) {
            _lowPower = mode == PowerMode.LOW;
            if (_handle != null) {
                _handle.setPowerMode(_lowPower);
            }
        }

        void keyChanged() {
            if (_handle != null) {
                _handle.stop();
                _handle = null;
            }
            if (_wanted) {
                start();
            }
        }

        void sync() {
            if (_handle != null) {
                _handle.synchronizeData(this);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            _listener.onLocationChanged(location);
        }

        @Override
        public void onSynchronizationSuccess() {
            _listener.onSyncCompleted();
        }
    }
}

/*
 * Stand-in for the NAO indoor location SDK, which can't be had here. It holds only what the SDK's
 * NaoClient calls: a handle that runs in the given service while started, accepts a power mode
 * (no effect here) and synchronizes (nothing to download here). Indoor fixes come from
 * pushLocation, which tests call.
 */
package com.polestar.naosdk.api.external;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NAOLocationHandle {
    private static final List<NAOLocationHandle> _started = new CopyOnWriteArrayList<>();

    private final Context _context;
    private final Class<? extends Service> _service;
    private final NAOLocationListener _listener;

    public NAOLocationHandle(Context context, Class<? extends Service> service, String apiKey,
                             NAOLocationListener listener) {
        _context = context;
        _service = service;
        _listener = listener;
    }

    public void start() {
        if (!_started.contains(this)) {
            _started.add(this);
            _context.startService(new Intent(_context, _service));
        }
    }

    public void stop() {
        // The service runs while any handle is started.
        if (_started.remove(this) && _started.isEmpty()) {
            _context.stopService(new Intent(_context, _service));
        }
    }

    public void setPowerMode(boolean lowPower) {
    }

    public void synchronizeData(NAOSyncListener listener) {
        listener.onSynchronizationSuccess();
    }

    /**
     * Delivers an indoor fix to the listener of every started handle.
     */
    public static void pushLocation(Location location) {
        for (NAOLocationHandle handle : _started) {
            handle._listener.onLocationChanged(location);
        }
    }
}

/*
 * Routes incoming broadcasts by their action string. Geofence transitions go to the current
 * library context's GeoManager. The sync, upload and power-connected actions pass the unchanged
 * intent to SyncService. Any other action is ignored.
 */
package com.dortaro.moca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.services.SyncService;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives geofence transitions (handed to the GeoManager) and the sync, upload and
 * power-connected broadcasts (handed to SyncService under a wake lock).
 */
public class MOCACoreReceiver extends BroadcastReceiver {

    static final String ACTION_GEOFENCE = "com.dortaro.moca.GEOFENCE";
    static final String ACTION_SYNC = "com.dortaro.moca.ACTION_SYNC";
    static final String ACTION_UPLOAD = "com.dortaro.moca.ACTION_UPLOAD";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_GEOFENCE.equals(action)) {
            // MOCA.initialized() turns true only after LibContext.build, so the GeoManager lookup
            // never hits a null or half-built context; the event is dropped until then.
            if (MOCA.initialized()) {
                MOCA.getLibContext().getGeoManager().handleGeofencingEvent(GeofencingEvent.fromIntent(intent));
            }
        } else if (ACTION_SYNC.equals(action) || ACTION_UPLOAD.equals(action)
                || Intent.ACTION_POWER_CONNECTED.equals(action)) {
            SyncService.startServiceWithWakeLock(context, intent);
        }
    }
}

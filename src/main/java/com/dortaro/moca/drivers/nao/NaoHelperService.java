package com.dortaro.moca.drivers.nao;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the NAO SDK runs indoor positioning in while a location handle is started.
 */
public class NaoHelperService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

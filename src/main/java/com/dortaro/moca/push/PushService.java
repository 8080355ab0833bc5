package com.dortaro.moca.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.utils.MLog;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Push service: registers with GCM on request (an InstanceID token for the configured sender,
 * stored on the instance and uploaded when it changed) and hands incoming GCM messages to
 * {@link PushManager#handleGcmMessage}.
 */
public class PushService extends Service implements PushConstants {

    /**
     * Starts the service with a registration request; the token is obtained in the background.
     */
    public static void requestPushRegistrationAsync(Context context) {
        context.startService(new Intent(context, PushService.class).setAction(ACTION_REGISTER));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_REGISTER.equals(intent.getAction())) {
            final MOCA.LibContext context = MOCA.getLibContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    register(context);
                }
            }).start();
        } else if (ACTION_GCM_RECEIVE.equals(intent.getAction())) {
            MOCA.getLibContext().getPushManager().handleGcmMessage(intent.getExtras());
        }
        return START_NOT_STICKY;
    }

    private void register(MOCA.LibContext context) {
        try {
            String token = InstanceID.getInstance(this).getToken(context.getGcmSender(), "GCM", null);
            MLog.i("GCM Push Token: %s", token);
            Instance instance = context.getInstance();
            if (instance.setPushToken(token)) {
                MLog.d("Uploading changed push registration to cloud.");
                instance.uploadAsync();
            }
        } catch (IOException e) {
            MLog.e("GCM registration failed, will try again later", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

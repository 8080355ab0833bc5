package com.dortaro.moca.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortaro.moca.MOCA;

/**
 * Receives taps on and dismissals of MOCA notifications and hands them to the {@link PushManager}.
 */
public class MOCAPushReceiver extends BroadcastReceiver implements PushConstants {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The push message extra is a PushMessage parcel, which the default loader can't read.
            extras.setClassLoader(PushMessage.class.getClassLoader());
        }
        PushManager pushManager = MOCA.getLibContext().getPushManager();
        if (ACTION_PUSH_RECEIVE.equals(intent.getAction())) {
            pushManager.handleMessageClicked(extras);
        } else if (ACTION_PUSH_DISMISSED.equals(intent.getAction())) {
            pushManager.handleMessageDismissed(extras);
        }
    }
}

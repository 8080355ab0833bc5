/*
 * Stand-in for the receiver of Google Cloud Messaging's client library (play-services-gcm, which
 * can't be had here): it hands a GCM broadcast on to this package's service that filters the
 * broadcast's action, with the broadcast's extras.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName());
        ResolveInfo handler = context.getPackageManager().resolveService(service, 0);
        if (handler != null) {
            context.startService(service.setClassName(context, handler.serviceInfo.name).putExtras(intent));
        }
    }
}

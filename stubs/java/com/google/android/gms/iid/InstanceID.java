/*
 * Stand-in for Google's GCM InstanceID, which can't be had here: it issues a random token per
 * sender and scope, keeps it in the app's preferences until deleteToken removes it, and talks to
 * no server.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences _prefs;

    private InstanceID(Context context) {
        _prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /** Returns the token kept for the sender and scope, issuing a new one the first time. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = _prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            _prefs.edit().putString(key, token).commit();
        }
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        _prefs.edit().remove(authorizedEntity + "|" + scope).commit();
    }
}

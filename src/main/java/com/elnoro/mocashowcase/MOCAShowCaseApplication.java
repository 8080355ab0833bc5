package com.elnoro.mocashowcase;

import android.app.Application;
import android.content.SharedPreferences;

import com.dortaro.moca.MOCA;

/**
 * The showcase's Application: starts the MOCA SDK and gives the screens the app's preferences.
 */
public class MOCAShowCaseApplication extends Application {

    private static MOCAShowCaseApplication _app;

    @Override
    public void onCreate() {
        super.onCreate();
        _app = this;
        MOCA.initializeSDK(this);
    }

    /**
     * The preferences file named by {@link Consts#SHARED}.
     */
    public static SharedPreferences getSharedPreferences() {
        return _app.getSharedPreferences(Consts.SHARED, MODE_PRIVATE);
    }
}

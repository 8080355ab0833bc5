package com.dortaro.moca.core;

import android.app.Application;

import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.trackers.ProfileTracker;

/**
 * What the SDK's parts need from the running library: application, instance, config and profile tracker.
 */
public interface MOCAContext {

    Application getApplication();

    MOCAInstance getInstance();

    MOCAConfig getConfig();

    ProfileTracker getProfileTracker();
}

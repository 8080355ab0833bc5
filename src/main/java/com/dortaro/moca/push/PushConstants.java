package com.dortaro.moca.push;

/**
 * Intent actions of the push system.
 */
public interface PushConstants {

    /** Tap on a MOCA notification, sent to {@link MOCAPushReceiver}. */
    String ACTION_PUSH_RECEIVE = "com.moca.push.ACTION_PUSH_RECEIVE";
    /** Dismissal of a MOCA notification, sent to {@link MOCAPushReceiver}. */
    String ACTION_PUSH_DISMISSED = "com.moca.push.ACTION_PUSH_DISMISSED";

    /** GCM message delivered to {@link PushService}. */
    String ACTION_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** Registration request handled by {@link PushService}. */
    String ACTION_REGISTER = "com.dortaro.moca.push.ACTION_REGISTER";
}

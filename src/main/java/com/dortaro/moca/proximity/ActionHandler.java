/*
 * Callbacks an Action is given in fire(situation, handler). One method returns a yes or no from
 * the situation, the action, the trigger data and a date. One method is told the action fired with
 * its trigger data. The others each take the situation, the action and one action kind's payload:
 * a message, URL, HTML, tag and value, sound, card URL with provider, or custom attribute.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.proximity.action.CardProvider;

import java.util.Date;

/**
 * Decides whether an action may fire and shows each action kind once it fired.
 */
public interface ActionHandler {

    boolean checkActionFire(Situation situation, Action action, Object triggerData, Date date);

    void actionDidFired(Situation situation, Action action, Object triggerData);

    void didFiredShowLocalNotification(Situation situation, Action action, String message);

    void didFiredOpenUrl(Situation situation, Action action, String url);

    void didFiredShowHtml(Situation situation, Action action, String html);

    void didFiredPlayVideo(Situation situation, Action action, String url);

    void didFiredShowImage(Situation situation, Action action, String url);

    void didFiredAddTag(Situation situation, Action action, String tag, String value);

    void didFiredPlaySound(Situation situation, Action action, String sound);

    void didFiredShowCard(Situation situation, Action action, String url, CardProvider provider);

    void didFiredCustomAction(Situation situation, Action action, String customAttribute);
}

/*
 * Decides whether proximity actions may fire and dispatches them to an optional app-supplied
 * listener or to a DefaultActionHandler, recording tracking events along the way. checkActionFire
 * asks the custom filter first and then the default handler, and both must agree. Each didFired
 * method ignores a null payload. Otherwise it tracks the action and lets the custom listener try
 * first, calling the default handler only when no listener is set or the listener returns false.
 * Custom actions differ: they are tracked only when the listener handles them.
 * handleActionFromPush fires an action with this object as its handler.
 */
package com.dortaro.moca.proximity.handler;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.action.CardProvider;
import com.dortaro.moca.proximity.campaign.Experience;
import com.dortaro.moca.proximity.trigger.TriggerSource;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;

import java.util.Date;

/**
 * Class used to handle action to be executed
 */
public class ActionCentral implements ActionHandler {

    //default handler, used when no custom listener handles the action
    private ActionHandler _defaultHandler;
    //custom filter
    private MOCAProximityService.ActionFilter _customFilter;
    //custom listener
    private MOCAProximityService.ActionListener _customListener;
    /**
     * Records action events such as "show_message" and "open_url", taken from the library context
     * at construction.
     */
    private EventTracker _eventTracker;
    /**
     * Records the beacon behind a fired action in actionDidFired.
     */
    private ProfileTracker _profileTracker;


    /**
     * The default handler is built from the same context, so both share its setup.
     */
    public ActionCentral(MOCA.LibContext context) {
        _defaultHandler = new DefaultActionHandler(context);
        _eventTracker = context.getTracker();
        _profileTracker = context.getProfileTracker();
    }

    /**
     * set custom action listener
     *
     * @param actionListener custom action listener
     */
    public void setCustomListener(MOCAProximityService.ActionListener actionListener) {
        // Passing null clears the listener, and every action type then goes to the default
        // handler.
        _customListener = actionListener;
    }


    /**
     * get custom action listener
     *
     * @return custom action listener
     */
    public MOCAProximityService.ActionListener getCustomListener() {
        return _customListener;
    }


    @Override
    public boolean checkActionFire(Situation situation, Action action, Object triggerData, Date date) {
        // Starts true and becomes false if the filter or the default handler refuses. The default
        // handler is skipped once the filter refuses.
        boolean result = true;

        if (_customFilter != null) {
            if (!_customFilter.canDisplayProximityActionNow(action)) {
                result = false;
            }
        }

        if (result) {
            result = _defaultHandler.checkActionFire(situation, action, triggerData, date);
        }

        return result;

    }


    /**
     * set custom action filter/ condition to decide if fire action
     *
     * @param actionFilter filter
     */
    public void setActionFilter(MOCAProximityService.ActionFilter actionFilter) {
        // Passing null removes the filter, leaving the decision to the default handler alone.
        _customFilter = actionFilter;
    }


    /**
     * get custom action filter
     *
     * @return custom filter
     */
    public MOCAProximityService.ActionFilter getActionFilter() {
        return _customFilter;
    }

    @Override
    public void actionDidFired(Situation situation, Action action, Object triggerData) {
        // The default handler is told first. The beacon id is tracked only when experience,
        // trigger, source and beacon are all non-null.
        _defaultHandler.actionDidFired(situation, action, triggerData);
        Experience experience = action.getExperience();

        if (experience != null && experience.getTrigger() != null) {
            TriggerSource source = experience.getTrigger().getSource();
            if (source != null) {
                MOCABeacon beacon = source.getBeacon();
                if (beacon != null) {
                    _profileTracker.trackBeaconAction(beacon.getId());
                }
            }
        }
    }

    @Override
    public void didFiredShowLocalNotification(Situation situation, Action action, String message) {

        // A null message tracks nothing and shows nothing.
        if (message != null) {
            // Tracking happens before the listener is asked, so the event is recorded even when
            // the listener takes over the display.
            _eventTracker.trackAction(action, "show_message");

            //get from listener if present
            if (_customListener == null || !_customListener.displayNotificationAlert(action, message)) {
                _defaultHandler.didFiredShowLocalNotification(situation, action, message);
            }
        }
    }


    @Override
    public void didFiredOpenUrl(Situation situation, Action action, String urlString) {
        if (urlString != null) {
            // The URL is tracked as extra data alongside the "open_url" event.
            _eventTracker.trackAction(action, "open_url", urlString);

            //get from listener if present
            if (_customListener == null || !_customListener.openUrl(action, urlString)) {
                _defaultHandler.didFiredOpenUrl(situation, action, urlString);
            }
        }
    }


    @Override
    public void didFiredShowHtml(Situation situation, Action action, String html) {

        if (html != null) {
            _eventTracker.trackAction(action, "show_html");

            // get from listener if present
            if (_customListener == null || !_customListener.showHtmlWithString(action, html)) {
                _defaultHandler.didFiredShowHtml(situation, action, html);
            }
        }
    }


    @Override
    public void didFiredPlayVideo(Situation situation, Action action, String url) {
        if (url != null) {
            _eventTracker.trackAction(action, "play_video", url);

            //get from listener if present
            if (_customListener == null || !_customListener.playVideoFromUrl(action, url)) {
                _defaultHandler.didFiredPlayVideo(situation, action, url);
            }
        }
    }


    @Override
    public void didFiredShowImage(Situation situation, Action action, String url) {
        if (url != null) {
            _eventTracker.trackAction(action, "show_image", url);

            //get from listener if present
            if (_customListener == null || !_customListener.displayImageFromUrl(action, url)) {
                _defaultHandler.didFiredShowImage(situation, action, url);
            }
        }
    }


    @Override
    public void didFiredAddTag(Situation situation, Action action, String tag, String value) {

        if (tag != null) {
            _eventTracker.trackAction(action, "add_tag", tag);

            //get from listener if present
            if (_customListener == null || !_customListener.addTag(action, tag, value)) {
                _defaultHandler.didFiredAddTag(situation, action, tag, value);
            }
        }
    }


    @Override
    public void didFiredPlaySound(Situation situation, Action action, String sound) {
        if (sound != null) {
            _eventTracker.trackAction(action, "play_sound", sound);

            //get from listener if present
            if (_customListener == null || !_customListener.playNotificationSound(action, sound)) {
                _defaultHandler.didFiredPlaySound(situation, action, sound);
            }
        }
    }


    @Override
    public void didFiredShowCard(Situation situation, Action action, String card, CardProvider cardProvider) {
        if (card != null) {
            _eventTracker.trackAction(action, "show_card", card);

            //get from listener if present
            if (_customListener == null || !_customListener.displayPassFromUrl(action, card)) {
                _defaultHandler.didFiredShowCard(situation, action, card, cardProvider);
            }
        }
    }

    @Override
    public void didFiredCustomAction(Situation situation, Action action, String attribute) {
        if (attribute != null) {

            //get from listener if present
            if (_customListener != null && _customListener.performCustomAction(action, attribute)) {
                _eventTracker.trackAction(action, "custom", attribute);

            } else {
                _defaultHandler.didFiredCustomAction(situation, action, attribute);
            }

        }
    }

    public void handleActionFromPush(Action action) {
        // Marks the situation as PushClicked and supplies this object as the handler, so filtering
        // and listener rules apply to push-opened actions too.
        action.fire(Situation.PushClicked, this);
    }

}

package com.dortaro.moca;

import com.dortaro.moca.proximity.Action;

import java.util.List;

/**
 * Public proximity API: listeners for region events, hooks for campaign actions, and the loaded data.
 */
public interface MOCAProximityService {

    /**
     * Receives proximity events.
     */
    interface EventListener {

        void didEnterPlace(MOCAPlace place);

        void didExitPlace(MOCAPlace place);

        void didEnterRange(MOCABeacon beacon, MOCAProximity proximity);

        void didExitRange(MOCABeacon beacon);

        void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity prevProximity, MOCAProximity curProximity);

        void didEnterZone(MOCAZone zone);

        void didExitZone(MOCAZone zone);

        void didEnterLabel(MOCALabel label, MOCARegion region);

        void didExitLabel(MOCALabel label, MOCARegion region);

        /**
         * @return true when the app handled the custom trigger
         */
        boolean handleCustomTrigger(String customAttribute);

        void didLoadedBeaconsData(List<MOCABeacon> beacons);
    }

    /**
     * App hooks for campaign actions. Returning true means the app handled the action, so the
     * default handler is skipped.
     */
    interface ActionListener {

        boolean displayNotificationAlert(Action action, String message);

        boolean openUrl(Action action, String url);

        boolean showHtmlWithString(Action action, String html);

        boolean playVideoFromUrl(Action action, String url);

        boolean displayImageFromUrl(Action action, String url);

        boolean addTag(Action action, String tag, String value);

        boolean playNotificationSound(Action action, String sound);

        boolean displayPassFromUrl(Action action, String cardUrl);

        boolean performCustomAction(Action action, String attribute);
    }

    /**
     * Lets the app veto a proximity action: false means not now.
     */
    interface ActionFilter {

        boolean canDisplayProximityActionNow(Action action);
    }

    /**
     * Adds the listener to the ones already set.
     */
    void setEventListener(EventListener listener);

    void setActionListener(ActionListener listener);

    ActionListener getActionListener();

    void setActionFilter(ActionFilter filter);

    ActionFilter getActionFilter();

    boolean getEnabled();

    void setEnabled(boolean enabled);

    List<MOCABeacon> getBeacons();

    List<MOCAPlace> getPlaces();

    boolean existsSegment(String segmentName);

    boolean acceptSegment(String segmentName);
}

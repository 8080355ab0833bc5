package com.dortaro.moca.proximity;

import com.dortaro.moca.proximity.campaign.Experience;

/**
 * A campaign action. Its id is the id of the experience it belongs to.
 */
public interface Action {

    String getActionId();

    Experience getExperience();

    String getBackgroundAlert();

    String getCampaignId();

    boolean fire(Situation situation, ActionHandler handler);

    void assignExperience(Experience experience);

    String getCaption();

    Object getContent();
}

package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.Date;

/**
 * With the no-arg constructor the experience is null, so the action id and campaign id read as
 * null until assignExperience is called.
 */
public abstract class BaseAction implements Action, ActionConstants {

    private Experience _experience;

    protected BaseAction() {}

    protected BaseAction(Experience exp) {
        if (exp == null)
            throw new IllegalArgumentException("Experience cannot be null");
        this._experience = exp;
    }

    @Override
    public String getActionId() {
        return _experience != null ? _experience.getId() : null;
    }

    @Override
    public Experience getExperience() {
        return _experience;
    }

    @Override
    public String getBackgroundAlert() {
        return null;
    }

    /**
     * Calls the underlying experience and returns its campaign id
     * @return Campaign id of this action, or null if no experience is assigned
     */
    @Override
    public String getCampaignId() {
        return _experience != null? _experience.getCampaignId() : null;
    }

    @Override
    public boolean fire(Situation s, ActionHandler actionHandler) {
    	boolean canFire = false;
    	// Without a handler the action never fires. The handler decides whether it may fire now
    	// and is told of the firing only if it may. Subclasses run their specific callback only
    	// after this returns true.
    	if(actionHandler != null) {
			canFire = actionHandler.checkActionFire(s, this, this.getContent(), new Date());
			
            if (canFire) {
                actionHandler.actionDidFired(s, this, getContent());
            }
    	}
    	
    	return canFire;
    }

    /**
     * Assigns an experience instance to this action.
     * 
     * @param e Experience
     */
    @Override
    public void assignExperience(Experience e) {
    	this._experience = e;
    }
}

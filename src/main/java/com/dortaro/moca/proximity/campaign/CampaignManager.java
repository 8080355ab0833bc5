package com.dortaro.moca.proximity.campaign;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.trigger.BaseTrigger;

import java.util.Date;
import java.util.List;

/**
 * The campaign engine. Each run fires the action of every experience whose trigger holds on an
 * entry since its last fire, whose segment (if any) contains this instance and whose repeat rule
 * allows it again, and records the fire time when the handler let the action fire.
 */
public class CampaignManager {

    private final List<Campaign> _campaigns;
    private ActionHandler _actionHandler;

    public CampaignManager(List<Campaign> campaigns) {
        _campaigns = campaigns;
    }

    public void setActionHandler(ActionHandler actionHandler) {
        _actionHandler = actionHandler;
    }

    public synchronized void execute() {
        Date now = new Date();
        for (Campaign campaign : _campaigns) {
            for (Experience experience : campaign.getExperiences()) {
                BaseTrigger trigger = experience.getTrigger();
                Date lastFiredAt = experience.getLastFiredAt();
                if (trigger == null || !trigger.evaluateWithTime(now)
                        || lastFiredAt != null && !trigger.getCurrentStateTime().after(lastFiredAt)) {
                    continue;
                }
                String segmentId = experience.getSegmentId();
                if (segmentId != null && !MOCA.getLibContext().getProximityManager().acceptSegmentId(segmentId)) {
                    continue;
                }
                Date next = experience.getRepeat().nextFireDateIfFiredAt(lastFiredAt);
                if (next == null || next.after(new Date())) {
                    continue;
                }
                if (experience.getAction().fire(Situation.ProximityTriggered, _actionHandler)) {
                    experience.setLastFiredAt(now);
                }
            }
        }
    }
}

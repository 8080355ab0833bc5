/*
 * Decides whether a zone-entry condition holds. The trigger is bound to one zone, either passed in
 * directly or looked up by the JSON "zoneId" through the resolver. It reports true only while that
 * zone's current state is Inside and at least the required number of beacons are in range. Its
 * caption, state time and source all read from the same zone.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.Zone;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.MLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterZoneTrigger extends BaseTrigger {

    private static final long ZONE_ENTER_DELAY_MILIS = 0L;


    private final Zone _zone;
    /**
     * Lowest beacon count needed to fire. The JSON constructor keeps it at 1 or more, while the
     * zone constructor leaves it at the int default 0, so any count passes there.
     */
    private int _minBeaconsInRange;

    protected EnterZoneTrigger(MOCAZone zone){
        _zone = (Zone)zone;
    }

    public MOCAZone getZone(){
        return _zone;
    }

    /**
     * JSON constructor
     * Deserialize setting from JSON data
     *
     * @param json - JSON data
     * @param resolver - loaded items resolver
     * @throws JSONException - if the zone ID can not be resolved into a zone
     */
    protected EnterZoneTrigger(JSONObject json, Resolver resolver) throws JSONException {

        String id = json.getString("zoneId");

        // The zone is resolved here, but a null result only throws after the beacon setting is
        // read, so an unknown id still logs an invalid minBeaconsInRange first.
        _zone = (Zone)resolver.getZoneById(id);

        // A missing key gives 1. Values of 0 or below are logged and reset, so 0 or -3 both become
        // 1.
        _minBeaconsInRange = json.optInt("minBeaconsInRange", 1);
        if (_minBeaconsInRange < 1) {
            MLog.e("Enter Zone Trigger. Invalid Trigger settings. Minimum beacons in range allowed is 1 found: " +
                    _minBeaconsInRange + ". Changing to default (1) and continue.");

            _minBeaconsInRange = 1;
        }

        if (_zone == null) {
            throw new JSONException("Missing zone");
        }
    }

    @Override
    public String getCaption() {
        return String.format("when a user enters %s zone", _zone.getName());
    }

    @Override
    public boolean evaluateWithTime(Date date) {
        boolean result = true;

        MOCARegionState curState = _zone.getCurrentState();
        boolean didEnterZone = (curState == MOCARegionState.Inside);
        int currentBeaconsInRange = _zone.getBeaconsInRange();

        MLog.v("ZONE " + _zone.getName() + ": " + (didEnterZone ? "INSIDE" : "OUTSIDE"));

        // Only the Inside-but-too-few case is logged. For example, Inside with 1 beacon and a
        // minimum of 2 logs here and then returns false below.
        if (didEnterZone && currentBeaconsInRange < _minBeaconsInRange) {
            MLog.v("Currently seen " + currentBeaconsInRange + ". At least " + _minBeaconsInRange +
                    " beacons are required to be in range in order to trigger the experience." );
        }
        if(!didEnterZone || currentBeaconsInRange < _minBeaconsInRange){
            result = false;
        }
        return result;
    }

    @Override
    public Date getCurrentStateTime() {
        return _zone.getCurrentStateTime();
    }

    @Override
    public TriggerSource getSource() {
        return new TriggerSource(_zone);
    }
}

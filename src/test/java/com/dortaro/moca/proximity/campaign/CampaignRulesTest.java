/*
 * Builds ProximityData from inline JSON and drives a CampaignManager: it changes one beacon's
 * proximity, then runs execute, and records which experience's custom action fires. The data holds
 * one place with zone z, two beacons in z, and two experiences triggered on entering z. The
 * handler is a proxy that allows every fire, so only the manager's trigger and repeat rules
 * decide. Two further tests need no ProximityData. One checks DefaultActionHandler's throttle by
 * passing explicit dates. The other evaluates Segment rules against a tag added to the library
 * instance. setUp is a plain method, and each campaign test calls it first.
 */
package com.dortaro.moca.proximity.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.action.CustomAction;
import com.dortaro.moca.proximity.handler.DefaultActionHandler;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.evaluation.Evaluator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest {

    /**
     * Experience "two" needs both beacons in range and repeats Never; "one" needs a single beacon
     * and repeats After1Min. "two" is listed first, so the order in fired shows when each trigger
     * was met, not where it sits in the list.
     */
    private static final String DATA = ("{'places':[{'id':'p','name':'P','zones':[{'zoneId':'z','config':{'name':'Z'}}]}],"
            + "'beacons':[" + beacon("b1", 1) + "," + beacon("b2", 2) + "],'campaigns':[{'id':'c'}],"
            + "'experiences':[" + experience("two", "Never", 2) + "," + experience("one", "After1Min", 1) + "]}")
            .replace('\'', '"');

    /**
     * Holds the custom argument of each fire, which equals the experience id. JUnit makes a new
     * instance for each test, so the list starts empty every time.
     */
    private final List<String> fired = new ArrayList<>();
    private ProximityData data;
    private CampaignManager manager;

    /**
     * All beacons share the uuid and major 1 and sit in zone z; only the minor tells them apart.
     */
    private static String beacon(String id, int minor) {
        return "{'id':'" + id + "','uuid':'f7826da6-4fa2-4e98-8024-bc5b71e0893e','major':1,'minor':" + minor + ",'zoneId':'z'}";
    }

    private static String experience(String id, String repeat, int minBeacons) {
        return "{'id':'" + id + "','name':'" + id + "','campaignId':'c','repeat':'" + repeat + "','trigger':{'type':"
                + "'enter_zone','zoneId':'z','minBeaconsInRange':" + minBeacons + "},'action':{'type':'custom','customArgument':'" + id + "'}}";
    }

    private void setUp() throws Exception {
        data = new ProximityData(DATA);
        manager = new CampaignManager(data.getCampaigns());
        // a handler without throttle, so only the campaign rules decide
        manager.setActionHandler((ActionHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActionHandler.class}, (proxy, m, args) -> {
                    // Records the third argument of didFiredCustomAction as a String; the
                    // assertions compare it with experience ids.
                    if (m.getName().equals("didFiredCustomAction")) fired.add((String) args[2]);
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
    }

    /**
     * Near counts as in range and Unknown as out. Each call updates one beacon and then runs
     * exactly one evaluation pass.
     */
    private void inRange(String beaconId, boolean inRange) {
        BeaconState state = new BeaconState();
        state.setProximity(inRange ? MOCAProximity.Near : MOCAProximity.Unknown);
        ((Beacon) data.getResolver().getBeaconById(beaconId)).updateState(state);
        manager.execute();
    }

    @Test
    public void triggerWaitsForMinBeaconsInRange() throws Exception {
        setUp();
        // One beacon meets only "one"'s minimum of 1, so "two" stays silent.
        inRange("b1", true);
        assertEquals(Collections.singletonList("one"), fired);
        // Now two beacons are in range, which meets "two"'s minimum; "one" doesn't fire again
        // because it has already fired.
        inRange("b2", true);
        assertEquals(Arrays.asList("one", "two"), fired);
    }

    @Test
    public void repeatRuleAllowsAnotherFireOnlyAfterItsCoolDownAndNeverForNever() throws Exception {
        setUp();
        inRange("b1", true);
        inRange("b2", true);
        // Both beacons leave and come back within the test's run time. "one" is still inside its
        // cool-down and "two" never repeats, so nothing new fires.
        inRange("b1", false);
        inRange("b2", false);
        inRange("b1", true);
        inRange("b2", true);
        assertEquals(Arrays.asList("one", "two"), fired);

        // Sets every experience's last fire to 24 hours ago. The beacons are still in range from
        // the calls above, so one execute pass is enough; only "one" fires, because Never blocks
        // "two" whatever the time.
        Date longAgo = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        for (Experience e : data.getExperiences()) e.setLastFiredAt(longAgo);
        manager.execute();
        assertEquals(Arrays.asList("one", "two", "one"), fired);
    }

    @Test
    public void defaultHandlerThrottlesProximityActionsForFiveSecondsButNotPushClicks() throws Exception {
        DefaultActionHandler handler = new DefaultActionHandler(MOCA.getLibContext());
        Action action = new CustomAction(new JSONObject("{'customArgument':'x'}"));
        // actionDidFired takes no time argument, so the later dates are offsets from this clock
        // reading: 4000 ms is inside the throttle window and 6000 ms past it.
        long now = System.currentTimeMillis();
        assertTrue(handler.checkActionFire(Situation.ProximityTriggered, action, null, new Date(now)));
        handler.actionDidFired(Situation.ProximityTriggered, action, null);
        assertFalse(handler.checkActionFire(Situation.ProximityTriggered, action, null, new Date(now + 4000)));
        assertTrue(handler.checkActionFire(Situation.PushClicked, action, null, new Date(now + 4000)));
        assertTrue(handler.checkActionFire(Situation.ProximityTriggered, action, null, new Date(now + 6000)));
    }

    @Test
    public void segmentRuleMatchesTagValuesFromItsMinimum() throws Exception {
        // The tag visits has the value 3. No rule matches, a bare tag rule matches when the tag is
        // present, and min 3 matches, so the minimum is inclusive. A missing tag fails, and so
        // does min 4.
        MOCA.getLibContext().getInstance().addTag("visits", "3", null);
        String[] matching = {null, "{'tag':'visits'}", "{'tag':'visits','min':3}"};
        String[] failing = {"{'tag':'none'}", "{'tag':'visits','min':4}"};
        for (String rule : matching) assertTrue(rule, segment(rule).evaluate(new Evaluator()));
        for (String rule : failing) assertFalse(rule, segment(rule).evaluate(new Evaluator()));
    }

    /**
     * Adds 'rule' only when one is given; null gives a segment with no rule. org.json's parser
     * accepts single-quoted strings, so no quote replacement is needed here.
     */
    private static Segment segment(String rule) throws Exception {
        return Segment.fromJson(new JSONObject("{'id':'s','name':'n'" + (rule == null ? "" : ",'rule':" + rule) + "}"));
    }
}

/*
 * Builds proximity actions from JSON with ActionFactory and fires them, either through the
 * ActionCentral of the shared library context or through a proxy ActionHandler that only records
 * calls. The checks cover throttling by firing situation, composite fan-out, sound selection by
 * language, sound replacement and how a shown card is tracked. No test sets up the library context
 * itself, so ActionCentral's throttle, the proximity service listener and StorageManager's stored
 * events all come from the one context that MOCA.getLibContext() returns.
 */
package com.dortaro.moca.proximity.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.location.GeoTest;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.handler.ActionCentral;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Actions fired through the SDK's ActionCentral and default handler. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * Turns every single quote into a double quote so the JSON can be written without escapes; a
     * value that needs a literal apostrophe can't be written this way. The cast to BaseAction
     * gives access to fire(Situation, handler).
     */
    private static BaseAction action(String json) throws Exception {
        return (BaseAction) ActionFactory.actionFromJson(new JSONObject(json.replace('\'', '"')));
    }

    @Test
    public void campaignActionsAreThrottledThroughActionCentralButPushClicksAreNot() throws Exception {
        // The throttle lives in this shared ActionCentral, so the order of the three fires
        // matters.
        ActionCentral central = MOCA.getLibContext().getProximityManager().getActionCentral();
        assertTrue(action("{'type':'custom','customArgument':'a'}").fire(Situation.ProximityTriggered, central));
        // A different argument doesn't help: right after the first proximity fire, the next one is
        // refused, so the throttle is not keyed by argument.
        assertFalse(action("{'type':'custom','customArgument':'b'}").fire(Situation.ProximityTriggered, central));
        // A PushClicked fire passes straight after the refused one.
        assertTrue(action("{'type':'custom','customArgument':'c'}").fire(Situation.PushClicked, central));
    }

    @Test
    public void compositeFiresEachOfItsActions() throws Exception {
        // The recorder from GeoTest adds one entry per listener call. The two expected entries are
        // identical, so the check is on the number and kind of calls, not on which argument each
        // one carried.
        List<String> performed = new ArrayList<>();
        MOCA.getProximityService().setActionListener(GeoTest.recorder(MOCAProximityService.ActionListener.class, performed));

        // Fired as PushClicked so ActionCentral's throttle cannot drop the second child.
        assertTrue(action("{'type':'composite','list':[{'type':'custom','customArgument':'open-gate'},"
                + "{'type':'custom','customArgument':'lights-on'}]}")
                .fire(Situation.PushClicked, MOCA.getLibContext().getProximityManager().getActionCentral()));
        assertEquals(Arrays.asList("performCustomAction null", "performCustomAction null"), performed);
    }

    @Test
    public void soundWithoutContentForTheLanguageIsNotPlayed() throws Exception {
        final List<String> calls = new ArrayList<>();
        // Logs each handler method by name and answers TRUE to every boolean method, so any check
        // the action makes lets it fire; all other methods get null.
        ActionHandler recorder = (ActionHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActionHandler.class}, (proxy, m, args) -> {
                    calls.add(m.getName());
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // The content has no 'default' entry, only one language key. fire still reports true, but
        // the handler must never be told that a sound was played.
        assertTrue(action("{'type':'play_sound','content':{'Klingon':'sounds/x.wav'}}").fire(Situation.PushClicked, recorder));
        assertFalse(calls.contains("didFiredPlaySound"));
    }

    @Test
    public void soundFiredWhileAnotherPlaysReplacesIt() throws Exception {
        ActionCentral central = MOCA.getLibContext().getProximityManager().getActionCentral();
        BaseAction chime = action("{'type':'play_sound','content':{'default':'sounds/boarding_chime.wav'}}");
        // Every source reports a 10000 ms duration and no preparation delay, so the first chime is
        // still playing when the second one fires.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // As a device does, a call in the wrong player state throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));

        // Both fires are PushClicked, so the throttle doesn't refuse the second one. Because
        // wrong-state calls throw, the test fails if replacing the playing sound calls the player
        // in a state it doesn't allow.
        assertTrue(chime.fire(Situation.PushClicked, central));
        assertTrue(chime.fire(Situation.PushClicked, central));
    }

    @Test
    public void cardShownInWalletIsTrackedAsCard() throws Exception {
        // Registers a launcher activity for the wallet package, so the package manager finds it
        // installed with a MAIN/LAUNCHER filter.
        ComponentName wallet = new ComponentName("com.attidomobile.passwallet", "com.attidomobile.passwallet.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wallet);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wallet, launcher);

        // The return value is not asserted; only the tracking that results is checked.
        action("{'type':'show_card','cardProvider':'apple-passbook','content':{'default':'https://x.example/p.pkpass'}}")
                .fire(Situation.PushClicked, MOCA.getLibContext().getProximityManager().getActionCentral());

        // Collects the verb of each stored 'displayed' event. optString gives "" for events
        // without an 'event' key, so those are skipped; a displayed event with no 'verb' would
        // make getString throw.
        List<String> verbs = new ArrayList<>();
        JSONArray events = StorageManager.getInstance().getEvents();
        for (int i = 0; i < events.length(); i++) {
            if ("displayed".equals(events.getJSONObject(i).optString("event"))) verbs.add(events.getJSONObject(i).getString("verb"));
        }
        // Exactly one displayed event, with the verb show_card, proves the card was tracked once
        // and under that verb.
        assertEquals(Collections.singletonList("show_card"), verbs);
    }
}

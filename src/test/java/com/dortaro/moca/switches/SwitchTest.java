/*
 * Checks that switch states stored by the switchboard survive another MOCA.initializeSDK and win
 * over the config, even when a start was refused because the feature was unavailable.
 */
package com.dortaro.moca.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dortaro.moca.MOCA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the switchboard rests on, with MOCA started by the showcase app. */
@RunWith(RobolectricTestRunner.class)
public class SwitchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchStartedWhileUnavailableStaysStoredOn() {
        // No Bluetooth LE on this host: indoor analytics is unavailable; the config leaves it off.
        Switch indoor = MOCA.getLibContext().getSwitchboard().indoorAnalytics();
        assertFalse(indoor.isEnabled());

        // start returns false and the status reads Unavailable, yet the request is stored: after
        // the SDK starts again, the switch reports enabled.
        assertFalse(indoor.start());
        assertEquals("Unavailable", indoor.getStatusString());

        MOCA.initializeSDK(app);
        assertTrue(MOCA.getLibContext().getSwitchboard().indoorAnalytics().isEnabled());
    }

    @Test
    public void storedSwitchStateWinsOverConfig() {
        Switchboard board = MOCA.getLibContext().getSwitchboard();
        assertTrue("started from the config", board.eventTracking().isRunning());
        board.eventTracking().stop();
        board.wifiOnly().start();

        // After the restart the config still enables event tracking and disables wifi-only. The
        // new board follows the stored states instead, and the tracker stays stopped.
        MOCA.initializeSDK(app);
        board = MOCA.getLibContext().getSwitchboard();
        assertTrue(MOCA.getConfig().isEventTrackingServiceEnabled());
        assertFalse(board.eventTracking().isEnabled());
        assertFalse(MOCA.getLibContext().getTracker().isRunning());
        assertFalse(MOCA.getConfig().isWiFiOnlyEnabled());
        assertTrue(board.wifiOnly().isRunning());
    }
}

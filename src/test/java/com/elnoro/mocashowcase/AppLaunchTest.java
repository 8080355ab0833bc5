/*
 * Launches the app through AppLauncher.launch and checks that the application is
 * MOCAShowCaseApplication and that, after the splash, the welcome screen with its start button
 * shown is in front.
 */
package com.elnoro.mocashowcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void appLaunchesThroughTheSplashToTheWelcomeScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MOCAShowCaseApplication);
        Activity front = AppLauncher.launch();
        assertEquals(WelcomeActivity.class, front.getClass());
        assertTrue(front.findViewById(R.id.startShowCaseBtn).isShown());
    }
}

/*
 * Robolectric tests that start the showcase's welcome, permissions pager and journeys screens
 * through AppLauncher.start and check what they do. Outcomes are read from the application's queue
 * of started intents, the values stored under Consts keys in the app's shared preferences, the
 * SDK's switches and instance tags, and the latest dialog or toast. click asserts that a view
 * handled the click and then idles the main looper, so work the click posts has run before the
 * next check. answerLocation walks the pager to the location page and feeds a permission result
 * back by hand; swipeLeft builds a touch drag out of raw motion events.
 */
package com.elnoro.mocashowcase;

import static com.dortaro.moca.CloudTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.switches.Switchboard;
import com.elnoro.mocashowcase.permissions.PermissionsPagerActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The showcase's own screens, started as the app starts them: welcome, the permissions pager and
 * the reset.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startOpensThePermissionsFirstAndTheJourneysOnceConfigured() {
        // Nothing is stored under PERMISSIONS_CONFIGURED yet, so starting leads to the permissions
        // pager.
        click(welcome(null), R.id.startShowCaseBtn);
        assertEquals(PermissionsPagerActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Storing 1 under PERMISSIONS_CONFIGURED switches the same button to open the journeys
        // list.
        MOCAShowCaseApplication.getSharedPreferences().edit().putInt(Consts.PERMISSIONS_CONFIGURED, 1).apply();
        click(welcome(null), R.id.startShowCaseBtn);
        assertEquals(JourneysListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void fiveTapsOnTheLogoShowTheVersion() {
        WelcomeActivity welcome = welcome(null);
        // Four taps show nothing; the fifth tap below opens the version dialog.
        for (int i = 0; i < 4; i++) {
            click(welcome, R.id.moca_logo);
        }
        assertNull(ShadowDialog.getLatestDialog());
        click(welcome, R.id.moca_logo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("MOCA Showcase version: 2.0.2-hadar (2021)",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void notificationsPageStoresTheAnswerAndMovesOn() {
        PermissionsPagerActivity pager = pager();
        click(pager, R.id.receiveBtn);
        // The notifications answer is stored as 1, and the pager moves from page 0 to page 1.
        assertEquals(1, MOCAShowCaseApplication.getSharedPreferences().getInt(Consts.NOTIFICATIONS_PERMISSION, 0));
        assertEquals(1, viewPager(pager).getCurrentItem());
    }

    @Test
    public void swipeIsRefusedUntilThePageIsAnswered() {
        PermissionsPagerActivity pager = pager();
        // With no notifications answer stored, the drag leaves the pager on page 0.
        swipeLeft(viewPager(pager));
        assertEquals(0, viewPager(pager).getCurrentItem());

        // Storing the answer directly, without tapping, is enough to let the same drag reach page
        // 1.
        MOCAShowCaseApplication.getSharedPreferences().edit().putInt(Consts.NOTIFICATIONS_PERMISSION, 1).apply();
        swipeLeft(viewPager(pager));
        assertEquals(1, viewPager(pager).getCurrentItem());

        // Back on the location page after answering it, the page's answer lets the swipe on.
        click(pager, R.id.dontAllowLocBtn);
        // Returns to page 1 without smooth scrolling, and idles so the drag starts from a settled
        // page.
        viewPager(pager).setCurrentItem(1, false);
        idle();
        swipeLeft(viewPager(pager));
        assertEquals(2, viewPager(pager).getCurrentItem());
    }

    @Test
    public void grantedLocationTurnsGeoTrackingAndProximityOnAndTracksThePlatformsFixes() throws Exception {
        Switchboard switches = MOCA.getLibContext().getSwitchboard();
        // Both are turned off first, so finding them on afterwards shows the grant turned them on.
        MOCA.setGeoTrackingEnabled(false);
        MOCA.setProximityEnabled(false);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the platform network provider so location updates have a source once tracking
        // runs.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        PermissionsPagerActivity pager = answerLocation(PackageManager.PERMISSION_GRANTED);
        assertTrue(switches.geoTracking().isEnabled());
        assertTrue(switches.proximity().isEnabled());
        // A granted request leaves no permissions:denied tag on the instance, and the pager moves
        // on to page 2.
        assertNull(MOCA.getLibContext().getInstance().getTag("permissions:denied"));
        assertEquals(2, viewPager(pager).getCurrentItem());

        // Play services is missing here: the platform's network provider gives the fixes.
        assertTrue(switches.geoTracking().isRunning());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.29);
        // simulateLocation delivers the location to the registered listeners; idle runs any work
        // they post.
        shadowOf(lm).simulateLocation(fix);
        idle();
        // A delta of 0 asks for the exact value that was passed in.
        assertEquals(41.29, MOCA.getLastKnownLocation().getLatitude(), 0);
        JSONArray events = MOCA.getLibContext().getStorageManager().getEvents();
        // The newest stored event must be the location just delivered.
        JSONObject last = events.getJSONObject(events.length() - 1);
        assertEquals("location", last.getString("type"));
        assertEquals(41.29, last.getDouble("lat"), 0);
    }

    @Test
    public void deniedLocationTagsTheInstanceAndKeepsTheNotificationsAnswer() {
        answerLocation(PackageManager.PERMISSION_DENIED);
        assertNotNull(MOCA.getLibContext().getInstance().getTag("permissions:denied"));
        // The default of -1 tells an unset value apart from the stored 0 that means denied.
        assertEquals(0, MOCAShowCaseApplication.getSharedPreferences().getInt(Consts.LOCATION_PERMISSION, -1));
        assertEquals(1, MOCAShowCaseApplication.getSharedPreferences().getInt(Consts.NOTIFICATIONS_PERMISSION, 0));
    }

    @Test
    public void cancelledLocationRequestCountsAsDenied() {
        PermissionsPagerActivity pager = pager();
        click(pager, R.id.receiveBtn);
        click(pager, R.id.allowLocBtn);
        // Empty permission and result arrays are what Android passes when the request is
        // interrupted; the test expects them to be handled as a denial.
        pager.onRequestPermissionsResult(shadowOf(pager).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        idle();

        assertEquals(0, MOCAShowCaseApplication.getSharedPreferences().getInt(Consts.LOCATION_PERMISSION, -1));
        assertEquals(2, viewPager(pager).getCurrentItem());
    }

    @Test
    public void bluetoothPageEnablesBluetoothAndOpensTheJourneys() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the enabled state checked below has to come from the toggle.
        shadowOf(adapter).setEnabled(false);
        PermissionsPagerActivity pager = pager();
        click(pager, R.id.receiveBtn);
        // Answers page 0 and then declines location, which reaches the bluetooth page.
        click(pager, R.id.dontAllowLocBtn);
        click(pager, R.id.btToggle);

        assertTrue(adapter.isEnabled());
        assertEquals(1, MOCAShowCaseApplication.getSharedPreferences().getInt(Consts.PERMISSIONS_CONFIGURED, 0));
        assertEquals(JourneysListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void journeysBackButtonOffersTheResetThatClearsTheAppData() {
        Activity journeys = AppLauncher.start(new Intent(app, JourneysListActivity.class));
        click(journeys, R.id.backButton);
        Intent rewind = nextStarted();
        // The extra is the string "true", not a boolean.
        assertEquals("true", rewind.getStringExtra("rewindButton"));

        // Opening welcome with that intent shows the reset dialog, and its positive button is
        // pressed.
        welcome(rewind);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ajustes reiniciados. \nPor favor abre de nuevo la aplicación", ShadowToast.getTextOfLatestToast());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Right after the toast, the data is not yet cleared; it is cleared only once 2500 ms of
        // main-looper time have passed, so the clearing is posted with a delay.
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    /** Taps "allow", then answers the system's location request with the given result. */
    private PermissionsPagerActivity answerLocation(int result) {
        PermissionsPagerActivity pager = pager();
        click(pager, R.id.receiveBtn);
        click(pager, R.id.allowLocBtn);
        ShadowActivity.PermissionsRequest request = shadowOf(pager).getLastRequestedPermission();
        // The request must be for fine location, or the result below would not answer it.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // For a grant, the permission is also granted in the shadow, so permission checks
            // agree with the result passed; a denial leaves it ungranted.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        pager.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        idle();
        return pager;
    }

    private WelcomeActivity welcome(Intent intent) {
        // A null intent starts welcome plainly, as a launch would.
        return AppLauncher.start(intent != null ? intent : new Intent(app, WelcomeActivity.class));
    }

    private PermissionsPagerActivity pager() {
        return AppLauncher.start(new Intent(app, PermissionsPagerActivity.class));
    }

    private static ViewPager viewPager(Activity pager) {
        return (ViewPager) pager.findViewById(R.id.container);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** A finger drag from the right edge to the left over most of the pager's width. */
    private static void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        // The drag runs along the vertical middle of the view.
        float y = pager.getHeight() / 2f;
        // It starts at 90% of the width. Eight moves of 10% each end at 10%; with width 1000 the x
        // values go 900, 800 and so on down to 100.
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            x -= pager.getWidth() * 0.1f;
            // Moves are 20 ms apart, from 20 to 160 ms, and the finger lifts at 200 ms.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}

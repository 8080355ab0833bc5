/*
 * Robolectric tests that open the journeys list and a journey screen while a local CloudServer
 * serves a per-test copy of stubs/cloud/proximity.json. setUp copies the file and starts serving
 * it. Tests rewrite the copy through load, save or edit to change what the next fetch returns, and
 * tearDown stops whichever server the test left in the field. The list fills asynchronously, so
 * its contents are always read through titles, which first waits for an adapter. refresh waits for
 * the adapter to be replaced, and started screens are read back from the application's queue of
 * started intents.
 */
package com.elnoro.mocashowcase;

import static com.dortaro.moca.CloudTestSupport.await;
import static com.dortaro.moca.CloudTestSupport.edit;
import static com.dortaro.moca.CloudTestSupport.idle;
import static com.dortaro.moca.CloudTestSupport.load;
import static com.dortaro.moca.CloudTestSupport.save;
import static com.dortaro.moca.CloudTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.ui.WebPageActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The journeys list and journey screen against the in-process cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneysTest {

    /**
     * Expected titles in the order the data file lists the campaigns; the tests compare whole
     * lists, so a change of order fails them as surely as a missing title.
     */
    private static final List<String> ORDER = Arrays.asList("Business Trip", "Family Holiday", "Weekend Getaway");

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so edits made by
     * one test never reach the shared data file or the next test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        // newFile already creates an empty proximity.json, which is why the copy below needs
        // REPLACE_EXISTING; without it Files.copy throws FileAlreadyExistsException.
        data = tmp.newFile("proximity.json");
        Files.copy(new File("stubs/cloud/proximity.json").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = serve(data);
    }

    @After
    public void tearDown() {
        // Some tests replace or stop the server themselves; this stops whatever instance the field
        // holds at the end.
        server.stop();
    }

    /** Serves a copy of the weekend journey (campaign and meta experience) as "City Break", listed last. */
    private void addCityBreak() throws Exception {
        // Deep copy by round-tripping through a string, so setting id and name changes only the
        // appended campaign and not the one still in the array.
        JSONObject root = load(data);
        JSONObject campaign = new JSONObject(root.getJSONArray("campaigns").getJSONObject(2).toString());
        root.getJSONArray("campaigns").put(campaign.put("id", "c-city").put("name", "City Break").put("description", "4"));
        JSONArray experiences = root.getJSONArray("experiences");
        // The bound is re-read on each pass and the copy is appended to the same array, so the
        // loop also visits the copy; its id is c-city-meta, so it is not copied again and the loop
        // ends.
        for (int i = 0; i < experiences.length(); i++) {
            if (experiences.getJSONObject(i).getString("id").equals("c-weekend-meta")) {
                experiences.put(new JSONObject(experiences.getJSONObject(i).toString()).put("id", "c-city-meta").put("campaignId", "c-city"));
            }
        }
        // The file is rewritten in place, so a later refresh of an open list picks the new journey
        // up without restarting the server.
        save(data, root);
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so any loading the list
     * starts on creation is already under way.
     */
    private static JourneysListActivity list() {
        return Robolectric.buildActivity(JourneysListActivity.class).setup().get();
    }

    private static List<String> titles(final JourneysListActivity a) throws Exception {
        // The adapter is installed only after the asynchronous load, so reading it straight away
        // could see null.
        await(() -> a.journeyList.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < a.journeyList.getAdapter().getCount(); i++) {
            titles.add(((JourneyData) a.journeyList.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static void refresh(final JourneysListActivity a) throws Exception {
        // Keeps the old adapter so the wait below can tell when onRefresh has installed a new one.
        // A refresh that only notified the existing adapter would leave this waiting.
        final Adapter before = a.journeyList.getAdapter();
        a.onRefresh();
        await(() -> a.journeyList.getAdapter() != before);
    }

    private static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns and gives null once the queue is
        // empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listShowsCloudJourneysInIndexOrder() throws Exception {
        assertEquals(ORDER, titles(list()));
    }

    @Test
    public void pullOnAListOpenedFromItsCacheShowsAnAddedJourney() throws Exception {
        // A first list does one full load before the list under test is opened.
        titles(list());
        JourneysListActivity a = list();
        assertEquals(ORDER, titles(a));
        addCityBreak();
        refresh(a);
        List<String> added = new ArrayList<>(ORDER);
        // The added journey is expected after the three original ones.
        added.add("City Break");
        assertEquals(added, titles(a));
    }

    @Test
    public void cachedJourneysShowWhenTheFetchFails() throws Exception {
        titles(list());
        server.stop();
        // This server is configured for another app key, so CloudServer answers every request from
        // the app with 401. The list therefore has to show what it already holds.
        server = serve("unknown-app-key", data);
        JourneysListActivity a = list();
        assertEquals(ORDER, titles(a));
        refresh(a);
        assertEquals(ORDER, titles(a));
    }

    @Test
    public void badMetaJsonDropsOnlyItsJourney() throws Exception {
        // Only the weekend journey's meta experience gets unparseable customArgument, so the first
        // two titles remain and the third is dropped.
        edit(data, "experiences", "c-weekend-meta", "customArgument", "{not json");
        assertEquals(ORDER.subList(0, 2), titles(list()));
    }

    @Test
    public void tappingJourneyOpensProfileAndExperiencesPaddedToSixRows() throws Exception {
        JourneysListActivity a = list();
        titles(a);
        // Position 0 with id 0 taps the first journey, Business Trip.
        a.journeyList.performItemClick(null, 0, 0);
        Intent intent = nextStarted();
        assertEquals(JourneyActivity.class.getName(), intent.getComponent().getClassName());
        JourneyActivity j = Robolectric.buildActivity(JourneyActivity.class, intent).setup().get();
        assertEquals("Daniel Meyer", j.profileName.getText().toString());
        assertEquals("Flight MC 204 to Frankfurt", j.flightLabel.getText().toString());
        // Three real experiences followed by three empty names, giving six rows.
        assertEquals(Arrays.asList("Lounge welcome", "Flight status", "Lounge pass", "", "", ""), rows(j));
    }

    @Test
    public void afterARestartWithTheCloudDownACachedJourneyOpensWithItsExperiences() throws Exception {
        titles(list());
        server.stop();
        // a new process: no journeys in memory, the SDK started anew with proximity off
        ReflectionHelpers.setStaticField(MOCAClient.class, "journeyDataCache", null);
        ReflectionHelpers.setStaticField(MOCAClient.class, "cache", null);
        // Emptied in place rather than nulled.
        ReflectionHelpers.<Map<?, ?>>getStaticField(MOCAClient.class, "campaignMap").clear();
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier service starts, so the next started service below is the one
        // initializeSDK requests.
        shadowOf(app).clearStartedServices();
        MOCA.initializeSDK(app);
        // Points the SDK at the server stopped above, so the sync cannot fetch anything new.
        MOCA.getConfig().setCustomProperty("custom.cloudUrl", server.url());
        // Runs the sync service with flags 0 and start id 1. The await then succeeds only if
        // campaigns come back from local storage.
        Robolectric.buildService(SyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> !MOCA.getLibContext().getProximityManager().getProximityData().getCampaigns().isEmpty());

        JourneysListActivity a = list();
        assertEquals(ORDER, titles(a));
        a.journeyList.performItemClick(null, 0, 0);
        JourneyActivity j = Robolectric.buildActivity(JourneyActivity.class, nextStarted()).setup().get();
        assertEquals(Arrays.asList("Lounge welcome", "Flight status", "Lounge pass", "", "", ""), rows(j));
    }

    private static List<String> rows(JourneyActivity j) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < j.experiencesList.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position; the
            // padding rows show an empty experience name.
            View row = j.experiencesList.getAdapter().getView(i, null, j.experiencesList);
            rows.add(((TextView) row.findViewById(R.id.experienceName)).getText().toString());
        }
        return rows;
    }

    private JourneyActivity journey(JourneysListActivity a, int index) {
        // Builds the journey intent directly from the list's loaded data instead of tapping, so
        // the list must have loaded first, as titles(a) ensures.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JourneyActivity.class)
                .putExtra("journeyData", a.journeyData.get(index));
        return Robolectric.buildActivity(JourneyActivity.class, intent).setup().get();
    }

    private static Intent tap(JourneyActivity j, int row) {
        // Draining first means the intent returned below can only come from this tap; null means
        // the tap started no activity.
        nextStartedClear();
        j.experiencesList.performItemClick(null, row, row);
        idle();
        return nextStarted();
    }

    private static void nextStartedClear() {
        // Each call removes one intent, so the empty loop runs until the queue is empty.
        while (nextStarted() != null) { }
    }

    private static WebView webView(Intent intent) {
        assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the activity's content frame.
        return (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void tappingExperienceFiresItsAction() throws Exception {
        final List<Object> sounds = new ArrayList<>();
        // Records the data source of each media player the code prepares. MediaInfo(100, 0)
        // reports a 100 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        JourneysListActivity a = list();
        titles(a);

        JourneyActivity business = journey(a, 0);
        // Row 0 loads inline HTML, checked by its text; row 1 loads a URL; row 2 starts a market
        // link.
        assertTrue(shadowOf(webView(tap(business, 0))).getLastLoadDataWithBaseURL().data.contains("VIP Lounge"));
        assertEquals("https://www.example.com/flights/MC204", shadowOf(webView(tap(business, 1))).getLastLoadedUrl());
        assertTrue(tap(business, 2).getDataString().startsWith("market://details?id=com.attidomobile.passwallet"));

        JourneyActivity family = journey(a, 1);
        assertEquals("https://www.example.com/maps/duty-free.png", shadowOf(webView(tap(family, 0))).getLastLoadedUrl());
        Intent video = tap(family, 1);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        assertEquals("https://www.example.com/videos/airport-tour.mp4", video.getDataString());
        // The third family row starts no activity; the one recorded sound below shows it played
        // media instead.
        assertNull(tap(family, 2));
        assertEquals(1, sounds.size());

        JourneyActivity weekend = journey(a, 2);
        // Weekend row 0 opens the splash screen, and row 1 starts nothing.
        assertEquals(SplashActivity.class.getName(), tap(weekend, 0).getComponent().getClassName());
        assertNull(tap(weekend, 1));
    }
}

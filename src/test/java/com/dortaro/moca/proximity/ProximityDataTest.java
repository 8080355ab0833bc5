/*
 * Parses the checked-in cloud data directly with the ProximityData constructor and checks how it
 * is wired up. The tests cover ids resolved to shared objects, experiences kept in load order,
 * invalid items dropped, equality by content, and listener events across places, zones, labels and
 * beacons. The last test goes through the cloud stub instead. It fetches, restarts the SDK, then
 * fetches again against a wrong app key and then against no server, showing that the copy saved to
 * disk survives failed fetches.
 */
package com.dortaro.moca.proximity;

import static com.dortaro.moca.CloudTestSupport.fetch;
import static com.dortaro.moca.CloudTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cloudstub.CloudServer;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.proximity.action.OpenUrlAction;
import com.dortaro.moca.proximity.trigger.EnterZoneTrigger;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Parsing rules of the proximity data and the fetch's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityDataTest {

    /**
     * The same stub the cloud serves, so local parses and fetched data can be compared.
     */
    private static final File FILE = new File("stubs/cloud/proximity.json");

    private static ProximityData showcase() throws Exception {
        // Each call parses anew, giving distinct but equal objects.
        return new ProximityData(new String(Files.readAllBytes(FILE.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void parsesInLoadOrderAndLooksUpByExperienceId() throws Exception {
        ProximityData data = showcase();
        Zone lounge = (Zone) data.getResolver().getZoneById("z-lounge");
        // Label and beacon ids in the zone are resolved into objects.
        assertEquals("l-food", ((Label) lounge.getLabels().iterator().next()).getId());
        assertEquals("b-lounge", lounge.getBeacons().get(0).getId());
        // All twelve experiences in the stub parse.
        assertEquals(12, data.getExperiences().size());
        // The trigger of c-business's second experience holds the very Zone instance the resolver
        // returns.
        assertSame(lounge, ((EnterZoneTrigger) data.getResolver().getCampaignById("c-business")
                .getExperiences().get(1).getTrigger()).getZone());
        Action action = data.findActionById("e-flight-status");
        assertTrue(action instanceof OpenUrlAction);
        assertEquals("e-flight-status", action.getActionId());
        // Lookup is by experience id only; a campaign id finds nothing.
        assertNull(data.findActionById("c-business"));
        assertEquals("s-vip", data.findSegmentByName("vip").getId());
        assertEquals("vip", data.findSegmentById("s-vip").getName());
        // Of the stub's places, only p-terminal has a geofence.
        assertEquals("p-terminal", data.getPlacesWithGeofence().get(0).getId());
        assertEquals(1, data.getPlacesWithGeofence().size());
        Place mall = (Place) data.getResolver().getPlaceById("p-mall");
        // Floor plan and indoor location settings are parsed per place.
        assertEquals("mall-map-1", mall.getFloorplanProvider().getMapId());
        assertEquals("mall-indoor-key", mall.getLocationProvider().getAccessKey());
        // a zone's config properties are its own
        assertEquals("06:00-22:00", ((Zone) data.getResolver().getZoneById("z-dutyfree")).getStringProperty("openingHours"));
    }

    @Test
    public void badItemsAreLeftOut() throws Exception {
        // Four experiences. ok is valid; noZone triggers on a zone q that does not exist; badType
        // has an unknown action type; noCampaign names a campaign x that does not exist.
        ProximityData data = new ProximityData("{\"places\":[{\"id\":\"p\",\"name\":\"P\",\"zones\":"
                + "[{\"zoneId\":\"z\",\"config\":{\"name\":\"Z\"}}]}],"
                + "\"campaigns\":[{\"id\":\"c\",\"name\":\"C\"}],\"experiences\":["
                + "{\"id\":\"ok\",\"name\":\"a\",\"campaignId\":\"c\",\"trigger\":{\"type\":\"enter_zone\",\"zoneId\":\"z\"},"
                + "\"action\":{\"type\":\"open_url\",\"content\":{\"default\":\"http://x\"}}},"
                + "{\"id\":\"noZone\",\"name\":\"b\",\"campaignId\":\"c\",\"trigger\":{\"type\":\"enter_zone\",\"zoneId\":\"q\"},"
                + "\"action\":{\"type\":\"open_url\",\"content\":{\"default\":\"http://x\"}}},"
                + "{\"id\":\"badType\",\"name\":\"c\",\"campaignId\":\"c\",\"action\":{\"type\":\"dance\"}},"
                + "{\"id\":\"noCampaign\",\"name\":\"d\",\"campaignId\":\"x\",\"action\":{\"type\":\"custom\",\"customArgument\":\"a\"}}]}");
        // Only ok survives, both in the flat list and under its campaign.
        assertEquals(1, data.getExperiences().size());
        assertEquals("ok", data.getCampaigns().get(0).getExperiences().get(0).getId());
    }

    @Test
    public void equalityFollowsContent() throws Exception {
        ProximityData a = showcase(), b = showcase();
        // Two parses of the same text are equal and hash alike, down to their places.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(new HashSet<>(a.getPlaces()), new HashSet<>(b.getPlaces()));
        // "{}" parses to empty data, which differs from the full data.
        assertNotEquals(a, new ProximityData("{}"));
        // The no-argument constructor starts with no places.
        assertTrue(new ProximityData().getPlaces().isEmpty());
    }

    @Test
    public void listenerReachesEveryRegion() throws Exception {
        final List<String> events = new ArrayList<>();
        ProximityEventListener listener = (ProximityEventListener) Proxy.newProxyInstance(
                ProximityEventListener.class.getClassLoader(), new Class[]{ProximityEventListener.class},
                (proxy, method, args) -> {
                    // Logs the method and the id of its first argument, whatever its type, by
                    // calling getId reflectively.
                    events.add(method.getName() + " " + args[0].getClass().getMethod("getId").invoke(args[0]));
                    // Boolean methods answer false here.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        ProximityData data = showcase();
        data.setListener(listener);
        // Set twice: each event below appears once, so the second call does not register the
        // listener again.
        data.setListener(listener);
        ((Place) data.getResolver().getPlaceById("p-terminal")).updateState(MOCARegionState.Inside);
        // A Near reading for b-cafe enters its range and begins a sighting, then carries the entry
        // up to p-mall, label l-food and zone z-cafe, in that order.
        BeaconState near = new BeaconState();
        near.setProximity(MOCAProximity.Near);
        ((Beacon) data.getResolver().getBeaconById("b-cafe")).updateState(near);
        assertEquals(Arrays.asList("didEnterPlace p-terminal", "didEnterRange b-cafe", "didBeginSighting b-cafe",
                "didEnterPlace p-mall", "didEnterLabel l-food", "didEnterZone z-cafe"), events);
        events.clear();

        // Wi-Fi beacons only ever enter, so they are put out of range; a place without a
        // geofence is left with its last zone.
        ((Beacon) data.getResolver().getBeaconById("b-gate-wifi")).updateState(near);
        // Marks the third experience of c-weekend as fired just now, before the regions are reset.
        data.getResolver().getCampaignById("c-weekend").getExperiences().get(2).setLastFiredAt(new Date());
        data.setRegionsToOutsideAfterFired();
        data.setWifiBeaconsToOutside();
        // Checked with containsAll, so order and extra events do not matter.
        assertTrue(events.containsAll(Arrays.asList("didExitPlace p-mall", "didExitZone z-cafe", "didExitRange b-gate-wifi",
                "didExitZone z-gate")));
        // p-terminal, the place with a geofence, does not exit.
        assertFalse(events.contains("didExitPlace p-terminal"));
    }

    @Test
    public void failedFetchKeepsTheLastGoodCopyFromDisk() throws Exception {
        // Fetched from the stub, the data equals a local parse of the same file.
        CloudServer server = serve(FILE);
        ProximityData fetched = (ProximityData) fetch();
        assertEquals(showcase(), fetched);
        server.stop();

        // A fresh start knows the data only from disk.
        MOCA.initializeSDK(RuntimeEnvironment.getApplication());
        // A server set up for a different app key makes the fetch fail with InvalidConfiguration.
        server = serve("another-app-key", FILE);
        assertEquals(MOCAException.ErrorCode.InvalidConfiguration, fetch());
        // The failed fetch keeps the copy loaded from disk.
        assertEquals(fetched, MOCA.getLibContext().getProximityManager().getProximityData());
        server.stop();
        // With no server at all, the error is NoInternetConnection.
        assertEquals(MOCAException.ErrorCode.NoInternetConnection, fetch());
    }
}

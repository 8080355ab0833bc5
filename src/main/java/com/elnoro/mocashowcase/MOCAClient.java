/*
 * Fetches proximity data through the MOCA library and turns each campaign that has a "meta"
 * experience into a JourneyData row, with rows sorted by JourneyData.compareTo. Static state is
 * shared across the app. campaignMap maps each campaign id to its experiences without the meta
 * one, and journeyDataCache and cache hold the last built list together with the ProximityData it
 * came from. fetchData reuses that list when the new data's hash code matches the stored one.
 * getExperiencesForCampaign builds the list from the library's current data if none exists yet.
 */
package com.elnoro.mocashowcase;

import android.util.Log;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.campaign.Campaign;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MOCAClient {

    /**
     * Each build replaces the entry for every campaign id it sees; entries for ids that no longer
     * appear keep their old value.
     */
    static private Map<String, List<Experience>> campaignMap = new ConcurrentHashMap<>();
    final private static String META = "meta";
    private final static String CAPTION = "caption";
    private final static String IMAGE_SRC = "imageSrc";
    private final static String PROFILE = "profile";

    /**
     * this is where the hashed data and the campaign:experiences Map gets cached for use across the app
     */
    private static List<JourneyData> journeyDataCache;
    /**
     * Last ProximityData to regenerate the journeyDataCache
     */
    private static ProximityData cache;

    /**
     * Call this to initialize data and get it
     */
    public static void fetchData(final MOCACallback<List<JourneyData>> callback) {
        if (!MOCA.initialized()) {
            // The callback fails at once and no fetch is attempted.
            callback.failure(new MOCAException(MOCAException.ErrorCode.ServiceStartFailed,
                    "MOCA is not initialized"));
        } else {
            MOCA.performFetchWithCallback(new MOCACallback<ProximityData>() {
                @Override
                public void success(ProximityData proximityData) {
                    // Only hash codes are compared, and a match returns the stored list object as
                    // is.
                    if (cache != null && proximityData.hashCode() == cache.hashCode()) {
                        callback.success(journeyDataCache);
                    } else {
                        callback.success(createJourneyData(proximityData));
                    }
                }

                @Override
                public void failure(MOCAException exception) {
                    callback.failure(exception);
                }
            });
        }
    }

    private static List<JourneyData> createJourneyData(ProximityData proximityData) {
        List<JourneyData> journeyData = new ArrayList<>();

        List<Campaign> campaigns = proximityData.getCampaigns();

        for (Campaign camp : campaigns) {
            // Copying into a new list means removing the meta experience below leaves the
            // campaign's own list unchanged.
            List<Experience> experiencesToMap = new ArrayList<>();

            experiencesToMap.addAll(camp.getExperiences());
            campaignMap.put(camp.getId(), experiencesToMap);

            String campaignName = camp.getName();
            Experience metaExperience = null;
            for (Experience experience : camp.getExperiences()) {
                // The name is trimmed and lowercased before the comparison, so " Meta " matches.
                // Each matching experience adds a row, but only the last match is removed from
                // campaignMap.
                if (experience.getName().trim().toLowerCase().equals(META)) {
                    metaExperience = experience;
                    try {
                        // The content must be a JSON string with imageSrc, caption and a profile
                        // object. A missing key or a failed cast throws, and the catch below drops
                        // this campaign's row.
                        JSONObject metaJSON = new JSONObject((String) experience.getAction().getContent());
                        String imageSrc = metaJSON.getString(IMAGE_SRC);
                        String caption = metaJSON.getString(CAPTION);
                        TravelerProfile profile = new TravelerProfile(metaJSON.getJSONObject(PROFILE));
                        // The index stays 0 when the description is null or empty, and getIndex
                        // also returns 0 for text that is not an integer.
                        int index = 0;
                        String description = camp.getDescription();
                        if (description != null && !description.isEmpty()) {
                            index = getIndex(camp);
                        }

                        JourneyData cell = new JourneyData(campaignName, imageSrc, caption, profile, index, camp.getId());
                        journeyData.add(cell);
                    } catch (Exception e) {
                        Log.e("JSON_PARSING", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            if (metaExperience != null) {
                campaignMap.get(camp.getId()).remove(metaExperience);
            }
        }

        // The comparator only passes the call on to JourneyData.compareTo.
        Collections.sort(journeyData, new journeyDataComparator());
        journeyDataCache = journeyData;
        // The source data is stored with the list so the next fetchData can compare their hashes.
        cache = proximityData;

        return journeyData;
    }

    private static int getIndex(Campaign camp) {
        int index = 0;
        try {
            // For example, "12" gives 12, while "abc" throws and the method returns 0.
            index = Integer.parseInt(camp.getDescription());
        } catch (Exception e) {
        }
        return index;
    }

    public static List<Experience> getExperiencesForCampaign(String campaignId) {
        ensureDataIsAvailable();
        return campaignMap.get(campaignId);
    }

    private static void ensureDataIsAvailable() {
        // The list is built only when none exists, and campaignMap is filled as a side effect of
        // building it.
        if (journeyDataCache == null) {
            ProximityData proximityData =
                    MOCA.getLibContext().getProximityManager().getProximityData();
            journeyDataCache = createJourneyData(proximityData);
        }
    }

    private static class journeyDataComparator implements Comparator<JourneyData> {
        @Override public int compare(JourneyData lhs, JourneyData rhs) {
            return lhs.compareTo(rhs);
        }
    }
}

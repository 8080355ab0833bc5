/*
 * Part of the stand-in for the MOCA cloud (see CloudServer): computes an instance's
 * recommendations from the events the stand-in was sent. Only proximity and sighting events with an
 * "item" count as items an instance has seen.
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The one recommendation method, ItemSimilarity (as named in the SDK's RecoMethod), scores each
 * item other instances saw and this one did not by the cosine similarity of the item sets of the
 * instances that saw it.
 */
public class RecoEngine {

    /**
     * Returns {"method":..., "items":[{"id":..., "score":..., "itemType":...}]}, best first. An
     * unknown method throws IllegalArgumentException.
     */
    public static JsonObject recommend(String method, String instanceId,
                                       Map<String, List<JsonObject>> eventsByInstance) {
        if (!"ItemSimilarity".equals(method)) {
            throw new IllegalArgumentException("Unknown reco method " + method);
        }
        Map<String, String> types = new HashMap<>();
        Set<String> mine = seenItems(eventsByInstance.get(instanceId), types);
        final Map<String, Double> scores = new HashMap<>();
        for (Map.Entry<String, List<JsonObject>> other : eventsByInstance.entrySet()) {
            if (other.getKey().equals(instanceId)) {
                continue;
            }
            Set<String> theirs = seenItems(other.getValue(), types);
            int common = 0;
            for (String item : theirs) {
                if (mine.contains(item)) common++;
            }
            if (common == 0) {
                continue;
            }
            double weight = common / Math.sqrt((double) mine.size() * theirs.size());
            for (String item : theirs) {
                if (!mine.contains(item)) {
                    Double score = scores.get(item);
                    scores.put(item, (score == null ? 0 : score) + weight);
                }
            }
        }
        List<String> ranked = new ArrayList<>(scores.keySet());
        Collections.sort(ranked, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int byScore = Double.compare(scores.get(b), scores.get(a));
                return byScore != 0 ? byScore : a.compareTo(b);
            }
        });
        JsonArray items = new JsonArray();
        for (String item : ranked) {
            JsonObject json = new JsonObject();
            json.addProperty("id", item);
            json.addProperty("score", scores.get(item));
            json.addProperty("itemType", types.get(item));
            items.add(json);
        }
        JsonObject response = new JsonObject();
        response.addProperty("method", method);
        response.add("items", items);
        return response;
    }

    // Ids of the items in these events; records each item's type in types.
    private static Set<String> seenItems(List<JsonObject> events, Map<String, String> types) {
        Set<String> items = new HashSet<>();
        for (JsonObject event : events == null ? Collections.<JsonObject>emptyList() : events) {
            String type = event.has("type") ? event.get("type").getAsString() : "";
            if (event.has("item") && ("proximity".equals(type) || "sighting".equals(type))) {
                String item = event.get("item").getAsString();
                items.add(item);
                types.put(item, event.has("itemType") ? event.get("itemType").getAsString() : null);
            }
        }
        return items;
    }
}

/*
 * Keeps recommended items in the order they are given and converts them to and from JSON. parse
 * keeps the array order and toJSON writes the same keys back. A missing itemType or name parses to
 * null, and putOpt leaves a null out, so toJSON output parses back to equal items. parse ignores
 * any other key, such as the cloud's "method".
 */
package com.dortaro.moca.reco.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The cached list of recommended items, best first. Stored and received in the same JSON form:
 * {"items":[{"id":"...","score":1.0,"itemType":"zone","name":"..."}]} (the cloud adds "method").
 * Two lists are equal when their items are.
 */
public class RecoList {
    /**
     * Nothing here sorts the items; callers such as RecoManager sort them before building the
     * list.
     */
    private final List<Item> _items = new ArrayList<>();

    /**
     * One recommended item. itemType and name may be null.
     */
    public static class Item {
        private final String _id;
        private final double _score;
        private final String _itemType;
        private final String _name;

        public Item(String id, double score, String itemType, String name) {
            _id = id;
            _score = score;
            _itemType = itemType;
            _name = name;
        }

        public String getId() {
            return _id;
        }

        public double getScore() {
            return _score;
        }

        public String getItemType() {
            return _itemType;
        }

        public String getName() {
            return _name;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Item)) return false;
            Item other = (Item) o;
            // Scores must match exactly as doubles, so 0.5 and 0.50000001 make the items unequal.
            return _id.equals(other._id) && _score == other._score
                    && Objects.equals(_itemType, other._itemType) && Objects.equals(_name, other._name);
        }

        @Override
        public int hashCode() {
            // The hash uses only id and score; items that are equal share both, so they still hash
            // alike.
            return _id.hashCode() * 31 + Double.valueOf(_score).hashCode();
        }
    }

    public RecoList() {
    }

    /**
     * The items are copied, so later changes to the caller's list do not reach this one.
     */
    public RecoList(List<Item> items) {
        _items.addAll(items);
    }

    public static RecoList parse(JSONObject json) throws JSONException {
        RecoList list = new RecoList();
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // id and score are required: if either is missing, a JSONException is thrown and the
            // whole parse fails, with no partial list.
            list._items.add(new Item(item.getString("id"), item.getDouble("score"),
                    item.optString("itemType", null), item.optString("name", null)));
        }
        return list;
    }

    public JSONObject toJSON() throws JSONException {
        JSONArray items = new JSONArray();
        for (Item item : _items) {
            items.put(new JSONObject().put("id", item._id).put("score", item._score)
                    .putOpt("itemType", item._itemType).putOpt("name", item._name));
        }
        return new JSONObject().put("items", items);
    }

    public List<Item> getItems() {
        // A read-only view; it reflects the internal list but cannot change it.
        return Collections.unmodifiableList(_items);
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on order: the same items in another order are not equal.
        return o instanceof RecoList && _items.equals(((RecoList) o)._items);
    }

    @Override
    public int hashCode() {
        return _items.hashCode();
    }
}

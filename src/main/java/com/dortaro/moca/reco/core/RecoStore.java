/*
 * Reads and writes recommendation data in the application's default SharedPreferences, with keys
 * built from a fixed root, the user id, the category and a property name. The public getters and
 * setters turn a name into a key and pass it to a private loader or saver for one value type.
 * Those types are string sets, strings, ints and booleans, plus score maps and RecoList objects,
 * both kept as JSON text. Categories are the one global entry and are keyed without user or
 * category. Every loader and saver catches any exception, logs it and carries on: reads fall back
 * to a default, and failed writes are dropped.
 */
package com.dortaro.moca.reco.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * RecoStore provides interface for storing and retrieving data needed for the recommendations.
 * It stores settings and customizations for the specific user and category (if applicable).
 *
 */
public class RecoStore {
	/**
	 * Prefix of every key this class builds.
	 */
	private final static String ROOT_KEY = "moca.reco.v1";

	private final String userId;
	/**
	 * Null when built with the user-only constructor; makeUserKey then puts the text "null" into
	 * each key.
	 */
	private final String category;

	public RecoStore(@NonNull String userId) {
		this.userId = userId;
		this.category = null;
	}

	public RecoStore(@NonNull String category, @NonNull String userId) {
		this.category = category;
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public String getCategory() {
		return category;
	}

	// Default 'global' parameters, consistent for any main user/category

	public Set<String> getCategories() {
		// The key here is "moca.reco.v1.categories", the same for every user and category.
		String key = makeGlobalKey("categories");
		return loadStringSet(key);
	}

	public void setCategories(@NonNull Set<String> categories) {
		String key = makeGlobalKey("categories");
		saveStringSet(key, categories);
	}

	// Default 'user' parameters

	public Set<String> getStringSet(@NonNull String name) {
		String key = makeUserKey(name);
		return loadStringSet(key);
	}

	public void setStringSet(@NonNull String name, @NonNull Set<String> stringSet) {
		String key = makeUserKey(name);
		saveStringSet(key, stringSet);
	}

	/**
	 * The default is returned both when the key is absent and when reading fails.
	 */
	public String getStringProperty(@NonNull String name, String defValue) {
		String key = makeUserKey(name);
		return loadStringProperty(key, defValue);
	}

	public void setStringProperty(@NonNull String name, String value) {
		String key = makeUserKey(name);
		saveStringProperty(key, value);
	}

	public int getIntProperty(@NonNull String name, int defValue) {
		String key = makeUserKey(name);
		return loadIntProperty(key, defValue);
	}

	public void setIntProperty(@NonNull String name, int value) {
		String key = makeUserKey(name);
		saveIntProperty(key, value);
	}

	public boolean getBoolProperty(@NonNull String name, boolean defValue) {
		String key = makeUserKey(name);
		return loadBoolProperty(key, defValue);
	}

	public void setBoolProperty(@NonNull String name, boolean value) {
		String key = makeUserKey(name);
		saveBoolProperty(key, value);
	}

	/**
	 * Returns a new TreeMap ordered by item id, empty when nothing is stored or parsing fails from
	 * the start.
	 */
	public Map<String,Double> getScoreMap(@NonNull String name) {
		String key = makeUserKey(name);
		return loadScoreMap(key);
	}

	private Set<String> loadStringSet(String key) {
		Set<String> result;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			// Android may hand back the set it keeps internally, so callers should treat the
			// result as read-only and save a new set instead.
			result = prefs.getStringSet(key, new HashSet<String>());
		} catch(Exception e) {
			MLog.e("Load reco string set failed. Continue with default", e);
			result = new HashSet<String>();
		}
		return result;
	}

	private void saveStringSet(String key, Set<String> stringSet) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putStringSet(key, stringSet);
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so the save returns without waiting.
			editor.apply();
		} catch(Exception e) {
			MLog.e("Persist reco string set failed. Continue.", e);
		}
	}

	private String loadStringProperty(String key, String defValue) {
		String result = defValue;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			result = prefs.getString(key, defValue);
		} catch(Exception e) {
			MLog.e("Load reco string property failed. Continue with default", e);
		}
		return result;
	}

	private void saveStringProperty(String key, String prop) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, prop);
			editor.apply();
		} catch(Exception e) {
			MLog.e("Persist reco string property failed. Continue.", e);
		}
	}

	private int loadIntProperty(String key, int defValue) {
		int result = defValue;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			// getInt throws ClassCastException when the key holds a value of another type; the
			// catch turns that into the default.
			result = prefs.getInt(key, defValue);
		} catch(Exception e) {
			MLog.e("Load reco int property failed. Continue with default", e);
		}
		return result;
	}

	private void saveIntProperty(String key, int prop) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, prop);
			editor.apply();
		} catch(Exception e) {
			MLog.e("Persist reco int property failed. Continue.", e);
		}
	}

	private boolean loadBoolProperty(String key, boolean defValue) {
		boolean result = defValue;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			result = prefs.getBoolean(key, defValue);
		} catch(Exception e) {
			MLog.e("Load reco boolean property failed. Continue with default", e);
		}
		return result;
	}

	private void saveBoolProperty(String key, boolean prop) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, prop);
			editor.apply();
		} catch(Exception e) {
			MLog.e("Persist reco boolean property failed. Continue.", e);
		}
	}

	/**
	 * Stored as JSON text under the user key, for example {"a":1.5} for item a with score 1.5.
	 */
	public void setScoreMap(@NonNull String name, @NonNull Map<String,Double> map) {
		String key = makeUserKey(name);
		saveScoreMap(key, map);
	}

	private Map<String,Double> loadScoreMap(String key) {
		// Created before the try, so entries parsed before an error are still returned.
		Map<String,Double> result = new TreeMap<>();
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			String str = prefs.getString(key, null);
			if (str != null) {
				JSONObject json = new JSONObject(str);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					final String itemId = keys.next();
					// getDouble also accepts numeric strings such as "2.0"; any other value
					// throws, ends the loop and leaves the map partly filled.
					Double score = json.getDouble(itemId);
					result.put(itemId, score);
				}
			}
		} catch(Exception e) {
			MLog.e("Load reco score map failed. Continue with default", e);
		}
		return result;
	}

	private void saveScoreMap(String key, Map<String,Double> map) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			// The map's entries become JSON members, and toString gives the text that is stored.
			JSONObject json = new JSONObject(map);
			editor.putString(key, json.toString());
			editor.apply();
		} catch(Exception e) {
			MLog.e("Persist reco score map failed. Continue.", e);
		}
	}

	/**
	 * An absent key gives a new empty RecoList; JSON that fails to parse is logged and also gives
	 * an empty list.
	 */
	public RecoList loadRecoList(String key) {
		RecoList result;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			String str = prefs.getString(key, null);
			if (str != null) {
				JSONObject json = new JSONObject(str);
				result = RecoList.parse(json);
			} else {
				result = new RecoList();
			}
		} catch(Exception e) {
			MLog.e("Load reco list failed. Continue with default", e);
			result = new RecoList();
		}
		return result;
	}

	public void saveRecoList(String key, RecoList recoList) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			// toJSON runs inside the try, so a failure there is logged and nothing is written.
			JSONObject json = recoList.toJSON();
			editor.putString(key, json.toString());
			editor.apply();
		} catch(Exception e) {
			MLog.e("Persist reco score map failed. Continue.", e);
		}
	}

	private String makeGlobalKey(String name) {
		return makeKey(ROOT_KEY, name);
	}

	/**
	 * Example: user "u1", category "books" and name "max-recos" give
	 * "moca.reco.v1.u1.books.max-recos"; without a category the key is
	 * "moca.reco.v1.u1.null.max-recos".
	 */
	private String makeUserKey(String name) {
		return makeKey(ROOT_KEY, userId, category, name);
	}

	private String makeKey(String... elements) {
		StringBuffer sb = new StringBuffer();
		for (String e : elements) {
			// A dot is added only once the buffer holds text, so no separator comes before the
			// first element.
			if (sb.length() > 0) sb.append(".");
			sb.append(e);
		}
		return sb.toString();
	}
}

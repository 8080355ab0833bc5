/*
 * Holds one user's recommendation settings and rule lists in memory and mirrors each change into a
 * RecoStore. The constructor builds the black, white and boost lists and the filters on
 * store-backed wrappers. It then reads the cached reco list, method, result limit, update
 * interval, event counter and name-resolution flag, and each falls back to its default when
 * nothing is stored. Setters compare against the in-memory value, write to the store only on a
 * change and report whether one happened. The event counter is written on every update.
 */
package com.dortaro.moca.reco.core;

import com.dortaro.moca.reco.RecoMethod;
import com.dortaro.moca.reco.rules.BlackList;
import com.dortaro.moca.reco.rules.BoostList;
import com.dortaro.moca.reco.rules.Filters;
import com.dortaro.moca.reco.rules.WhiteList;
import com.dortaro.moca.utils.MLog;

/**
Reco state combines settings and customizations for the user identifier
*/
public class RecoState {
	// Constants
	public static final int DEFAULT_MIN_UPDATE_INTERVAL_MS = 60 * 60 * 1000; // 1 hour
	/**
	 * Equals 900000 ms; setUpdateIntervalMs raises any smaller interval to this value, and
	 * getMaxUpdateIntervalMs returns it.
	 */
	public static final int DEFAULT_MAX_UPDATE_INTERVAL_MS = 15 * 60 * 1000; // 15 min
	public static final int DEFAULT_UPDATE_INTERVAL_MS = DEFAULT_MIN_UPDATE_INTERVAL_MS;
	public static final RecoMethod DEFAULT_RECO_METHOD = RecoMethod.ItemSimilarity;
	public static final int DEFAULT_NUM_RECOS = 50;

	/**
	 * Property names handed to RecoStore, which prefixes each one with the root key, user id and
	 * category before reading or writing it.
	 */
	private static final String KEY_BLACK_LIST = "black-list";
	private static final String KEY_WHITE_LIST = "white-list";
	private static final String KEY_BOOST_LIST = "boost-list";
	private static final String KEY_FILTERS = "filters";
	private static final String KEY_UPDATE_INTERVAL_MS = "update-interval-ms";
	private static final String KEY_RECO_METHOD = "reco-method";
	private static final String KEY_MAX_RECOS = "max-recos";
	private static final String KEY_RECO_LIST = "reco-list";
	private static final String KEY_EVENT_COUNTER = "event-counter";
	private static final String KEY_RESOLVE = "resolve";

	/**
	 * Shared by the persistent list wrappers, the filters and every setter, so all of this state
	 * is kept under the same store.
	 */
	private final RecoStore store;

	// Built-in lists for common methods
	private BlackList blackList;
	private WhiteList whiteList;
	private BoostList boostList;

	// Configurable filters for core events and arguments
	private Filters filters;

	// Reco method for request. 'ItemSimilarity' by default
	private RecoMethod method = DEFAULT_RECO_METHOD;

	// Max number of recommendations to return. '50' by default
	private int maxRecos = DEFAULT_NUM_RECOS;

	// Time interval between updates of last recommendations in milliseconds. Limited by
	// the lower bound DEFAULT_MAX_UPDATE_INTERVAL_MS (15 min); 1 hour by default
	private int updateIntervalMs = DEFAULT_UPDATE_INTERVAL_MS;

	// Current recommendation list cached
	private RecoList recoList;

	// The number of tracked events between replacements (updates of the recoList)
	private int eventCounter;

	// Try to resolve item names during recommendation request
	private boolean resolve = false;

	public RecoState(RecoStore store) {
		this.store = store;

		// Each rule object wraps a persistent container that gets the same store and its own key.
		blackList = new BlackList(new PersistentIdList(store, KEY_BLACK_LIST));
		whiteList = new WhiteList(new PersistentIdList(store, KEY_WHITE_LIST));
		boostList = new BoostList(new PersistentScoreMap(store, KEY_BOOST_LIST));
		filters = new PersistentFilters(store, KEY_FILTERS);

		// A missing or unreadable entry gives a new empty RecoList rather than failing
		// construction, so the field starts out non-null for setRecoList's equals call.
		recoList = store.loadRecoList(KEY_RECO_LIST);

		// Load settings
		method = RecoMethod.valueOf(store.getStringProperty(KEY_RECO_METHOD, DEFAULT_RECO_METHOD.name()));
		// Stored values are used as read; the positive check and the interval floor are applied
		// only in the setters.
		maxRecos = store.getIntProperty(KEY_MAX_RECOS, DEFAULT_NUM_RECOS);
		updateIntervalMs = store.getIntProperty(KEY_UPDATE_INTERVAL_MS, DEFAULT_UPDATE_INTERVAL_MS);

		// Restores the count of events tracked since the last reset, so the count carries over to
		// a new RecoState built on the same store.
		eventCounter = store.getIntProperty(KEY_EVENT_COUNTER, 0);

		resolve = store.getBoolProperty(KEY_RESOLVE, false);
	}

	public BlackList getBlackList() {
		return blackList;
	}

	public WhiteList getWhiteList() {
		return whiteList;
	}

	public BoostList getBoostList() {
		return boostList;
	}

	public Filters getFilters() {
		return filters;
	}

	public RecoMethod getMethod() {
		return method;
	}

	/**
	 * Returns true only when the method differs; the enum name is stored, and the constructor
	 * turns it back into a constant with valueOf.
	 */
	public boolean setMethod(RecoMethod method) {
		boolean changed = false;
		if (this.method != method) {
			this.method = method;
			store.setStringProperty(KEY_RECO_METHOD, this.method.name());
			changed = true;
		}
		return changed;
	}

	public int getMaxRecos() {
		return this.maxRecos;
	}

	public boolean setMaxRecos(int maxRecos) {
		boolean changed = false;
		// Checked before the equality test, so 0 or a negative value always throws, even when the
		// stored value would not change.
		if (maxRecos < 1) {
			throw new IllegalArgumentException("Max recos must be positive");
		}
		// Example: with 50 held, setMaxRecos(50) returns false and writes nothing, while
		// setMaxRecos(20) stores 20 and returns true.
		if (this.maxRecos != maxRecos) {
			this.maxRecos = maxRecos;
			store.setIntProperty(KEY_MAX_RECOS, maxRecos);
			changed = true;
		}
		return changed;
	}

	public int getUpdateIntervalMs() {
		return updateIntervalMs;
	}

	/**
	 * Returns the 900000 ms floor that setUpdateIntervalMs enforces, not the interval currently
	 * set.
	 */
	public int getMaxUpdateIntervalMs() {
		return DEFAULT_MAX_UPDATE_INTERVAL_MS;
	}

	public boolean setUpdateIntervalMs(int intervalMs) {
		boolean changed = false;
		if (this.updateIntervalMs != intervalMs) {
			// Example: a request for 300000 ms (5 min) is raised to 900000 ms and logged; 7200000
			// ms (2 h) is kept as given.
			if (intervalMs < DEFAULT_MAX_UPDATE_INTERVAL_MS) {
				intervalMs = DEFAULT_MAX_UPDATE_INTERVAL_MS;
				MLog.d("Reco updated interval truncated to %d ms", intervalMs);
			}
			this.updateIntervalMs = intervalMs;
			store.setIntProperty(KEY_UPDATE_INTERVAL_MS, intervalMs);
			changed = true;
		}
		return changed;
	}

	public RecoList getRecoList() {
		return recoList;
	}

	/**
	 * Skips the store write when the new list equals the cached one.
	 */
	public void setRecoList(RecoList recoList) {
		if (!this.recoList.equals(recoList)) {
			this.recoList = recoList;
			store.saveRecoList(KEY_RECO_LIST, recoList);
		}
	}

	public int getEventCounter() {
		return eventCounter;
	}

	public void incEventCounter() {
		incEventCounter(1);
	}

	/**
	 * Persists after every call; the increment is not checked, so zero or negative values are
	 * accepted, and int overflow wraps around.
	 */
	public void incEventCounter(int increment) {
		eventCounter += increment;
		store.setIntProperty(KEY_EVENT_COUNTER, eventCounter);
	}

	/**
	 * Writes 0 to the store as well, so a new RecoState also starts from zero.
	 */
	public void resetEventCounter() {
		eventCounter = 0;
		store.setIntProperty(KEY_EVENT_COUNTER, eventCounter);
	}

	public boolean getResolve() {
		return resolve;
	}

	/**
	 * Writes to the store only when the flag actually changes.
	 */
	public void setResolve(boolean resolveNames) {
		if (resolve != resolveNames) {
			this.resolve = resolveNames;
			store.setBoolProperty(KEY_RESOLVE, this.resolve);
		}
	}
}

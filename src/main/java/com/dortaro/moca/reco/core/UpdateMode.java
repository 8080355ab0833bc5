/*
 * Enumerates three update choices: force now, begin new, or update if necessary.
 */
package com.dortaro.moca.reco.core;

public enum UpdateMode {
	ForceNow,
	BeginNew,
	UpdateIfNecessary
}

/*
 * Two combat phase tiers, each with a numeric id for storage.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

public enum CavalryTier {
	PHASE_ONE(1),
	PHASE_TWO(2);

	private final int id;

	CavalryTier(int id) {
		this.id = id;
	}

	public int id() {
		return this.id;
	}

	public boolean phaseTwo() {
		return this == PHASE_TWO;
	}

	/**
	 * Any id of 2 or more maps to PHASE_TWO; 0, 1 and negatives map to PHASE_ONE.
	 */
	public static CavalryTier byId(int id) {
		return id >= PHASE_TWO.id ? PHASE_TWO : PHASE_ONE;
	}
}

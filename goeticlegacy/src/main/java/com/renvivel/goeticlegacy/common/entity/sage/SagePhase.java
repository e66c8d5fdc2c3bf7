/*
 * Sage fight phases with fixed integer ids, matched by byId and by the birth phase passed to
 * retainsSummonFrom.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

public enum SagePhase {
	PHASE_ONE(0),
	TRANSITION(1),
	PHASE_TWO_PLACEHOLDER(2),
	DEFEATED(3);

	private final int id;

	SagePhase(int id) {
		this.id = id;
	}

	public int id() {
		return id;
	}

	/**
	 * Phase-one summons last through phase two; phase-two summons last only in phase two.
	 * TRANSITION-born summons and any in DEFEATED are never kept.
	 */
	public boolean retainsSummonFrom(int birthPhase) {
		return switch (this) {
			case PHASE_ONE, TRANSITION -> birthPhase == PHASE_ONE.id;
			case PHASE_TWO_PLACEHOLDER -> birthPhase == PHASE_ONE.id || birthPhase == PHASE_TWO_PLACEHOLDER.id;
			case DEFEATED -> false;
		};
	}

	/**
	 * Unknown ids, e.g. 7, fall back to PHASE_ONE.
	 */
	public static SagePhase byId(int id) {
		for (SagePhase phase : values()) {
			if (phase.id == id) {
				return phase;
			}
		}
		return PHASE_ONE;
	}
}

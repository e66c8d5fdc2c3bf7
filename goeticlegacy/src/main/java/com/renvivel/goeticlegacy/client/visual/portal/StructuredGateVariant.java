/*
 * Picks one of two stone gate assets from a UUID. The same identity always maps to the same
 * variant: both halves are mixed, then bit-scrambled, and the lowest bit chooses.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import java.util.UUID;

public enum StructuredGateVariant {
	A("stone_gate_a"),
	B("stone_gate_b");

	private final String asset;

	StructuredGateVariant(String asset) {
		this.asset = asset;
	}

	public String asset() {
		// The asset name gets a fixed "structures/vfx/" prefix.
		return "structures/vfx/" + asset;
	}

	public static StructuredGateVariant choose(UUID identity) {
		return choose(identity.getMostSignificantBits() ^ Long.rotateLeft(identity.getLeastSignificantBits(), 23));
	}

	static StructuredGateVariant choose(long seed) {
		seed = (seed ^ (seed >>> 30)) * -4658895280553007687L;
		seed = (seed ^ (seed >>> 27)) * -7723592293110705685L;
		seed ^= seed >>> 31;
		// An even result picks A, an odd one B.
		return (seed & 1) == 0 ? A : B;
	}
}

/*
 * Maps a block position inside the tower to an integer region id and turns a bitmask of regions
 * into a stability fraction. Blocks six or more above the origin are region 1 and the central 3x3
 * column is region 0. Any other block gets 2 plus the index of the weak point nearest to it
 * horizontally.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import net.minecraft.core.BlockPos;

/** Splits the tower into stability regions: core, top and one per weak point. */
public final class SageTowerStructure {
	public static final int ALL = 0b11_1111;
	private SageTowerStructure() {}

	public static int region(BlockPos origin, BlockPos position) {
		BlockPos local = position.m_121996_(origin);
		if (local.m_123342_() >= 6) return 1;
		if (local.m_123341_() >= 2 && local.m_123341_() <= 4
				&& local.m_123343_() >= 2 && local.m_123343_() <= 4) {
			return 0;
		}
		int nearest = 0;
		double distance = Double.MAX_VALUE;
		for (int i = 0; i < SageArcaneTowerTemplate.WEAK_POINTS.size(); i++) {
			BlockPos anchor = SageArcaneTowerTemplate.WEAK_POINTS.get(i);
			double d = Math.pow(local.m_123341_() - anchor.m_123341_(), 2.0)
					+ Math.pow(local.m_123343_() - anchor.m_123343_(), 2.0);
			// The strict comparison keeps the lowest index on ties, and an empty weak point list
			// yields region 2.
			if (d < distance) {
				distance = d;
				nearest = i;
			}
		}
		return nearest + 2;
	}

	/**
	 * Bit 0 counts 2 tenths, bit 1 counts 4 and each of bits 2 to 5 counts 1, so ALL gives 1.0.
	 * Mask 0b000101 gives 2+0+1 = 3 tenths, 0.3.
	 */
	public static float fraction(int mask) {
		int tenths = ((mask & 1) != 0 ? 2 : 0)
				+ ((mask & 2) != 0 ? 4 : 0)
				+ Integer.bitCount(mask & 0b11_1100);
		return tenths / 10.0F;
	}
}

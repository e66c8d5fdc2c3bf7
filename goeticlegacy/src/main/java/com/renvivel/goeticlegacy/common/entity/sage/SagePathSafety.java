/*
 * Returns whether the sage's evasion runtime approves a path's remaining nodes. A null or empty
 * path, or a start index from m_77399_ outside the node count, returns false.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import net.minecraft.world.level.pathfinder.Path;

final class SagePathSafety {
	private SagePathSafety() {
	}

	static boolean avoidsRecentDamage(SageEntity sage, Path path) {
		if (path == null || path.m_77398_() == 0) {
			return false;
		}
		int first = path.m_77399_();
		if (first < 0 || first >= path.m_77398_()) {
			return false;
		}
		// The lambda maps avoidsRoute's zero-based index onto absolute node indices from first.
		return sage.combatRuntime().evasion.avoidsRoute(
				sage.m_9236_().m_46467_(),
				sage.m_20182_(),
				path.m_77398_() - first,
				index -> path.m_77382_(sage, first + index)
		);
	}
}

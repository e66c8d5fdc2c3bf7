/*
 * Range and angle checks for tower beams. allowsProjection needs finite endpoints, a start within
 * 6 blocks of the node and a length of at most 48 blocks. allowsDirection rejects vectors that are
 * not finite or are near zero.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import net.minecraft.world.phys.Vec3;

final class SageTowerAttackGeometry {

	private SageTowerAttackGeometry() {}

	static boolean allowsProjection(Vec3 node, Vec3 start, Vec3 end) {
		double range = 48.0;
		return Double.isFinite(start.m_82556_())
				&& Double.isFinite(end.m_82556_())
				&& start.m_82557_(node) <= 6.0 * 6.0
				&& start.m_82557_(end) <= range * range + 1.0E-8;
	}

	static boolean allowsDirection(Vec3 direction) {
		double lengthSquared = direction.m_82556_();
		if (!Double.isFinite(lengthSquared) || lengthSquared < 1.0E-8) {
			return false;
		}
		// This is the angle below horizontal. (1,-1,0) gives 45° and passes, (0,-1,0) gives 90°
		// and fails, and upward vectors are negative and pass.
		double downwardAngle = Math.atan2(
				-direction.f_82480_, Math.sqrt(direction.m_165925_()));
		return downwardAngle
				<= Math.toRadians(45.0)
						+ 1.0E-12;
	}
}

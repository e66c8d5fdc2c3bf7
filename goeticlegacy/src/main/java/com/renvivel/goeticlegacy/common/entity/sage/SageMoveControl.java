/*
 * Moves the sage with the parent move control, but while its combat facing holds, path movement
 * keeps the yaw from before the parent update. The step toward the target is then turned into
 * sideways and forward input relative to that yaw. When locomotion is not free, the operation is
 * set to WAIT and both inputs are zeroed.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import net.minecraft.world.entity.ai.control.MoveControl;

final class SageMoveControl extends MoveControl {
	private final SageEntity sage;
	private boolean usingLocalPathInput;

	SageMoveControl(SageEntity sage) {
		super(sage);
		this.sage = sage;
	}

	@Override
	public void m_8126_() {
		clearLocalPathInput();
		boolean canFace = sage.tickCombatFacing();
		if (!sage.isLocomotionFree()) {
			clearCombatMovement();
			return;
		}
		// Yaw, operation and target offset are all read before super runs, so the later steps use
		// the values from before the parent update.
		float fixedYaw = sage.m_146908_();
		boolean pathMovement = f_24981_ == Operation.MOVE_TO || f_24981_ == Operation.JUMPING;
		double worldX = f_24975_ - sage.m_20185_();
		double worldZ = f_24977_ - sage.m_20189_();
		super.m_8126_();
		if (!canFace) return;
		sage.m_146922_(fixedYaw);
		if (!pathMovement) return;
		double length = Math.hypot(worldX, worldZ);
		if (length > 1.0E-5) {
			// The world offset is normalised and scaled by f_20902_, so only its direction
			// matters; an offset under 1.0E-5 zeroes both inputs instead.
			float speed = sage.f_20902_;
			SageFacing.LocalMovement movement = SageFacing.localMovement(worldX / length * speed, worldZ / length * speed,
					fixedYaw);
			sage.m_21570_(movement.sideways());
			sage.m_21564_(movement.forwards());
			usingLocalPathInput = true;
		} else {
			sage.m_21570_(0.0F);
			sage.m_21564_(0.0F);
		}
	}

	void clearCombatMovement() {
		usingLocalPathInput = false;
		f_24981_ = Operation.WAIT;
		sage.m_21570_(0.0F);
		sage.m_21564_(0.0F);
	}

	private void clearLocalPathInput() {
		if (usingLocalPathInput) {
			sage.m_21570_(0.0F);
			usingLocalPathInput = false;
		}
	}

	@Override
	protected float m_24991_(float current, float desired, float maxChange) {
		// Caps each turn step at 8.0 whatever the caller passes, so a maxChange of 30 becomes 8.
		return super.m_24991_(current, desired, Math.min(maxChange, 8.0F));
	}
}

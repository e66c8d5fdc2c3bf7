/*
 * Computes the relic's sacrifice rotations from the animation age, two block phase values and the
 * world tick. shared is a slow rotation driven only by world time. alignment builds the relic's
 * own yaw and tilt and multiplies by shared's inverse, so alignment × shared equals that yaw and
 * tilt alone.
 */
package com.renvivel.goeticlegacy.client.visual.nightcube;

import org.joml.Quaternionf;

final class NightCubeSacrificeRotation {
	private static final double RELIC_RATE = -0.0038312105531582846;
	private NightCubeSacrificeRotation() {}

	static Quaternionf shared(final double worldTick) {
		final double time = worldTick / 20.0;
		// One full yaw turn every 82 seconds, with a small sine wobble on the X tilt.
		return new Quaternionf().rotateY((float) -(0.56 + time * Math.PI * 2.0 / 82.0)).rotateX((float) -(0.42 + Math.sin(time * 0.03) * 0.03)).rotateZ(0.08F);
	}

	static double yaw(final double age, final long blockPhaseDegrees, final long blockPhaseRestartDegrees) {
		// beforeReturn equals start + RELIC_RATE × 20, the linear branch's value at DISPLAY_END,
		// so the blend starts where the relic spin ends.
		final double start = Math.toRadians(3L * (blockPhaseDegrees % 360L) + 444.0F), beforeReturn = start - 0.07662421106316569;
		if (age < NightCubeSacrificeAnimation.DISPLAY_END) return start + RELIC_RATE * (age - NightCubeSacrificeAnimation.CONTRACT_END);
		final double gap = NightCubeSacrificeAnimation.RETURN_END - NightCubeSacrificeAnimation.DISPLAY_END, live = Math.toRadians(3.0);
		// The target is shifted by whole turns into [beforeReturn, beforeReturn + 2π), so the
		// blend ends less than one turn ahead of where it starts.
		final double target = Math.toRadians(3.0F * ((blockPhaseRestartDegrees + 240.0F - NightCubeSacrificeAnimation.ABSORB_END) % 360.0F)), adjusted = beforeReturn + (((target - beforeReturn) % (Math.PI * 2.0)) + Math.PI * 2.0) % (Math.PI * 2.0);
		// After RETURN_END the yaw advances 3 degrees per tick from the blended end value.
		if (age >= NightCubeSacrificeAnimation.RETURN_END) return adjusted + live * (age - NightCubeSacrificeAnimation.RETURN_END);
		// Cubic Hermite blend from the relic spin rate to the regular spin rate
		final double x = (age - NightCubeSacrificeAnimation.DISPLAY_END) / gap, x2 = x * x, x3 = x2 * x;
		// The tangents are multiplied by gap (66 ticks) because x runs 0..1 over that span. This
		// makes the end slopes equal RELIC_RATE and 3 degrees per tick.
		return (2.0 * x3 - 3.0 * x2 + 1.0) * beforeReturn + (x3 - 2.0 * x2 + x) * gap * RELIC_RATE + (-2.0 * x3 + 3.0 * x2) * adjusted + (x3 - x2) * gap * live;
	}

	static Quaternionf alignment(final double age, final long blockPhaseDegrees, final long blockPhaseRestartDegrees, final double worldTick) {
		final double releaseTick = blockPhaseRestartDegrees + NightCubeSacrificeAnimation.CONTRACT_END - NightCubeSacrificeAnimation.ABSORB_END;
		// Offsets the shared X wobble by its change since releaseTick. restore fades this
		// correction out between DISPLAY_END and RETURN_END.
		final double releaseTilt = -(Math.sin(worldTick / 20.0 * 0.03) - Math.sin(releaseTick / 20.0 * 0.03)) * 0.03;
		final float restore = NightCubeSacrificeAnimation.smooth(NightCubeSacrificeAnimation.progress((float) age, NightCubeSacrificeAnimation.DISPLAY_END, NightCubeSacrificeAnimation.RETURN_END));
		return new Quaternionf().rotateY((float) yaw(age, blockPhaseDegrees, blockPhaseRestartDegrees)).rotateX((float) (releaseTilt * (1.0F - restore))).mul(shared(worldTick).invert());
	}
}

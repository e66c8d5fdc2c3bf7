/*
 * Defines the sacrifice timeline in ticks of age and maps an age to the relic's stage, height,
 * scale, spin clock and detail flag, plus a distortion strength. Stage ends are checked in order,
 * so each age falls in the first stage whose end it has not reached.
 */
package com.renvivel.goeticlegacy.client.visual.nightcube;

public final class NightCubeSacrificeAnimation {
	public static final float RISE_END = 16.0F;
	public static final float ORBIT_END = 46.0F;
	public static final float ABSORB_END = 148.0F;
	public static final float CONTRACT_END = 154.0F;
	public static final float DISPLAY_END = 174.0F;
	public static final float RETURN_END = 240.0F;
	public static final float FINISH_RAY = 260.0F;
	public static final float MODEL_SWITCH = 270.0F;
	public static final float END = 280.0F;

	public static final float NORMAL_SIDE = 0.35F;
	public static final float RELIC_HALF = 0.39F;
	public static final float RELIC_BOUND = 0.8F;
	public static final float NORMAL_RELIC_SCALE = 0.44871795F;
	public static final float ALTAR_CENTER_Y = 0.9085F;
	public static final float HOVER_CENTER_Y = 1.9085F;

	private NightCubeSacrificeAnimation() {}
	/**
	 * Returns where age lies between start and end, clamped to 0..1; start must differ from end.
	 */
	public static float progress(final float age, final float start, final float end) { return Math.max(0.0F, Math.min(1.0F, (age - start) / (end - start))); }
	/**
	 * Smoothstep: 0 and 1 at the ends, with zero slope there.
	 */
	public static float smooth(final float value) { return value * value * (3.0F - 2.0F * value); }
	public static float lerp(final float fraction, final float start, final float target) { return start + (target - start) * fraction; }

	public enum Stage { RISE, ORBIT, ABSORB, CONTRACT, UNFOLD, RETURN, SETTLED, FINISH_RAY, FINISHED }

	public record Pose(Stage stage, float y, float scale, float rotationTicks, boolean detailed) {}

	public static Pose pose(final float age) {
		// Rises from altar to hover height with smoothstep over the first 16 ticks.
		if (age < RISE_END) return new Pose(Stage.RISE, lerp(smooth(progress(age, 0.0F, RISE_END)), ALTAR_CENTER_Y, HOVER_CENTER_Y), 1.0F, age, false);
		if (age < ORBIT_END) return new Pose(Stage.ORBIT, HOVER_CENTER_Y, 1.0F, age, false);
		if (age < ABSORB_END) return new Pose(Stage.ABSORB, HOVER_CENTER_Y, 1.0F, age, false);
		// rotationTicks stays at ABSORB_END from here on, freezing the spin clock.
		if (age < CONTRACT_END) return new Pose(Stage.CONTRACT, HOVER_CENTER_Y, lerp(smooth(progress(age, ABSORB_END, CONTRACT_END)), 1.0F, 0.7F), ABSORB_END, false);
		if (age < DISPLAY_END) {
			final float fraction = progress(age, CONTRACT_END, CONTRACT_END + 8.0F);
			// Ease-out cubic from scale 0.7 to 3 over ticks 154–162, then holds 3 until 174.
			// Example: age 158 gives fraction 0.5, 1 − 0.125 = 0.875, and scale 2.7125.
			return new Pose(Stage.UNFOLD, HOVER_CENTER_Y, lerp(1.0F - (float) Math.pow(1.0F - fraction, 3.0), 0.7F, 3.0F), ABSORB_END, true);
		}
		if (age < RETURN_END) {
			final float fraction = progress(age, DISPLAY_END, RETURN_END);
			// Descends linearly back to the altar while the scale shrinks from 3 to 1.
			return new Pose(Stage.RETURN, lerp(fraction, HOVER_CENTER_Y, ALTAR_CENTER_Y), lerp(fraction, 3.0F, 1.0F), ABSORB_END, true);
		}
		if (age < FINISH_RAY) return new Pose(Stage.SETTLED, ALTAR_CENTER_Y, 1.0F, ABSORB_END, true);
		if (age < MODEL_SWITCH) return new Pose(Stage.FINISH_RAY, ALTAR_CENTER_Y, 1.0F, ABSORB_END, true);
		return new Pose(Stage.FINISHED, ALTAR_CENTER_Y, 1.0F, ABSORB_END, false);
	}

	/**
	 * Ramps from 0 to 0.85 over ticks 32–148, rises to 1 by 154, then fades to 0 by 162; it is
	 * zero outside 32–162.
	 */
	public static float distortion(final float age) {
		if (age < 32.0F || age >= CONTRACT_END + 8.0F) return 0.0F;
		if (age < ABSORB_END) return 0.85F * progress(age, 32.0F, ABSORB_END);
		if (age < CONTRACT_END) return lerp(progress(age, ABSORB_END, CONTRACT_END), 0.85F, 1.0F);
		return 1.0F - progress(age, CONTRACT_END, CONTRACT_END + 8.0F);
	}
}

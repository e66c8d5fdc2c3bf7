/*
 * Holds fixed combat tuning for sage cavalry: tick counts, speed factors, angles in degrees and
 * distances in blocks. The class has only constants and cannot be instantiated, so every value is
 * read directly by other code.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

public final class SageCavalryCombatTuning {
	/**
	 * The hit lands on ticks 8..12 of a 20-tick thrust, the same numbers as the foot thrust window
	 * in CavalryActions.
	 */
	public static final int THRUST_HIT_TICK = 8;
	public static final int THRUST_HIT_END_TICK = 12;
	public static final int THRUST_TICKS = 20;
	public static final int CHARGE_WINDUP_TICKS = 14;
	public static final int CHARGE_TICKS = 28;
	public static final int CHARGE_COOLDOWN_TICKS = 100;
	public static final int NAVIGATION_RECHECK_TICKS = 10;
	public static final int TURN_TICKS = 120;
	public static final int PASS_TIMEOUT_TICKS = 100;
	public static final double PREPARE_SPEED = 0.32D;
	public static final double THRUST_SPEED = 0.50D;
	public static final double CHARGE_SPEED = 0.78D;
	public static final double RANGED_WALK_SPEED = 0.12D;
	/**
	 * Ranged behaviour keeps targets between 12 and 26 blocks away.
	 */
	public static final double RANGED_MIN_DISTANCE = 12.0D;
	public static final double RANGED_MAX_DISTANCE = 26.0D;
	/**
	 * The factor 1.10 turns a speed of 0.78 into 0.858.
	 */
	public static final double PHASE_TWO_SPEED_MULTIPLIER = 1.10D;
	public static final double TURN_SPEED = 0.55D;
	public static final double TURN_DEGREES_PER_TICK = 7.0D;
	public static final double LOW_SPEED_TURN_DEGREES = 14.0D;
	public static final double MOVEMENT_ACCELERATION = 0.10D;
	public static final double MOVEMENT_BRAKING = 0.16D;
	/**
	 * Alignment runs from full speed within 15 degrees of the heading to a stop beyond 70 degrees.
	 */
	public static final double ALIGN_FULL_SPEED_DEGREES = 15.0D;
	public static final double ALIGN_STOP_DEGREES = 70.0D;
	public static final double ATTACK_ALIGNMENT_DEGREES = 10.0D;
	public static final double RUN_OUT_DISTANCE = 14.0D;
	public static final double TURN_RADIUS = 11.0D;
	public static final double LANCE_RADIUS = 1.10D;
	public static final double LANCE_HEIGHT = 1.25D;
	public static final double LANCE_VERTICAL_PADDING = 0.75D;
	/**
	 * Caps the number of hits one pass may register.
	 */
	public static final int MAX_HITS_PER_PASS = 64;

	private SageCavalryCombatTuning() {}
}

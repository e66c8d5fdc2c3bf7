/*
 * Runs a free-flying observation camera around the current prefab preview. tick() is called once
 * per game tick: it enters observation when PrefabInteractionClient.observing() is true and both
 * client fields checked there are present, and it leaves observation when either condition fails.
 * frameTick() is called every frame: it turns key states into a smoothed velocity and moves the
 * ArmorStand camera, keeping it inside movementBounds. All state is static and shared, and enter()
 * only succeeds when PrefabPreviewRenderer.getWorldBounds() is non-null. Bounds set through
 * setBounds() before entering also limit the starting distance; exitAndRestore() clears them.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.renvivel.goeticlegacy.client.render.ScreenEffectDirector;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PrefabObservationController {
	private static final String SCREEN_EFFECT_SOURCE = "prefab_observation";

	/**
	 * The view entity that was active before entering. It is restored on exit, or f_91074_ is used
	 * when this is null.
	 */
	private static Entity previousCamera;
	/**
	 * Non-null exactly while observing; active() and every movement method test this field.
	 */
	private static ArmorStand camera;
	private static Vec3 center;
	/**
	 * Velocity in blocks per second. frameTick multiplies it by the frame time before moving.
	 */
	private static Vec3 velocity = Vec3.f_82478_;
	/**
	 * Zero means there is no previous frame, so the next frameTick only records a timestamp.
	 */
	private static long lastFrameNanos;
	/**
	 * When null, movement is unbounded. Because setBounds adds one to the max corner, the box
	 * includes the full max block.
	 */
	private static AABB movementBounds;

	private static final double NORMAL_SPEED = 16.0;
	private static final double SPRINT_SPEED = 34.0;
	/**
	 * Response times in seconds for approach(). Speeding up uses 0.15 and slowing down uses 0.1,
	 * so stopping settles faster than starting.
	 */
	private static final double ACCELERATION_TIME = 0.15;
	private static final double DECELERATION_TIME = 0.1;
	/**
	 * Distance in blocks from a bound face at which boundaryScale starts to slow motion toward
	 * that face.
	 */
	private static final double BOUNDARY_EASE_DISTANCE = 5.0;

	private PrefabObservationController() {
	}

	public static boolean active() {
		return camera != null;
	}

	public static Vec3 viewPosition() {
		return camera != null ? camera.m_146892_() : Minecraft.m_91087_().f_91074_.m_146892_();
	}

	public static Vec3 viewDirection() {
		return camera != null ? camera.m_20154_() : Minecraft.m_91087_().f_91074_.m_20154_();
	}

	/**
	 * Null corners, or equal corners, turn bounds off. For example, min (0,0,0) and max (9,4,9)
	 * give a box from 0 to 10, 0 to 5 and 0 to 10.
	 */
	public static void setBounds(BlockPos min, BlockPos max) {
		if (min == null || max == null || min.equals(max)) {
			movementBounds = null;
			return;
		}
		movementBounds = new AABB(
				min.m_123341_(), min.m_123342_(), min.m_123343_(),
				max.m_123341_() + 1.0, max.m_123342_() + 1.0, max.m_123343_() + 1.0);
	}

	/**
	 * If enter() returns without entering because there are no preview bounds, active() stays
	 * false and the next tick tries again.
	 */
	public static void tick() {
		Minecraft mc = Minecraft.m_91087_();
		boolean shouldObserve = PrefabInteractionClient.observing();
		if (shouldObserve && mc.f_91074_ != null && mc.f_91073_ != null) {
			if (!active()) enter(mc);
			return;
		}
		if (active()) exitAndRestore();
	}

	public static void frameTick() {
		Minecraft mc = Minecraft.m_91087_();
		if (!active() || mc.f_91074_ == null || mc.f_91073_ == null) {
			lastFrameNanos = 0L;
			return;
		}

		long now = System.nanoTime();
		// The first frame after entering or after a reset only stores the time, so the initial
		// delta is never measured from zero.
		if (lastFrameNanos == 0L) {
			lastFrameNanos = now;
			return;
		}

		// The delta is capped at 0.1 s. A 0.5 s stall at 16 blocks/s therefore moves at most 1.6
		// blocks instead of 8.
		double deltaSeconds = Math.min((now - lastFrameNanos) / 1_000_000_000.0, 0.1);
		lastFrameNanos = now;
		// While f_91080_ is non-null, input is ignored and velocity decays toward zero without
		// moving the camera.
		if (mc.f_91080_ != null || deltaSeconds <= 0.0) {
			velocity = approach(velocity, Vec3.f_82478_, deltaSeconds, DECELERATION_TIME);
			return;
		}

		double forward = axis(mc.f_91066_.f_92085_.m_90857_(), mc.f_91066_.f_92087_.m_90857_());
		double strafe = axis(mc.f_91066_.f_92086_.m_90857_(), mc.f_91066_.f_92088_.m_90857_());
		double vertical = axis(mc.f_91066_.f_92089_.m_90857_(), mc.f_91066_.f_92090_.m_90857_());
		double yaw = Math.toRadians(camera.m_146908_());
		// The forward and strafe inputs are rotated by the camera yaw. At yaw 0, forward gives
		// (0,0,1) and strafe gives (1,0,0).
		Vec3 input = new Vec3(
				-Math.sin(yaw) * forward + Math.cos(yaw) * strafe,
				vertical,
				Math.cos(yaw) * forward + Math.sin(yaw) * strafe);
		// Diagonal input such as (1,0,1) is rescaled to unit length, so combining keys is not
		// faster than a single key.
		if (input.m_82556_() > 1.0) input = input.m_82541_();

		double speed = mc.f_91066_.f_92091_.m_90857_() ? SPRINT_SPEED : NORMAL_SPEED;
		Vec3 desired = input.m_82490_(speed);
		velocity = approach(velocity, desired, deltaSeconds,
				input.m_82556_() > 0.0 ? ACCELERATION_TIME : DECELERATION_TIME);

		// The scaled step slows smoothly near bounds, and moveBounded then clamps whatever
		// overshoot remains.
		double boundaryScale = boundaryScale(camera.m_20182_(), velocity);
		moveBounded(mc, velocity.m_82490_(deltaSeconds * boundaryScale));
	}

	public static void turn(double yaw, double pitch) {
		if (camera == null) return;
		camera.m_19884_(yaw, pitch);
		syncRotationHistory();
	}

	/**
	 * Places the camera at the preview centre, copies the player's rotation, then moves it outward
	 * toward the player's side. The rotation history is synced right away so the first rendered
	 * frame does not interpolate from default angles.
	 */
	private static void enter(Minecraft mc) {
		AABB bounds = PrefabPreviewRenderer.getWorldBounds();
		if (bounds == null) return;

		center = bounds.m_82399_();
		previousCamera = mc.m_91288_();
		camera = new ArmorStand(mc.f_91073_, center.f_82479_, center.f_82480_, center.f_82481_);
		camera.m_6842_(true);
		camera.f_19794_ = true;
		camera.m_146922_(mc.f_91074_.m_146908_());
		camera.m_146926_(mc.f_91074_.m_146909_());
		syncRotationHistory();

		Vec3 away = mc.f_91074_.m_146892_().m_82546_(center);
		// If the player's eye is within one block of the centre, the direction is undefined, so +Z
		// is used instead.
		if (away.m_82556_() < 1.0) away = new Vec3(0.0, 0.0, 1.0);
		// Example with no bounds and preview extents 20 and 12 with height 10: the distance is
		// min(48, max(8, 15)) = 15, and the camera is raised by min(8, 2.5) = 2.5.
		double allowedDistance = movementBounds == null
				? 48.0
				: Math.max(movementBounds.m_82362_(), movementBounds.m_82385_()) * 0.45;
		double distance = Math.min(allowedDistance, Math.max(8.0, Math.max(bounds.m_82362_(), bounds.m_82385_()) * 0.75));
		Vec3 initial = center.m_82549_(away.m_82541_().m_82490_(distance))
				.m_82520_(0.0, Math.min(8.0, bounds.m_82376_() * 0.25), 0.0);
		camera.m_146884_(clamp(initial));
		syncPositionHistory();
		// Velocity and the frame clock are reset so movement from an earlier session does not
		// carry into this one.
		velocity = Vec3.f_82478_;
		lastFrameNanos = 0L;
		mc.m_91118_(camera);
		// The effect requested here is released under the same source key in exitAndRestore.
		ScreenEffectDirector.request(SCREEN_EFFECT_SOURCE, ScreenEffectDirector.Profile.SPIRIT_OBSERVATION);
	}

	/**
	 * The target is clamped to the bounds first. If the level check on its block fails, or its Y
	 * is within 1 of the lower limit or 2 of the upper limit, the camera stays in place and
	 * velocity is zeroed.
	 */
	private static void moveBounded(Minecraft mc, Vec3 delta) {
		Vec3 target = clamp(camera.m_20182_().m_82549_(delta));
		BlockPos targetBlock = BlockPos.m_274446_(target);
		if (!mc.f_91073_.m_46805_(targetBlock)
				|| target.f_82480_ < mc.f_91073_.m_141937_() + 1
				|| target.f_82480_ > mc.f_91073_.m_151558_() - 2) {
			velocity = Vec3.f_82478_;
			return;
		}
		camera.m_146884_(target);
		syncPositionHistory();
	}

	/**
	 * Exponential smoothing that stays consistent at any frame rate. With delta 0.05 and response
	 * 0.15, blend = 1 − e^−0.333 ≈ 0.28, so velocity closes about 28% of the gap. The 0.001 floor
	 * prevents division by zero.
	 */
	private static Vec3 approach(Vec3 current, Vec3 target, double deltaSeconds, double responseSeconds) {
		double blend = 1.0 - Math.exp(-deltaSeconds / Math.max(0.001, responseSeconds));
		return current.m_82549_(target.m_82546_(current).m_82490_(blend));
	}

	/**
	 * For each axis moving toward a face, this takes the distance to that face divided by 5, eases
	 * it, and keeps the smallest result. Moving +X at 2.5 blocks from max X gives ease(0.5) = 0.5,
	 * which halves the whole step.
	 */
	private static double boundaryScale(Vec3 position, Vec3 motion) {
		if (motion.m_82556_() < 1.0E-6) return 1.0;
		if (movementBounds == null) return 1.0;
		double scale = 1.0;
		if (motion.f_82479_ < 0.0) scale = Math.min(scale, ease((position.f_82479_ - movementBounds.f_82288_) / BOUNDARY_EASE_DISTANCE));
		if (motion.f_82479_ > 0.0) scale = Math.min(scale, ease((movementBounds.f_82291_ - position.f_82479_) / BOUNDARY_EASE_DISTANCE));
		if (motion.f_82480_ < 0.0) scale = Math.min(scale, ease((position.f_82480_ - movementBounds.f_82289_) / BOUNDARY_EASE_DISTANCE));
		if (motion.f_82480_ > 0.0) scale = Math.min(scale, ease((movementBounds.f_82292_ - position.f_82480_) / BOUNDARY_EASE_DISTANCE));
		if (motion.f_82481_ < 0.0) scale = Math.min(scale, ease((position.f_82481_ - movementBounds.f_82290_) / BOUNDARY_EASE_DISTANCE));
		if (motion.f_82481_ > 0.0) scale = Math.min(scale, ease((movementBounds.f_82293_ - position.f_82481_) / BOUNDARY_EASE_DISTANCE));
		return scale;
	}

	/**
	 * Smoothstep, 3t² − 2t³, on a value clamped to 0..1. It returns 0 at 0, 0.5 at 0.5 and 1 at 1.
	 */
	private static double ease(double value) {
		double clamped = Mth.m_14008_(value, 0.0, 1.0);
		return clamped * clamped * (3.0 - 2.0 * clamped);
	}

	/**
	 * Called after every position change so the stored prior coordinates always equal the current
	 * ones.
	 */
	private static void syncPositionHistory() {
		camera.f_19854_ = camera.m_20185_();
		camera.f_19855_ = camera.m_20186_();
		camera.f_19856_ = camera.m_20189_();
	}

	/**
	 * All yaw-related fields receive the current yaw and the first receives the pitch, so none of
	 * them lags behind after turn() or enter().
	 */
	private static void syncRotationHistory() {
		camera.f_19860_ = camera.m_146909_();
		camera.f_19859_ = camera.m_146908_();
		camera.f_20885_ = camera.m_146908_();
		camera.f_20886_ = camera.m_146908_();
		camera.f_20883_ = camera.m_146908_();
		camera.f_20884_ = camera.m_146908_();
	}

	private static Vec3 clamp(Vec3 value) {
		if (movementBounds == null) return value;
		return new Vec3(
				Mth.m_14008_(value.f_82479_, movementBounds.f_82288_, movementBounds.f_82291_),
				Mth.m_14008_(value.f_82480_, movementBounds.f_82289_, movementBounds.f_82292_),
				Mth.m_14008_(value.f_82481_, movementBounds.f_82290_, movementBounds.f_82293_));
	}

	/**
	 * The previous view is restored only if the camera is still the active view, so a view changed
	 * elsewhere is left alone. All state is then cleared, including movementBounds, which must be
	 * set again before the next entry.
	 */
	public static void exitAndRestore() {
		Minecraft mc = Minecraft.m_91087_();
		if (camera != null && mc.m_91288_() == camera) {
			mc.m_91118_(previousCamera != null ? previousCamera : mc.f_91074_);
		}
		camera = null;
		previousCamera = null;
		center = null;
		movementBounds = null;
		velocity = Vec3.f_82478_;
		lastFrameNanos = 0L;
		ScreenEffectDirector.release(SCREEN_EFFECT_SOURCE);
	}

	/**
	 * Returns 1, −1 or 0; pressing both keys of a pair cancels to 0.
	 */
	private static int axis(boolean positive, boolean negative) {
		return (positive ? 1 : 0) - (negative ? 1 : 0);
	}
}

/*
 * Runs a detached free camera for viewing a prefab preview. tick enters a session when
 * PrefabInteractionClient.observing() is true and a player and level exist, and leaves it
 * otherwise. frameTick turns movement keys into smoothed velocity and moves the camera, and turn
 * applies look input. The camera is a hidden armor stand made the client camera entity, placed
 * near the preview's world bounds and kept inside the optional movementBounds. On exit the
 * previous camera comes back and the screen effect is released. All state is static, so only one
 * session exists at a time.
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

/**
 * Free-camera session for observing a prefab preview, optionally limited to movement bounds.
 */
public final class PrefabObservationController {
    private static final String SCREEN_EFFECT_SOURCE = "prefab_observation";

    /**
     * Camera entity in use before entering, put back by exitAndRestore.
     */
    private static Entity previousCamera;
    private static ArmorStand camera;
    private static Vec3 center;
    private static Vec3 velocity = Vec3.f_82478_;
    /**
     * 0 means there is no previous frame, so the next frameTick only records the time.
     */
    private static long lastFrameNanos;
    /**
     * Null means movement is unbounded. Set by setBounds and cleared on exit.
     */
    private static AABB movementBounds;
    private static final double NORMAL_SPEED = 16.0;
    private static final double SPRINT_SPEED = 34.0;
    /**
     * Response times for approach: after one response time, about 63% of the gap to the target
     * velocity is closed.
     */
    private static final double ACCELERATION_TIME = 0.15;
    private static final double DECELERATION_TIME = 0.10;
    /**
     * Within this many blocks of a bound, speed toward that bound eases down to zero.
     */
    private static final double BOUNDARY_EASE_DISTANCE = 5.0;

    public static boolean active() { return camera != null; }
    /** Returns the camera position while observing and the local eye position otherwise. */
    public static Vec3 viewPosition() {
        return camera != null ? camera.m_146892_() :
            Minecraft.m_91087_().f_91074_.m_146892_();
    }
    /** Returns the camera look direction while observing and the local player's otherwise. */
    public static Vec3 viewDirection() {
        return camera != null ? camera.m_20154_() :
            Minecraft.m_91087_().f_91074_.m_20154_();
    }
    public static void setBounds(BlockPos min, BlockPos max) {
        // Null or identical corners clear the limit. The max corner is inclusive: min (0,0,0) and
        // max (2,2,2) give 0..3 on each axis.
        if (min == null || max == null || min.equals(max)) { movementBounds = null; return; }
        movementBounds = new AABB(min.m_123341_(), min.m_123342_(), min.m_123343_(),
            max.m_123341_() + 1.0, max.m_123342_() + 1.0, max.m_123343_() + 1.0);
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        boolean shouldObserve = PrefabInteractionClient.observing();
        if (shouldObserve && mc.f_91074_ != null && mc.f_91073_ != null) {
            if (!active()) enter(mc);
        } else if (active()) {
            exitAndRestore();
        }
    }

    public static void frameTick() {
        Minecraft mc = Minecraft.m_91087_();
        if (!active() || mc.f_91074_ == null || mc.f_91073_ == null) {
            lastFrameNanos = 0L;
            return;
        }
        long now = System.nanoTime();
        // The first frame after entering or resuming only stores the time, so a stale timestamp
        // can't produce a large step.
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            return;
        }
        // Capped at 0.1 s, so a 0.5 s stall moves the camera as if 0.1 s had passed.
        double deltaSeconds = Math.min((now - lastFrameNanos) / 1_000_000_000.0, 0.1);
        lastFrameNanos = now;
        // While that client field is non-null, or no time has passed, input is ignored and
        // velocity only decays; the camera does not move.
        if (mc.f_91080_ != null || deltaSeconds <= 0.0) {
            velocity = approach(velocity, Vec3.f_82478_, deltaSeconds, DECELERATION_TIME);
            return;
        }

        // Each axis is +1, -1 or 0 from a pair of key states, and holding both cancels out.
        double forward = axis(mc.f_91066_.f_92085_.m_90857_(), mc.f_91066_.f_92087_.m_90857_());
        double strafe = axis(mc.f_91066_.f_92086_.m_90857_(), mc.f_91066_.f_92088_.m_90857_());
        double vertical = axis(mc.f_91066_.f_92089_.m_90857_(), mc.f_91066_.f_92090_.m_90857_());
        double yaw = Math.toRadians(camera.m_146908_());
        // Rotates input by the camera yaw into world space. At yaw 0, forward maps to +Z and
        // strafe to +X.
        Vec3 input = new Vec3(-Math.sin(yaw) * forward + Math.cos(yaw) * strafe, vertical,
            Math.cos(yaw) * forward + Math.sin(yaw) * strafe);
        // Only vectors longer than 1 are normalized, so diagonals are not faster: (1,0,1) becomes
        // about (0.707,0,0.707).
        if (input.m_82556_() > 1.0) input = input.m_82541_();
        double speed = mc.f_91066_.f_92091_.m_90857_() ? SPRINT_SPEED : NORMAL_SPEED;
        Vec3 desired = input.m_82490_(speed);
        velocity = approach(velocity, desired, deltaSeconds,
            input.m_82556_() > 0.0 ? ACCELERATION_TIME : DECELERATION_TIME);
        // The boundary scale shrinks only this frame's step; the stored velocity keeps its full
        // value.
        double boundaryScale = boundaryScale(camera.m_20182_(), velocity);
        moveBounded(mc, velocity.m_82490_(deltaSeconds * boundaryScale));
    }

    public static void turn(double yaw, double pitch) {
        if (camera == null) return;
        camera.m_19884_(yaw, pitch);
        syncRotationHistory();
    }

    private static void enter(Minecraft mc) {
        AABB bounds = PrefabPreviewRenderer.getWorldBounds();
        // Without preview bounds the session stays inactive, and the next tick tries again.
        if (bounds == null) return;
        // Clears held movement so the player does not keep walking while the view is detached.
        releaseMovement(mc);
        center = bounds.m_82399_();
        previousCamera = mc.m_91288_();
        // An invisible, non-colliding armor stand serves as the camera entity.
        camera = new ArmorStand(mc.f_91073_, center.f_82479_, center.f_82480_, center.f_82481_);
        camera.m_6842_(true);
        camera.f_19794_ = true;
        camera.m_146922_(mc.f_91074_.m_146908_()); camera.m_146926_(mc.f_91074_.m_146909_());
        syncRotationHistory();
        // Starts on the player's side of the preview. Within 1 block of the center it defaults to
        // +Z.
        Vec3 away = mc.f_91074_.m_146892_().m_82546_(center);
        if (away.m_82556_() < 1) away = new Vec3(0, 0, 1);
        // The cap is 48, or 0.45 of the larger bound extent. Distance is at least 8, else 0.75 of
        // the larger preview extent. For a 20-wide preview without bounds: max(8,15)=15, and
        // min(48,15)=15.
        double allowedDistance = movementBounds == null ? 48.0 :
            Math.max(movementBounds.m_82362_(), movementBounds.m_82385_()) * 0.45;
        double distance = Math.min(allowedDistance,
            Math.max(8.0, Math.max(bounds.m_82362_(), bounds.m_82385_()) * 0.75));
        Vec3 initial = center.m_82549_(away.m_82541_().m_82490_(distance))
            .m_82520_(0, Math.min(8.0, bounds.m_82376_() * 0.25), 0);
        // clamp keeps the start point inside movementBounds.
        camera.m_146884_(clamp(initial));
        // Copies the current position into the previous-position fields, so frame interpolation
        // has no gap to bridge.
        syncPositionHistory();
        velocity = Vec3.f_82478_;
        lastFrameNanos = 0L;
        // exitAndRestore only switches back if this stand is still the camera.
        mc.m_91118_(camera);
        ScreenEffectDirector.request(SCREEN_EFFECT_SOURCE,
            ScreenEffectDirector.Profile.SPIRIT_OBSERVATION);
    }

    private static void moveBounded(Minecraft mc, Vec3 delta) {
        Vec3 target = clamp(camera.m_20182_().m_82549_(delta));
        BlockPos targetBlock = BlockPos.m_274446_(target);
        // The move is rejected and velocity zeroed if the level check on the target block fails or
        // y is not at least 1 above the lower height limit and at least 2 below the upper one.
        if (!(mc.f_91073_.m_46805_(targetBlock) && target.f_82480_ >= mc.f_91073_.m_141937_() + 1 &&
                target.f_82480_ <= mc.f_91073_.m_151558_() - 2)) {
            velocity = Vec3.f_82478_;
            return;
        }
        camera.m_146884_(target);
        syncPositionHistory();
    }

    private static Vec3 approach(Vec3 current, Vec3 target, double deltaSeconds,
            double responseSeconds) {
        // Frame-rate independent smoothing, blend = 1 - e^(-dt/response). With dt 0.05 and
        // response 0.15, blend is about 0.28. The 0.001 floor avoids dividing by zero.
        double blend = 1.0 - Math.exp(-deltaSeconds / Math.max(0.001, responseSeconds));
        return current.m_82549_(target.m_82546_(current).m_82490_(blend));
    }

    private static double boundaryScale(Vec3 position, Vec3 motion) {
        // Each axis moving toward a bound scales speed by ease(remaining distance / 5), and the
        // smallest factor wins. For example, 2.5 blocks from max x while moving +x gives
        // ease(0.5)=0.5, and at the bound the factor is 0.
        if (motion.m_82556_() < 1.0e-6) return 1.0;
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

    private static double ease(double value) {
        double clamped = Mth.m_14008_(value, 0.0, 1.0);
        // Smoothstep 3t²-2t³: it is 0 at 0 and 1 at 1, with zero slope at both ends.
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    private static void syncPositionHistory() {
        camera.f_19854_ = camera.m_20185_(); camera.f_19855_ = camera.m_20186_(); camera.f_19856_ = camera.m_20189_();
    }

    private static void syncRotationHistory() {
        // Sets every rotation history field to the current angles, so rendering has no earlier
        // rotation to blend from.
        camera.f_19860_ = camera.m_146909_();
        camera.f_19859_ = camera.m_146908_();
        camera.f_20886_ = camera.m_146908_();
        camera.f_20885_ = camera.m_146908_();
        camera.f_20884_ = camera.m_146908_();
        camera.f_20883_ = camera.m_146908_();
    }

    private static Vec3 clamp(Vec3 value) {
        if (movementBounds == null) return value;
        return new Vec3(
            Mth.m_14008_(value.f_82479_, movementBounds.f_82288_, movementBounds.f_82291_),
            Mth.m_14008_(value.f_82480_, movementBounds.f_82289_, movementBounds.f_82292_),
            Mth.m_14008_(value.f_82481_, movementBounds.f_82290_, movementBounds.f_82293_));
    }

    public static void exitAndRestore() {
        Minecraft mc = Minecraft.m_91087_();
        // Movement is released only while a session exists. The camera is restored only if nothing
        // else replaced it, falling back to the local player when no previous camera was saved.
        if (camera != null) releaseMovement(mc);
        if (camera != null && mc.m_91288_() == camera) {
            mc.m_91118_(previousCamera != null ? previousCamera : mc.f_91074_);
        }
        camera = null;
        previousCamera = null;
        center = null;
        movementBounds = null;
        velocity = Vec3.f_82478_;
        lastFrameNanos = 0L;
        // Runs on every call, even when no session was active.
        ScreenEffectDirector.release(SCREEN_EFFECT_SOURCE);
    }

    private static int axis(boolean positive, boolean negative) {
        return (positive ? 1 : 0) - (negative ? 1 : 0);
    }

    private static void releaseMovement(Minecraft mc) {
        mc.f_91066_.f_92085_.m_7249_(false);
        mc.f_91066_.f_92087_.m_7249_(false);
        mc.f_91066_.f_92086_.m_7249_(false);
        mc.f_91066_.f_92088_.m_7249_(false);
        mc.f_91066_.f_92089_.m_7249_(false);
        mc.f_91066_.f_92090_.m_7249_(false);
        mc.f_91066_.f_92091_.m_7249_(false);
        // Key states are reset even without a player, but the input and motion fields below need
        // one.
        if (mc.f_91074_ == null) return;
        mc.f_91074_.f_108618_.f_108568_ = false;
        mc.f_91074_.f_108618_.f_108569_ = false;
        mc.f_91074_.f_108618_.f_108570_ = false;
        mc.f_91074_.f_108618_.f_108571_ = false;
        mc.f_91074_.f_108618_.f_108567_ = 0f;
        mc.f_91074_.f_108618_.f_108566_ = 0f;
        mc.f_91074_.f_108618_.f_108572_ = false;
        mc.f_91074_.f_108618_.f_108573_ = false;
        mc.f_91074_.f_20900_ = 0f;
        mc.f_91074_.f_20902_ = 0f;
        mc.f_91074_.m_6858_(false);
        Vec3 motion = mc.f_91074_.m_20184_();
        // Horizontal motion is zeroed while vertical motion is kept, so a fall in progress
        // continues.
        mc.f_91074_.m_20334_(0.0, motion.f_82480_, 0.0);
    }

    private PrefabObservationController() {}
}

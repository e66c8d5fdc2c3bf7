/*
 * Simulates a two-axis swing for lanterns held in a hand and hands the resulting angles to
 * rendering. A renderer calls pushContext before drawing an item. pushContext looks up state in
 * STATES by owner and display context, advances it with update, and stores the angles in a
 * thread-local RenderContext. currentPose reads those angles while drawing, and restoreContext
 * puts back whatever pushContext returned. Each frame, update derives a hand anchor in world
 * space, turns its velocity into the owner's horizontal view frame, and integrates both pendulum
 * axes from that motion.
 */
package com.renvivel.goeticlegacy.client.visual.lantern;

import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side swing of held lanterns.
 *
 * <p>The motion of the hand anchor is translated into the owner's view space and drives two
 * pendulum axes, whose angles are exposed to the renderer through a per-thread context.</p>
 */
public final class LanternHeldPhysics {
    /**
     * Keyed by owner UUID and display context, so each hand, and the first- and third-person
     * views, swing independently.
     */
    private static final Map<StateKey, State> STATES = new ConcurrentHashMap<>();
    /**
     * Thread-local, so a pose set on one thread is never seen by another; pushContext and
     * restoreContext must be paired to keep nested draws intact.
     */
    private static final ThreadLocal<RenderContext> CURRENT_CONTEXT = new ThreadLocal<>();

    /**
     * Scales how strongly hand motion drives the swing; see pendulumForce.
     */
    private static final float RESPONSE = 0.65F;
    /**
     * Velocity multiplier applied every step, so a swing fades out when there is no motion.
     */
    private static final float DAMPING = 0.96F;
    private static final float MAX_ANGLE = 0.31415927F;
    private static final float MAX_VELOCITY = 1.8F;
    /**
     * Hand anchor offsets in blocks: forward along the view, sideways, and down along the camera's
     * up axis.
     */
    private static final double HAND_FORWARD = 0.34D;
    private static final double HAND_SIDE = 0.28D;
    private static final double HAND_DROP = 0.24D;

    private LanternHeldPhysics() {
    }

    /**
     * Returns the previous context so the caller can hand it to restoreContext after drawing. For
     * a non-lantern stack, a null owner or a non-hand context, the context is cleared, so
     * currentPose yields zero angles for that draw.
     */
    public static RenderContext pushContext(LivingEntity owner, ItemStack stack, ItemDisplayContext context) {
        RenderContext previous = CURRENT_CONTEXT.get();
        if (!isLantern(stack) || owner == null || !isHeldContext(context)) {
            CURRENT_CONTEXT.remove();
            return previous;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        float partialTicks = minecraft.m_91296_();
        // One State per owner and context is created on first use and kept for later frames.
        State state = STATES.computeIfAbsent(new StateKey(owner.m_20148_(), context), ignored -> new State());
        // The simulation only advances when both client checks pass; otherwise the last angles are
        // exposed unchanged.
        if (!minecraft.m_91104_() && minecraft.f_91080_ == null) {
            // sampleTime is owner.f_19797_ plus partialTicks, a continuous tick count, so the time
            // between frames can be a fraction of a tick.
            update(state, owner, context, partialTicks, owner.f_19797_ + partialTicks);
        }
        CURRENT_CONTEXT.set(new RenderContext(state.xAngle, state.zAngle));
        return previous;
    }

    public static void restoreContext(RenderContext previous) {
        if (previous == null) {
            CURRENT_CONTEXT.remove();
        } else {
            CURRENT_CONTEXT.set(previous);
        }
    }

    /**
     * Returns RenderContext.ZERO when no context is set, so callers never get null.
     */
    public static RenderContext currentPose() {
        RenderContext context = CURRENT_CONTEXT.get();
        return context == null ? RenderContext.ZERO : context;
    }

    public static boolean isLantern(ItemStack stack) {
        return stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get())
                || stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get());
    }

    private static boolean isHeldContext(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    /**
     * Anchor and owner position are stored before any early return, so the next frame always
     * measures from this frame.
     */
    private static void update(State state, LivingEntity owner, ItemDisplayContext context, float partialTicks,
                               double sampleTime) {
        Vec3 ownerPosition = owner.m_20318_(partialTicks);
        Vec3 viewVector = owner.m_20252_(partialTicks);
        Vec3 anchor = handAnchor(ownerPosition, viewVector, context);
        Vec3 previous = state.lastAnchor;
        Vec3 previousOwnerPosition = state.lastOwnerPosition;
        state.lastAnchor = anchor;
        state.lastOwnerPosition = ownerPosition;

        double elapsedTicks = sampleTime - state.lastSampleTime;
        state.lastSampleTime = sampleTime;
        // The first sample has lastSampleTime NaN, which gives a non-finite gap, so it only seeds
        // the history; a repeated or earlier sample time also skips integration.
        if (previous == null || previousOwnerPosition == null || !Double.isFinite(elapsedTicks)
                || elapsedTicks <= 0.0D) {
            return;
        }
        // Long gaps or large jumps of the owner stop the swing instead of kicking it.
        if (elapsedTicks > 1.5D || ownerPosition.m_82557_(previousOwnerPosition) > 0.25D) {
            // Triggers after more than 1.5 ticks, or after a squared move above 0.25, which is
            // more than half a block. Angles are kept and only the velocities reset.
            state.xVelocity = 0.0F;
            state.zVelocity = 0.0F;
            return;
        }

        // Anchor velocity in blocks per tick, split into the right, up and forward components of
        // the owner's horizontal frame (x, y, z of motion).
        Vec3 motion = toOwnerSpace(anchor.m_82546_(previous).m_82490_(1.0D / elapsedTicks), viewVector);
        // Seconds per step, bounded to 0.0025..0.05: one tick gives 0.05 and half a tick gives
        // 0.025.
        float dt = Mth.m_14036_((float) elapsedTicks / 20.0F, 0.0025F, 0.05F);

        // The z axis reacts to forward motion and the x axis to sideways motion, and both also
        // feel vertical motion. Velocity is damped and bounded to MAX_VELOCITY before the angle is
        // advanced and bounded to MAX_ANGLE.
        state.zVelocity += -pendulumForce(state.zAngle, motion.f_82481_, motion.f_82480_) * dt;
        state.zVelocity = Mth.m_14036_(state.zVelocity * DAMPING, -MAX_VELOCITY, MAX_VELOCITY);
        state.zAngle = Mth.m_14036_(state.zAngle + state.zVelocity * dt, -MAX_ANGLE, MAX_ANGLE);

        state.xVelocity += -pendulumForce(state.xAngle, motion.f_82479_, motion.f_82480_) * dt;
        state.xVelocity = Mth.m_14036_(state.xVelocity * DAMPING, -MAX_VELOCITY, MAX_VELOCITY);
        state.xAngle = Mth.m_14036_(state.xAngle + state.xVelocity * dt, -MAX_ANGLE, MAX_ANGLE);
    }

    /**
     * Negated by the caller. Example: 0.1 blocks per tick of horizontal motion adds 0.1 * 0.65 *
     * -50 = -3.25, so with dt 0.05 the velocity gains 0.1625 before damping.
     */
    private static float pendulumForce(float angle, double horizontalMotion, double verticalMotion) {
        return 9.81F * Mth.m_14031_(angle)
                + (float) horizontalMotion * RESPONSE * -50.0F
                + (float) verticalMotion * RESPONSE * -20.0F;
    }

    /**
     * Falls back to +Z when the view vector or its horizontal part is near zero, so looking
     * straight up or down still yields a lateral axis. Left-hand contexts are offset by +HAND_SIDE
     * along lateral and right-hand contexts by -HAND_SIDE.
     */
    static Vec3 handAnchor(Vec3 ownerPosition, Vec3 viewVector, ItemDisplayContext context) {
        Vec3 forward = viewVector.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D)
                : viewVector.m_82541_();
        Vec3 horizontalForward = new Vec3(forward.f_82479_, 0.0D, forward.f_82481_);
        horizontalForward = horizontalForward.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D)
                : horizontalForward.m_82541_();
        Vec3 lateral = horizontalForward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
        Vec3 cameraUp = lateral.m_82537_(forward).m_82541_();
        double side = isLeftHand(context) ? HAND_SIDE : -HAND_SIDE;
        return ownerPosition.m_82549_(forward.m_82490_(HAND_FORWARD))
                .m_82549_(lateral.m_82490_(side))
                .m_82549_(cameraUp.m_82490_(-HAND_DROP));
    }

    private static boolean isLeftHand(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    /**
     * Builds the frame from the horizontal view direction only, so pitch does not tilt it, and
     * returns the motion as (right, up, forward) components.
     */
    private static Vec3 toOwnerSpace(Vec3 motion, Vec3 forwardVector) {
        Vec3 horizontalForward = new Vec3(forwardVector.f_82479_, 0.0D, forwardVector.f_82481_);
        Vec3 forward = horizontalForward.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D)
                : horizontalForward.m_82541_();
        Vec3 worldUp = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = forward.m_82537_(worldUp);
        if (right.m_82556_() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = right.m_82537_(forward).m_82541_();
        return new Vec3(motion.m_82526_(right), motion.m_82526_(up), motion.m_82526_(forward));
    }

    /**
     * Snapshot of both swing angles handed to the renderer; ZERO is the neutral pose.
     */
    public record RenderContext(float xAngle, float zAngle) {
        private static final RenderContext ZERO = new RenderContext(0.0F, 0.0F);
    }

    private record StateKey(UUID owner, ItemDisplayContext context) {
    }

    private static final class State {
        private float xAngle;
        private float xVelocity;
        private float zAngle;
        private float zVelocity;
        private Vec3 lastAnchor;
        private Vec3 lastOwnerPosition;
        /**
         * NaN marks that no sample has been taken yet; see the check in update.
         */
        private double lastSampleTime = Double.NaN;
    }
}

/*
 * Computes a pendulum swing for the two lantern items while they are drawn in a first- or
 * third-person hand context. pushContext advances a damped swing State, kept per owner UUID and
 * display context, from how far a point near the hand moved since the last frame. It then
 * publishes the resulting angles in a thread-local RenderContext that renderers read through
 * currentPose. Each pushContext must be paired with restoreContext, passing back the value it
 * returned, so a nested item render leaves the outer context as it was. Hand motion is projected
 * into the owner's horizontal frame before it drives the two angles.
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

public final class LanternHeldPhysics {
    /**
     * One swing state per owner and display context, so the first- and third-person poses of the
     * same hand swing independently of each other.
     */
    private static final Map<StateKey, State> STATES = new ConcurrentHashMap<>();
    /**
     * Holds the pose of the lantern being rendered on this thread; when empty, currentPose answers
     * with ZERO.
     */
    private static final ThreadLocal<RenderContext> CURRENT_CONTEXT = new ThreadLocal<>();
    private static final float RESPONSE = 0.65F;
    private static final float DAMPING = 0.96F;
    /**
     * π/10 radians, i.e. 18 degrees, bounds both swing angles.
     */
    private static final float MAX_ANGLE = (float) Math.PI / 10.0F;
    private static final float MAX_VELOCITY = 1.8F;
    /**
     * Offsets in blocks from the owner position to the hand point: along the look direction, along
     * the right-hand axis, and down along the camera-up axis.
     */
    private static final double HAND_FORWARD = 0.34D;
    private static final double HAND_SIDE = 0.28D;
    private static final double HAND_DROP = 0.24D;

    public record RenderContext(float xAngle, float zAngle, UUID owner, ItemDisplayContext displayContext) {
        /**
         * Neutral pose returned when no lantern context is set; its null owner and display context
         * tie it to no render.
         */
        private static final RenderContext ZERO = new RenderContext(0F, 0F, null, null);
    }

    private LanternHeldPhysics() {
    }

    /**
     * Returns whatever context was current before the call, so the caller can hand it to
     * restoreContext when its item render ends.
     */
    public static RenderContext pushContext(LivingEntity owner, ItemStack stack, ItemDisplayContext context) {
        RenderContext previous = CURRENT_CONTEXT.get();
        // For anything but a lantern held by a non-null owner in a hand context, the slot is
        // cleared so an outer lantern's pose does not leak onto this item, yet the outer value is
        // still returned for restoring.
        if (!isLantern(stack) || owner == null || !isHeldContext(context)) {
            CURRENT_CONTEXT.remove();
            return previous;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        float partialTicks = minecraft.m_91296_();
        // Partial ticks are added so samples within one tick still differ; update treats the
        // difference between successive values as elapsed ticks.
        double now = owner.f_19797_ + partialTicks;
        State state = STATES.computeIfAbsent(new StateKey(owner.m_20148_(), context), ignored -> new State());
        // When this condition fails the stored angles are republished unchanged, so the lantern
        // holds its pose instead of advancing.
        if (!minecraft.m_91104_() && minecraft.f_91080_ == null) {
            update(state, owner, context, partialTicks, now);
        }

        // Angles are copied into an immutable record, so later updates to the shared State do not
        // change a pose already handed out.
        CURRENT_CONTEXT.set(new RenderContext(state.xAngle, state.zAngle, owner.m_20148_(), context));
        return previous;
    }

    /**
     * Null means there was no outer context, so the slot is emptied rather than holding null.
     */
    public static void restoreContext(RenderContext previous) {
        if (previous == null) {
            CURRENT_CONTEXT.remove();
        } else {
            CURRENT_CONTEXT.set(previous);
        }
    }

    public static RenderContext currentPose() {
        RenderContext context = CURRENT_CONTEXT.get();
        return context == null ? RenderContext.ZERO : context;
    }

    public static boolean isLantern(ItemStack stack) {
        return stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get()) || stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get());
    }

    private static boolean isHeldContext(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    /**
     * Integrates both swing axes for one frame: the hand point's velocity in blocks per tick
     * becomes a force on each angle, then the velocity is damped and the angle stepped by dt
     * seconds.
     */
    private static void update(State state, LivingEntity owner, ItemDisplayContext context,
            float partialTicks, double sampleTime) {
        Vec3 ownerPosition = owner.m_20318_(partialTicks);
        Vec3 viewVector = owner.m_20252_(partialTicks);
        Vec3 anchor = handAnchor(ownerPosition, viewVector, context);
        Vec3 previous = state.lastAnchor;
        Vec3 previousOwnerPosition = state.lastOwnerPosition;
        // The new anchor and position are stored before the early returns, so the next frame
        // always measures against this one even when this frame is skipped.
        state.lastAnchor = anchor;
        state.lastOwnerPosition = ownerPosition;

        double elapsedTicks = sampleTime - state.lastSampleTime;
        state.lastSampleTime = sampleTime;
        // The first sample finds no previous anchor and a NaN lastSampleTime, so it only records;
        // a repeated sample time gives zero elapsed ticks and is skipped as well.
        if (previous == null || previousOwnerPosition == null
                || !Double.isFinite(elapsedTicks)
                || elapsedTicks <= 0.0D) {
            return;
        }
        // A long gap or a teleport-sized jump stops the swing instead of kicking it
        if (elapsedTicks > 1.5D
                || ownerPosition.m_82557_(previousOwnerPosition) > 0.25D) {
            // Only the velocities are zeroed; the angles keep their current value.
            state.xVelocity = 0.0F;
            state.zVelocity = 0.0F;
            return;
        }

        Vec3 velocity = anchor.m_82546_(previous).m_82490_(1.0D / elapsedTicks);
        Vec3 localVelocity = toOwnerSpace(velocity, viewVector);
        // Elapsed ticks become seconds at 20 ticks per second, bounded to 0.0025..0.05; one full
        // tick gives dt 0.05 and damping 0.96, while a frame of about 0.333 ticks gives dt ≈
        // 0.0167 and damping 0.96^0.333 ≈ 0.9865.
        float dt = Mth.m_14036_((float) elapsedTicks / 20F, 0.0025F, 0.05F);
        // Forward motion (local z) plus vertical motion drives the z angle; sideways motion (local
        // x) drives the x angle below.
        state.zVelocity += -pendulumForce(state.zAngle, localVelocity.f_82481_, localVelocity.f_82480_) * dt;
        // Damping is scaled by dt, so decay per second matches one full step per tick.
        float damping = (float) Math.pow(DAMPING, dt / 0.05F);
        state.zVelocity = Mth.m_14036_(state.zVelocity * damping, -MAX_VELOCITY, MAX_VELOCITY);
        state.zAngle = Mth.m_14036_(state.zAngle + state.zVelocity * dt, -MAX_ANGLE, MAX_ANGLE);

        state.xVelocity += -pendulumForce(state.xAngle, localVelocity.f_82479_, localVelocity.f_82480_) * dt;
        state.xVelocity = Mth.m_14036_(state.xVelocity * damping, -MAX_VELOCITY, MAX_VELOCITY);
        state.xAngle = Mth.m_14036_(state.xAngle + state.xVelocity * dt, -MAX_ANGLE, MAX_ANGLE);
    }

    /**
     * Sum of a restoring term 9.81·sin(angle) and drive terms opposite to the hand motion; the
     * caller subtracts it, so motion pushes the angle along with it. At angle 0 and 0.1 blocks per
     * tick forward, force = 0.1·0.65·-50 = -3.25, and at dt 0.05 the velocity rises by 0.1625.
     */
    private static float pendulumForce(float angle, double horizontalMotion, double verticalMotion) {
        float gravity = 9.81F * Mth.m_14031_(angle);
        float horizontal = (float) horizontalMotion * RESPONSE * -50F;
        float vertical = (float) verticalMotion * RESPONSE * -20F;
        return gravity + horizontal + vertical;
    }

    /**
     * Builds a frame from the look direction: lateral is horizontal, while cameraUp is
     * perpendicular to the full look direction, so the drop follows pitch. The fallbacks to +Z
     * when a vector is near zero, such as when looking straight up or down, keep the
     * normalisations defined.
     */
    static Vec3 handAnchor(Vec3 ownerPosition, Vec3 viewVector, ItemDisplayContext context) {
        Vec3 forward = viewVector.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : viewVector.m_82541_();
        Vec3 horizontalForward = new Vec3(forward.f_82479_, 0.0D, forward.f_82481_);
        horizontalForward = horizontalForward.m_82556_() < 1.0E-6D
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : horizontalForward.m_82541_();
        Vec3 lateral = horizontalForward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
        Vec3 cameraUp = lateral.m_82537_(forward).m_82541_();

        // Lateral points to the owner's right, so the left hand sits at -0.28 along it, the right at +0.28.
        double side = isLeftHand(context) ? -HAND_SIDE : HAND_SIDE;
        return ownerPosition
                .m_82549_(forward.m_82490_(HAND_FORWARD))
                .m_82549_(lateral.m_82490_(side))
                .m_82549_(cameraUp.m_82490_(-HAND_DROP));
    }

    private static boolean isLeftHand(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    /** Projects world-space hand motion onto the owner's local right/up/forward axes. */
    private static Vec3 toOwnerSpace(Vec3 motion, Vec3 forwardVector) {
        // Unlike handAnchor, only the horizontal part of the look vector is used, so pitching the
        // head does not tilt these axes and up stays world up.
        Vec3 horizontalForward = new Vec3(forwardVector.f_82479_, 0.0D, forwardVector.f_82481_);
        Vec3 forward = horizontalForward.m_82556_() < 1.0E-6D
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : horizontalForward.m_82541_();
        Vec3 worldUp = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = forward.m_82537_(worldUp);
        if (right.m_82556_() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = right.m_82537_(forward).m_82541_();
        // Result components are rightward, upward and forward motion in the owner's frame.
        return new Vec3(motion.m_82526_(right), motion.m_82526_(up), motion.m_82526_(forward));
    }

    /**
     * Record equality means the same UUID and context always map to the same State.
     */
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
         * NaN makes the first elapsed time non-finite, which update treats as a first sample.
         */
        private double lastSampleTime = Double.NaN;
    }
}

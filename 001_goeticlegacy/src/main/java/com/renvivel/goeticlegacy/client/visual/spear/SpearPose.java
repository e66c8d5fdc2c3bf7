/*
 * Builds procedural spear animation for first- and third-person rendering by moving a PoseStack or
 * setting ModelPart angles, with no state of its own. Charging poses call UseParams.from, which
 * turns elapsed hold ticks and the SpearItem's SpearProfile timings into clamped phase values, and
 * each apply method mixes those phases with fixed weights into offsets and degree rotations.
 * Attack and stab poses instead split one progress value t into phases over 0–0.05, 0.05–0.2 and
 * 0.4–1, with a hold between 0.2 and 0.4. A short hit-feedback dip, driven by
 * SpearHitFeedback.ticksSince, is layered on top of the charge poses.
 */
package com.renvivel.goeticlegacy.client.visual.spear;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.item.spear.SpearItem;
import com.renvivel.goeticlegacy.common.item.spear.SpearProfile;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class SpearPose {
    /**
     * Degrees-to-radians factor, equal to π/180, used both to convert and, by division, to convert
     * back.
     */
    private static final float DEG = 0.017453292f;

    private SpearPose() {
    }

    /**
     * True only when m_6117_ holds, m_7655_ matches the requested hand, m_21212_ is positive and
     * the stack's item is a SpearItem; all four must pass.
     */
    public static boolean isChargingSpear(LivingEntity entity, InteractionHand hand, ItemStack stack) {
        return entity.m_6117_()
            && entity.m_7655_() == hand
            && entity.m_21212_() > 0
            && stack.m_41720_() instanceof SpearItem;
    }

    /**
     * Subtracts the entity's m_21212_ from the stack's m_41779_ and adds the partial frame time,
     * so with 100 and 90 at frameTime 0.5 the result is 10.5.
     */
    public static float heldTicks(LivingEntity entity, ItemStack stack, float frameTime) {
        return stack.m_41779_() - entity.m_21212_() + frameTime;
    }

    public static void applyFirstPerson(PoseStack poseStack, HumanoidArm arm, LivingEntity entity, ItemStack stack, float frameTime) {
        if (stack.m_41720_() instanceof SpearItem spearItem) {
            // First person runs the phases one tick behind the value the third-person item pose
            // uses.
            UseParams p = UseParams.from(spearItem.spearProfile(), heldTicks(entity, stack, frameTime) - 1f);
            // Plus one for the right arm, minus one for the left, so lateral offsets and yaw
            // mirror between hands.
            int arm2 = arm == HumanoidArm.RIGHT ? 1 : -1;
            // With raiseProgress at 1 the start, middle and end sub-phases are also 1, so with no
            // sway this gives x = 0.1 * arm2, y = -0.075 + 0.075 = 0 and z = 0.05 - 0.05 = 0.
            poseStack.m_252880_(
                arm2 * (0.15f * p.raiseProgress() + -0.05f * p.raiseProgressEnd()
                    + -0.1f * p.swayProgress() + 0.005f * p.swayScaleSlow()),
                -0.075f * p.raiseProgress() + 0.075f * p.raiseProgressMiddle() + 0.01f * p.swayScaleFast(),
                0.05f * p.raiseProgressStart() + -0.05f * p.raiseProgressEnd() + 0.005f * p.swayScaleSlow()
            );
            // inOutBack lets the -65 degree raise briefly overshoot; lowering then adds up to -35
            // degrees and the raise-back phase adds up to +100.
            poseStack.m_272245_(Axis.f_252529_.m_252977_(
                -65f * inOutBack(p.raiseProgress())
                    + -35f * p.lowerProgress()
                    + 100f * p.raiseBackProgress()
                    + -0.5f * p.swayScaleFast()
            ), 0f, 0.1f, 0f);
            // The -90 degree turn happens only while raiseProgress crosses 0.5 to 0.55, and the
            // sway phase later adds +90 back.
            poseStack.m_272245_(Axis.f_252392_.m_252977_(
                arm2 * (
                    -90f * progress(p.raiseProgress(), 0.5f, 0.55f)
                        + 90f * p.swayProgress()
                        + 2f * p.swayScaleSlow()
                )
            ), arm2 * 0.15f, 0f, 0f);
            float ticksSinceHit = SpearHitFeedback.ticksSince(entity.m_19879_(), frameTime);
            // Lowers the item by up to 0.4 while the hit feedback curve is active.
            poseStack.m_252880_(0f, -hitFeedbackAmount(ticksSinceHit), 0f);
        }
    }

    public static void applyFirstPersonAttack(PoseStack poseStack, HumanoidArm arm, float t) {
        int arm2 = arm == HumanoidArm.RIGHT ? 1 : -1;
        // Raise runs over t in 0–0.05, settles over 0.05–0.2, then the hold lasts until lowering
        // starts at 0.4.
        float raiseStart = inOutSine(progress(t, 0f, 0.05f));
        float raiseEnd = outBack(progress(t, 0.05f, 0.2f));
        float lower = inOutExpo(progress(t, 0.4f, 1f));
        // raiseStart - raiseEnd climbs to 1 at t = 0.05 and returns to 0 by t = 0.2, so the x and
        // z pushes are a short peak, while raiseStart - lower stays at 1 from 0.05 until 0.4.
        poseStack.m_252880_(
            arm2 * 0.1f * (raiseStart - raiseEnd),
            -0.075f * (raiseStart - lower),
            0.65f * (raiseStart - raiseEnd)
        );
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-70f * (raiseStart - lower)));
        // lower - raiseEnd reaches -1 at t = 0.2, giving +0.25 on z during the hold, and is back
        // to 0 at t = 1.
        poseStack.m_85837_(0d, 0d, -0.25d * (lower - raiseEnd));
    }

    public static void applyThirdPersonArm(ModelPart arm, ModelPart head, boolean rightArm, LivingEntity entity, ItemStack stack, float heldTicks) {
        if (stack.m_41720_() instanceof SpearItem spearItem) {
            int arm2 = rightArm ? 1 : -1;
            // Follows the head's f_104204_, with a small extra offset only before any hold time
            // has built up.
            arm.f_104204_ = head.f_104204_ + ((heldTicks <= 0f) ? -0.1f * arm2 : 0f);
            arm.f_104203_ = -((float) Math.PI / 2f) + head.f_104203_ + 0.8f;
            if (entity.m_21255_() || entity.m_20998_(1f) > 0f) {
                arm.f_104203_ -= 0.9599311f;
            }
            // Converts to degrees, limits the result to -60..60 after Mth.m_14177_, then converts
            // back; the next line limits f_104203_ to -120..30 degrees.
            arm.f_104204_ = DEG * Mth.m_14036_(Mth.m_14177_(arm.f_104204_ / DEG), -60f, 60f);
            arm.f_104203_ = DEG * Mth.m_14036_(arm.f_104203_ / DEG, -120f, 30f);
            // With no hold time the arm keeps only the head-based aim and skips the charge curve.
            if (heldTicks <= 0f) {
                arm.f_104205_ = 0f;
                return;
            }
            UseParams p = UseParams.from(spearItem.spearProfile(), heldTicks);
            arm.f_104205_ = 0f;
            arm.f_104203_ += DEG * (
                -40f * p.raiseProgressStart()
                    + 30f * p.raiseProgressMiddle()
                    + -20f * p.raiseProgressEnd()
                    + 20f * p.lowerProgress()
                    + 10f * p.raiseBackProgress()
                    + 0.6f * p.swayScaleSlow() * p.swayIntensity()
            );
        }
    }

    public static void applyThirdPersonStab(ModelPart arm, float t) {
        float raiseStart = inOutSine(progress(t, 0f, 0.05f));
        float raiseEnd = inQuad(progress(t, 0.05f, 0.2f));
        float lower = inOutExpo(progress(t, 0.4f, 1f));
        // At t = 0.05 this adds +90 degrees, from 0.2 to 0.4 a net -30, and at t = 1 the three
        // terms cancel to 0.
        arm.f_104203_ += (90f * raiseStart + -120f * raiseEnd + 30f * lower) * DEG;
    }

    public static void applyThirdPersonItem(PoseStack poseStack, HumanoidArm arm, LivingEntity entity, ItemStack stack, float frameTime) {
        if (stack.m_41720_() instanceof SpearItem spearItem) {
            // The arm on the entity's m_5737_ side counts as the main hand, the other as the off
            // hand.
            InteractionHand hand = arm == entity.m_5737_() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            boolean charge = isChargingSpear(entity, hand, stack);
            float t = entity.m_21324_(frameTime);
            boolean attack = !charge
                && hand == InteractionHand.MAIN_HAND
                && entity.f_20912_ == InteractionHand.MAIN_HAND
                && t > 0f;
            if (charge) {
                UseParams p = UseParams.from(spearItem.spearProfile(), heldTicks(entity, stack, frameTime));
                float raiseEnd = inQuad(progress(t, 0.05f, 0.2f));
                float lower = inOutExpo(progress(t, 0.4f, 1f));
                // Mirrored outBack first dips below zero, e.g. at raiseProgress 0.5 it gives 1 -
                // 1.0877 = -0.0877, then climbs to 1.
                float raise = 1f - outBack(1f - p.raiseProgress());
                float hitFeedback = hitFeedbackAmount(SpearHitFeedback.ticksSince(entity.m_19879_(), frameTime));
                int sign = arm == HumanoidArm.RIGHT ? 1 : -1;
                poseStack.m_252880_(0f, -0.4f * hitFeedback, -spearItem.spearProfile().forwardMovement() * (raise - p.raiseBackProgress()) + hitFeedback);
                poseStack.m_272245_(Axis.f_252495_.m_252977_(70f * (p.raiseProgress() - p.raiseBackProgress()) - 40f * (raiseEnd - lower)), 0f, -0.03125f, 0.125f);
                poseStack.m_272245_(Axis.f_252436_.m_252977_(sign * 90f * (p.raiseProgress() - p.swayProgress() + 3f * lower + raiseEnd)), 0f, 0f, 0.125f);
            } else if (attack) {
                float raiseEnd = inQuad(progress(t, 0.05f, 0.2f));
                float lower = inOutExpo(progress(t, 0.4f, 1f));
                poseStack.m_272245_(Axis.f_252495_.m_252977_(70f * (raiseEnd - lower)), 0f, -0.125f, 0.125f);
                poseStack.m_252880_(0f, spearItem.spearProfile().forwardMovement() * (raiseEnd - lower), 0f);
            }
        }
    }

    // Animation phases derived from how long the spear has been charged, relative to the profile's timings.
    private record UseParams(float raiseProgress, float raiseProgressStart, float raiseProgressMiddle, float raiseProgressEnd,
                             float swayProgress, float lowerProgress, float raiseBackProgress, float swayIntensity,
                             float swayScaleSlow, float swayScaleFast) {
        /**
         * Every threshold is measured from the profile's delay. With delay 10 and dismount,
         * knockback and damage maxima of 100, 200 and 300, they fall at 110, 210 and 310. Sway
         * then ramps over heldTicks 90–170, lowering over 190–230 because of the 20-tick shift,
         * and raise-back over 305–310.
         */
        static UseParams from(SpearProfile profile, float heldTicks) {
            int startUp = profile.delayTicks();
            int dismountStart = profile.dismount().maxDurationTicks() + startUp;
            int knockbackStart = profile.knockback().maxDurationTicks() + startUp;
            int damageStart = profile.damage().maxDurationTicks() + startUp;
            float raiseProgress = progress(heldTicks, 0f, startUp);
            // Splits the raise into three consecutive bands, so raiseProgress 0.5 gives start 1,
            // middle 0 and end 0.
            float raiseProgressStart = progress(raiseProgress, 0f, 0.5f);
            float raiseProgressMiddle = progress(raiseProgress, 0.5f, 0.8f);
            float raiseProgressEnd = progress(raiseProgress, 0.8f, 1f);
            float swayProgress = progress(heldTicks, dismountStart - 20f, knockbackStart - 40f);
            float lowerProgress = outCubic(inOutElastic(progress(heldTicks - 20f, knockbackStart - 40f, knockbackStart)));
            if (profile.unlimitedCharge()) {
                // Unlimited charge replaces the elastic lowering with a gentle ramp that stops at
                // 0.42 over knockbackStart - 20 to knockbackStart.
                lowerProgress = 0.42f * inOutSine(progress(heldTicks, knockbackStart - 20f, knockbackStart));
            }
            float raiseBackProgress = profile.unlimitedCharge() ? 0f : progress(heldTicks, damageStart - 5f, damageStart);
            // Grows toward 2 as sway completes and falls back to 0 once raise-back reaches 1,
            // because inCirc(1) is 1.
            float swayIntensity = 2f * outCirc(swayProgress) - 2f * inCirc(raiseBackProgress);
            if (profile.unlimitedCharge()) {
                swayIntensity *= 0.55f;
            }
            // Sine of 19 and 30 degrees per tick, giving periods of about 18.9 and 12 ticks,
            // scaled by swayIntensity.
            float swayScaleSlow = Mth.m_14031_(heldTicks * 19f * DEG) * swayIntensity;
            float swayScaleFast = Mth.m_14031_(heldTicks * 30f * DEG) * swayIntensity;
            return new UseParams(
                raiseProgress,
                raiseProgressStart,
                raiseProgressMiddle,
                raiseProgressEnd,
                swayProgress,
                lowerProgress,
                raiseBackProgress,
                swayIntensity,
                swayScaleSlow,
                swayScaleFast
            );
        }
    }

    private static float hitFeedbackAmount(float ticksSinceHit) {
        // Using the clamped progress, the offset rises to 0.4 by tick 3 through outQuart, then
        // eases back to 0 by tick 10.
        return 0.4f * (outQuart(progress(ticksSinceHit, 1, 3)) - inOutSine(progress(ticksSinceHit, 3, 10)));
    }

    // Normalised position of current within [start, end], clamped to [0, 1].
    private static float progress(float current, float start, float end) {
        return Mth.m_14036_(Mth.m_184655_(current, start, end), 0f, 1f);
    }

    private static float inOutElastic(float x) {
        // Snaps both ends exactly, because the formula alone is slightly off 0 at x = 0; values
        // past the ends pass through unchanged.
        if (x <= 0f || x >= 1f) {
            return x;
        }
        double sine = Math.sin((20d * x - 11.125d) * Math.PI * 4d / 9d);
        if (x < 0.5f) {
            return (float) (-(Math.pow(2d, 20d * x - 10d) * sine) / 2d);
        }
        return (float) (Math.pow(2d, -20d * x + 10d) * sine / 2d + 1d);
    }

    private static float outCubic(float x) {
        float inverted = 1f - x;
        return 1f - inverted * inverted * inverted;
    }

    private static float inQuad(float x) {
        return x * x;
    }

    private static float inOutExpo(float x) {
        // Without this guard x = 0 would give 2^-10 / 2, about 0.0005, instead of 0.
        if (x <= 0f || x >= 1f) {
            return x;
        }
        return x < 0.5f                    ? (float) Math.pow(2d, 20d * x - 10d) / 2f                    : (float) (2d - Math.pow(2d, -20d * x + 10d)) / 2f;
    }

    private static float outBack(float x) {
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        // Overshoots above 1 before settling: outBack(0) is 0, outBack(0.5) about 1.0877, and
        // outBack(1) exactly 1.
        return 1f + c3 * (x - 1f) * (x - 1f) * (x - 1f) + c1 * (x - 1f) * (x - 1f);
    }

    private static float inOutBack(float x) {
        float c2 = 2.5949094f;
        // Dips below 0 early and overshoots late, e.g. inOutBack(0.25) is about -0.0997.
        return x < 0.5f
            ? (2f * x) * (2f * x) * ((c2 + 1f) * 2f * x - c2) / 2f
            : ((2f * x - 2f) * (2f * x - 2f) * ((c2 + 1f) * (x * 2f - 2f) + c2) + 2f) / 2f;
    }

    private static float outQuart(float x) {
        float inverted = 1f - x;
        return 1f - inverted * inverted * inverted * inverted;
    }

    private static float inOutSine(float x) {
        // Maps 0, 0.5 and 1 to 0, 0.5 and 1 along a cosine curve.
        return (float) -(Math.cos(Math.PI * x) - 1d) / 2f;
    }

    private static float outCirc(float x) {
        // Rises fast at first, so outCirc(0.5) is about 0.866.
        return (float) Math.sqrt(1d - (x - 1f) * (x - 1f));
    }

    private static float inCirc(float x) {
        // Starts slow, so inCirc(0.5) is about 0.134.
        return (float) (1d - Math.sqrt(1d - x * x));
    }
}

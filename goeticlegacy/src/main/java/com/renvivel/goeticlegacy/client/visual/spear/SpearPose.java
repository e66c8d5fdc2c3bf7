/*
 * Turns spear state into pose changes: translations and rotations on a PoseStack for the
 * first-person view and the held item, and angle fields on the third-person arm ModelPart. Holding
 * poses come from UseParams, which maps held ticks onto phase windows taken from the item's
 * SpearProfile. Jab poses come from swing progress. Every phase is a window clamped to 0..1 by
 * progress and then reshaped by an easing helper. SpearHitFeedback adds a short recoil after a
 * marked hit.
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

/**
 * Spear hold, jab and charge transforms for first- and third-person rendering.
 */
public final class SpearPose {

    /**
     * π/180 as a float; dividing by it converts radians back to degrees.
     */
    private static final float DEG = 0.017453292F;

    private SpearPose() {}

    public static boolean isChargingSpear(LivingEntity player, InteractionHand hand, ItemStack stack) {
        return player.m_6117_()
                && player.m_7655_() == hand
                && player.m_21212_() > 0
                && stack.m_41720_() instanceof SpearItem;
    }

    public static float heldTicks(LivingEntity player, ItemStack stack, float partialTick) {
        // Example: an m_41779_ of 100, an m_21212_ of 90 and a partialTick of 0.5 give 10.5 held
        // ticks, counting up as m_21212_ falls.
        return stack.m_41779_() - player.m_21212_() + partialTick;
    }

    public static void applyFirstPerson(
            PoseStack poseStack,
            HumanoidArm arm,
            LivingEntity player,
            ItemStack stack,
            float partialTick) {
        if (!(stack.m_41720_() instanceof SpearItem spear)) {
            return;
        }
        var holdTicks = heldTicks(player, stack, partialTick);
        var params = UseParams.from(spear.spearProfile(), holdTicks);
        var side = arm == HumanoidArm.RIGHT ? 1 : -1;

        // Every term is zero at zero held ticks, because all phases and swayIntensity start at 0,
        // so the pose starts unchanged.
        var offsetX = side * (params.raiseProgress() * 0.15F + params.raiseProgressEnd() * -0.05F
                + params.swayProgress() * -0.1F + params.swayScaleSlow() * 0.005F);
        var offsetY = params.raiseProgress() * -0.075F + params.raiseProgressMiddle() * 0.075F
                + params.swayScaleFast() * 0.01F;
        var offsetZ = params.raiseProgressStart() * 0.05F + params.raiseProgressEnd() * -0.05F
                + params.swayScaleSlow() * 0.005F;
        poseStack.m_252880_(offsetX, offsetY, offsetZ);

        // easeInOutBack overshoots: at raiseProgress 0.25 it returns about -0.1, so the spear tips
        // slightly the other way before the -65° raise.
        var raiseProgress = easeInOutBack(params.raiseProgress());
        poseStack.m_272245_(
                Axis.f_252529_.m_252977_(
                        -65.0F * raiseProgress - 35.0F * params.lowerProgress()
                                + 100.0F * params.raiseBackProgress() - 0.5F * params.swayScaleFast()),
                0.0F,
                0.1F,
                0.0F);

        poseStack.m_272245_(
                Axis.f_252392_.m_252977_(
                        side
                                * (-90.0F * progress(params.raiseProgress(), 0.50F, 0.55F)
                                        + 90.0F * params.swayProgress()
                                        + 2.0F * params.swayScaleSlow())),
                side * 0.15F,
                0.0F,
                0.0F);

        // This runs after the rotations, so the recoil moves along the already rotated axes.
        poseStack.m_252880_(
                0.0F,
                -hitFeedbackAmount(SpearHitFeedback.ticksSince(player.m_19879_(), partialTick)),
                0.0F);
    }

    /**
     * p1 covers swing 0–0.05, p2 covers 0.05–0.20 and p3 covers 0.4–1.0. Each difference is 0 at
     * swing 0 and at swing 1, so the arm starts and ends at rest. Example at 0.1: p1 = 1, p2 ≈
     * 0.956 and p3 = 0, giving a -70° rotation and a y offset of -0.075.
     */
    public static void applyFirstPersonAttack(PoseStack poseStack, HumanoidArm arm, float swingProgress) {
        var side = arm == HumanoidArm.RIGHT ? 1 : -1;
        var p1 = easeInOutSine(progress(swingProgress, 0.0F, 0.05F));
        var p2 = easeOutBack(progress(swingProgress, 0.05F, 0.20F));
        var p3 = easeInOutExpo(progress(swingProgress, 0.4F, 1.0F));
        poseStack.m_252880_(side * 0.1F * (p1 - p2), -0.075F * (p1 - p3), 0.65F * (p1 - p2));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-70.0F * (p1 - p3)));
        poseStack.m_85837_(0.0D, 0.0D, -0.25D * (p3 - p2));
    }

    public static void applyThirdPersonArm(
            ModelPart arm,
            ModelPart head,
            boolean rightSide,
            LivingEntity player,
            ItemStack stack,
            float heldTicks) {
        if (!(stack.m_41720_() instanceof SpearItem spear)) {
            return;
        }
        var side = rightSide ? 1 : -1;
        arm.f_104204_ = -0.1F * side + head.f_104204_;
        // -1.5707964 is -90°; adding 0.8 rad gives a base about 44° above that on top of the head
        // angle.
        arm.f_104203_ = -1.5707964F + head.f_104203_ + 0.8F;
        if (player.m_21255_() || player.m_20998_(1.0F) > 0.0F) {
            arm.f_104203_ -= 0.9599311F;
        }

        // Each angle is converted to degrees, clamped and converted back, so 75° becomes 60°.
        arm.f_104204_ = DEG * Mth.m_14036_(arm.f_104204_ / DEG, -60.0F, 60.0F);
        arm.f_104203_ = DEG * Mth.m_14036_(arm.f_104203_ / DEG, -120.0F, 30.0F);

        // With no held time, only the third angle is reset, and the sway and raise terms are
        // skipped.
        if (heldTicks <= 0.0F) {
            arm.f_104205_ = 0.0F;
            return;
        }

        var params = UseParams.from(spear.spearProfile(), heldTicks);
        // swayScaleFast and swayScaleSlow already contain swayIntensity, so these sway terms grow
        // with its square.
        arm.f_104204_ += -side * params.swayScaleFast() * DEG * params.swayIntensity();
        arm.f_104205_ = -side * params.swayScaleSlow() * DEG * params.swayIntensity() * 0.5F;
        // At full raise, before any sway or lowering, the three raise phases add -40 + 30 - 20 =
        // -30°.
        arm.f_104203_ += DEG * (-40.0F * params.raiseProgressStart() + 30.0F * params.raiseProgressMiddle()
                - 20.0F * params.raiseProgressEnd() + 20.0F * params.lowerProgress()
                + 10.0F * params.raiseBackProgress() + 0.6F * params.swayScaleSlow() * params.swayIntensity());
    }

    /**
     * The stab adds 90° over swing 0–0.05, removes 120° over 0.05–0.20 and returns 30° over
     * 0.4–1.0. The net change is 0 at both ends and -30° between 0.2 and 0.4.
     */
    public static void applyThirdPersonStab(ModelPart arm, float swingProgress) {
        var p1 = easeInOutSine(progress(swingProgress, 0.0F, 0.05F));
        var p2 = easeInQuad(progress(swingProgress, 0.05F, 0.20F));
        var p3 = easeInOutExpo(progress(swingProgress, 0.4F, 1.0F));
        arm.f_104203_ += (90.0F * p1 - 120.0F * p2 + 30.0F * p3) * DEG;
    }

    public static void applyThirdPersonItem(
            PoseStack poseStack,
            HumanoidArm arm,
            LivingEntity player,
            ItemStack stack,
            float partialTick) {
        if (!(stack.m_41720_() instanceof SpearItem spear)) {
            return;
        }
        var hand = arm == player.m_5737_() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        var chargingItem = isChargingSpear(player, hand, stack);
        // Charging takes precedence, so at most one branch applies per call.
        var stabbing = !chargingItem
                && hand == InteractionHand.MAIN_HAND
                && player.f_20912_ == InteractionHand.MAIN_HAND
                && player.f_20921_ > 0.0F;

        if (chargingItem) {
            var params = UseParams.from(spear.spearProfile(), heldTicks(player, stack, partialTick));
            var stabProgress = easeInQuad(progress(player.f_20921_, 0.05F, 0.20F));
            var stabProgress2 = easeInOutExpo(progress(player.f_20921_, 0.4F, 1.0F));
            // raise is 0 at raiseProgress 0 and 1 at raiseProgress 1. It is negative while
            // raiseProgress is below about 0.63, because easeOutBack exceeds 1 for inputs above
            // about 0.37, so the spear pulls back before pushing forward.
            var raise = 1.0F - easeOutBack(1.0F - params.raiseProgress());
            var hitFeedback = hitFeedbackAmount(SpearHitFeedback.ticksSince(player.m_19879_(), partialTick));
            var side = arm == HumanoidArm.RIGHT ? 1 : -1;
            poseStack.m_252880_(
                    0.0F,
                    -hitFeedback * 0.4F,
                    -spear.spearProfile().forwardMovement()
                            * (raise - params.raiseBackProgress()) + hitFeedback);
            poseStack.m_272245_(
                    Axis.f_252495_.m_252977_(
                            70.0F * (params.raiseProgress() - params.raiseBackProgress())
                                    - 40.0F * (stabProgress - stabProgress2)),
                    0.0F,
                    -0.03125F,
                    0.125F);
            poseStack.m_272245_(
                    Axis.f_252436_.m_252977_(
                            side
                                    * 90.0F
                                    * (params.raiseProgress() - params.swayProgress()
                                            + 3.0F * stabProgress2
                                            + stabProgress)),
                    0.0F,
                    0.0F,
                    0.125F);
        } else if (stabbing) {
            var stabProgress = easeInQuad(progress(player.f_20921_, 0.05F, 0.20F));
            var stabProgress2 = easeInOutExpo(progress(player.f_20921_, 0.4F, 1.0F));
            poseStack.m_272245_(Axis.f_252495_.m_252977_(70.0F * (stabProgress - stabProgress2)), 0.0F, -0.125F, 0.125F);
            // Both stab terms subtract their return curve, so the item is at rest before swing
            // 0.05 and after the return ends, and fully out between 0.2 and 0.4.
            poseStack.m_252880_(0.0F, spear.spearProfile().forwardMovement() * (stabProgress - stabProgress2), 0.0F);
        }
    }

    private record UseParams(
            float raiseProgress,
            float raiseProgressStart,
            float raiseProgressMiddle,
            float raiseProgressEnd,
            float swayProgress,
            float lowerProgress,
            float raiseBackProgress,
            float swayIntensity,
            float swayScaleSlow,
            float swayScaleFast) {

        /**
         * Example with delayTicks 10: the raise runs over held 0–10, and its start, middle and end
         * parts cover held 0–5, 5–8 and 8–10. Sway runs from dismount end minus 20 to knockback
         * end minus 40. Because held is offset by 20, lowering runs from knockback end minus 20 to
         * knockback end plus 20. Raise-back covers the last 5 ticks before damage end.
         */
        static UseParams from(SpearProfile profile, float held) {
            var delayTicks = profile.delayTicks();
            var dismountEndTime = profile.dismount().maxDurationTicks() + delayTicks;
            var knockbackEndTime = profile.knockback().maxDurationTicks() + delayTicks;
            var damageEndTime = profile.damage().maxDurationTicks() + delayTicks;

            var raiseProgress = progress(held, 0.0F, delayTicks);
            var raiseProgressStart = progress(raiseProgress, 0.0F, 0.5F);
            var raiseProgressMiddle = progress(raiseProgress, 0.5F, 0.8F);
            var raiseProgressEnd = progress(raiseProgress, 0.8F, 1.0F);

            var swayProgress = progress(held, dismountEndTime - 20.0F, knockbackEndTime - 40.0F);
            var lowerProgress = easeOutCubic(
                    easeInOutElastic(progress(held - 20.0F, knockbackEndTime - 40.0F, knockbackEndTime)));
            var raiseBackProgress = progress(held, damageEndTime - 5.0F, damageEndTime);

            // swayIntensity climbs from 0 to 2 as the sway completes and falls back to 0 as
            // raiseBackProgress reaches 1, since both circular curves map 0 to 0 and 1 to 1.
            var swayIntensity = 2.0F * easeOutCirc(swayProgress) - 2.0F * easeInCirc(raiseBackProgress);
            // Two rates, 19° and 30° per held tick in radians, feed m_14031_; both results are
            // zero whenever swayIntensity is.
            var swayScaleSlow = Mth.m_14031_(held * 19.0F * DEG) * swayIntensity;
            var swayScaleFast = Mth.m_14031_(held * 30.0F * DEG) * swayIntensity;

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
                    swayScaleFast);
        }
    }

    /**
     * The amount rises to 0.4 over ticks 1–3 and falls back over ticks 3–10. At tick 3 it is 0.4 ×
     * (1 - 0) = 0.4. Below tick 1, including the 0 returned for an unmarked entity, and from tick
     * 10 on, it is 0.
     */
    private static float hitFeedbackAmount(float ticksSinceHit) {
        return 0.4F
                * (easeOutQuart(progress(ticksSinceHit, 1.0F, 3.0F))
                        - easeInOutSine(progress(ticksSinceHit, 3.0F, 10.0F)));
    }

    /**
     * Example: progress(7, 5, 10) is 0.4, and any value past 10 gives 1.
     */
    private static float progress(float value, float min, float max) {
        return Mth.m_14036_(Mth.m_184655_(value, min, max), 0.0F, 1.0F);
    }

    /**
     * Returns 0 at t = 0 and 1 at t = 1. It dips to about -0.1 at t = 0.25 and rises to about 1.1
     * at t = 0.75.
     */
    private static float easeInOutBack(float t) {
        var c2 = 2.5949094F;
        if (t < 0.5F) {
            var x = 2.0F * t;
            return x * x * ((c2 + 1.0F) * x - c2) / 2.0F;
        }
        var x = 2.0F * t - 2.0F;
        return (x * x * ((c2 + 1.0F) * x + c2) + 2.0F) / 2.0F;
    }

    /**
     * At t = 0 this is 1 - 2.70158 + 1.70158 = 0. It exceeds 1 for t above about 0.37 before
     * settling at 1.
     */
    private static float easeOutBack(float t) {
        var c1 = 1.70158F;
        var c3 = c1 + 1.0F;
        return 1.0F + c3 * (t - 1.0F) * (t - 1.0F) * (t - 1.0F) + c1 * (t - 1.0F) * (t - 1.0F);
    }

    private static float easeOutCubic(float t) {
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    private static float easeInQuad(float t) {
        return t * t;
    }

    private static float easeOutQuart(float t) {
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    private static float easeInOutExpo(float t) {
        // The early return pins exact 0 and 1 ends, where the formulas would give about 0.0005 and
        // 0.9995.
        if (t <= 0.0F || t >= 1.0F) {
            return t;
        }
        return t < 0.5F
                ? (float) (Math.pow(2.0, 20.0 * t - 10.0) / 2.0)
                : (float) ((2.0 - Math.pow(2.0, -20.0 * t + 10.0)) / 2.0);
    }

    private static float easeInOutSine(float t) {
        return (float) (-(Math.cos(Math.PI * t) - 1.0) / 2.0);
    }

    private static float easeInOutElastic(float t) {
        if (t <= 0.0F || t >= 1.0F) {
            return t;
        }
        var wave = Math.sin((20.0 * t - 11.125) * Math.PI * 4.0 / 9.0);
        return t < 0.5F
                ? (float) (-(Math.pow(2.0, 20.0 * t - 10.0) * wave) / 2.0)
                : (float) ((Math.pow(2.0, -20.0 * t + 10.0) * wave) / 2.0 + 1.0);
    }

    private static float easeOutCirc(float t) {
        return (float) Math.sqrt(1.0 - (t - 1.0F) * (t - 1.0F));
    }

    private static float easeInCirc(float t) {
        return (float) (1.0 - Math.sqrt(1.0 - t * t));
    }
}

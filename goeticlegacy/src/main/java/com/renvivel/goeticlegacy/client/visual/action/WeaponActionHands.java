/*
 * Decides whether the mod draws first-person hands itself instead of leaving them to the default
 * renderer, and does the drawing when it does. renderHands passes the whole frame to
 * GalesWakeFirstPersonRenderer when the main hand holds Gale's Wake. renderHand poses and draws a
 * single spear that is charging or mid-swing. Both methods return false to hand rendering back to
 * the caller, and both first check allowHandOverride, which compares the installed Punchy version.
 */
package com.renvivel.goeticlegacy.client.visual.action;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeFirstPersonRenderer;
import com.renvivel.goeticlegacy.client.visual.spear.SpearPose;
import com.renvivel.goeticlegacy.common.item.spear.EnhancedSpearItem;
import com.renvivel.goeticlegacy.common.item.spear.SpearItem;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/** First-person hand rendering for animated weapons. */
public final class WeaponActionHands {
    private WeaponActionHands() {}

    /** Returns whether the compatibility renderer submitted hands. */
    public static boolean renderHands(LocalPlayer player, PoseStack pose,
                                      MultiBufferSource.BufferSource buffers, int light) {
        if (!(player.m_21205_().m_41720_() instanceof GalesWakeItem)) return false;
        // Also returns false unless the Ysm hand state is exactly VANILLA; CUSTOM, MISSING and
        // UNKNOWN all refuse.
        if (!allowHandOverride() || !WeaponActionOwnership.allowVanillaRig(Ysm265Hands.current(player))) return false;
        return GalesWakeFirstPersonRenderer.render(player, pose, buffers, light);
    }

    /** Returns whether the animation-owned hand was submitted. */
    public static boolean renderHand(AbstractClientPlayer player, float partialTick, InteractionHand hand,
                                     float swingProgress, ItemStack stack, float equippedProgress, PoseStack pose,
                                     MultiBufferSource buffers, int light) {
        if (!allowHandOverride()) return false;
        boolean charging = SpearPose.isChargingSpear(player, hand, stack);
        // Charging wins over stabbing. A stab is any positive swing with a spear in either hand
        // that is not charging, with no check on which hand swung.
        boolean stabbing = !charging && swingProgress > 0 && stack.m_41720_() instanceof SpearItem;
        if (!charging && !stabbing) return false;
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                ? player.m_5737_() : player.m_5737_().m_20828_();
        // side mirrors the x offset, so a left arm is placed at -0.56 instead of 0.56.
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        // The pop runs in finally, so a pose helper that throws cannot leave the shared PoseStack
        // unbalanced.
        pose.m_85836_();
        try {
            if (charging) {
                pose.m_252880_(0.56F * side, -0.52F, -0.72F);
                SpearPose.applyFirstPerson(pose, arm, player, stack, partialTick);
                // Only an enhanced spear charging in the main hand, with a main-hand swing in
                // progress, layers the attack motion over the charge pose.
                if (stack.m_41720_() instanceof EnhancedSpearItem
                        && hand == InteractionHand.MAIN_HAND && player.f_20912_ == InteractionHand.MAIN_HAND && swingProgress > 0)
                    SpearPose.applyFirstPersonAttack(pose, arm, swingProgress);
            } else {
                // Equip progress lowers the spear. At equippedProgress 0.5, the y offset is -0.52
                // + 0.5 × -0.6 = -0.82.
                pose.m_252880_(0.56F * side, -0.52F + equippedProgress * -0.6F, -0.72F);
                SpearPose.applyFirstPersonAttack(pose, arm, swingProgress);
            }
            // The left arm gets the left-hand display context with the left-hand flag set, so the
            // item is drawn mirrored to match.
            Minecraft.m_91087_().m_91291_().m_269491_(player, stack,
                    arm == HumanoidArm.RIGHT
                            ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    arm != HumanoidArm.RIGHT, pose, buffers, player.m_9236_(), light,
                    OverlayTexture.f_118083_, player.m_19879_());
        } finally { pose.m_85849_(); }
        return true;
    }

    private static boolean allowHandOverride() {
        var mods = ModList.get();
        // A missing mod list or a missing Punchy mod gives null, which allowHandOverride accepts.
        String version = mods == null ? null
                : mods.getModContainerById("punchy")
                .map(mod -> mod.getModInfo().getVersion().toString()).orElse(null);
        return WeaponActionOwnership.allowHandOverride(version);
    }
}

/*
 * Draws the cavalry lance re-forming during the ranged charge, only while the RANGED_CHARGE state
 * is in the nine-tick window it checks. It emits charge particles at the weapon hand. It draws a
 * white silhouette of the lance whose last float rises through the window. Near the end it fades
 * the skinned lance in over the silhouette.
 */
package com.renvivel.goeticlegacy.client.visual.statue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryV2Model;
import com.renvivel.goeticlegacy.client.renderer.StatueSkinTextures;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbChargeItemPass;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class CavalryLanceReform {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/entity/cavalry/v2/silhouette.png");
    private static final ResourceLocation BODY = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/entity/cavalry/v2/body.png");

    private CavalryLanceReform() {}

    public static void render(SageCavalryEntity entity, SageCavalryV2Model model, PoseStack poseStack, MultiBufferSource buffers, float partialTick) {
        float age = entity.actionAgeTicks() + partialTick;
        // The window runs from tick 29 inclusive to 38 exclusive and counts the partial tick, so
        // actionAgeTicks 33 with partialTick 0.5 gives age 33.5 and reformProgress 0.5.
        if (entity.state() != StatueEntityState.RANGED_CHARGE || age < 29.0F || age >= 38.0F) return;
        float reformProgress = (age - 29.0F) / 9.0F;
        // The hand-anchor changes stay inside this block and are undone in finally, so both lance
        // passes below use the caller's pose even if particle submission throws.
        poseStack.m_85836_();
        try {
            model.applyWeaponHandAnchor(poseStack);
            poseStack.m_252880_(0.0F, 9.0F / 16.0F, 0.0F);
            // Distance from the camera is passed to the particle pass along with the elapsed
            // window time and the window length of 9.
            double distance = Math.sqrt(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(entity.m_20182_()));
            OrbChargeItemPass.submitParticles(entity.m_20148_(), poseStack, age - 29.0F, 9, 1.0F, distance);
        } finally {
            poseStack.m_85849_();
        }
        // The silhouette is drawn at full-bright light, and its last float climbs from 0.18 to
        // 0.73 across the window.
        model.renderLance(poseStack, buffers.m_6299_(RenderType.m_234338_(WHITE)), 0xF000F0, OverlayTexture.f_118083_, 0.65F, 0.16F, 1.0F, 0.18F + 0.55F * reformProgress, true);
        // The skinned pass begins only past 65% progress, with its last float rescaled over the
        // remaining 35%, so progress 0.825 gives 0.5.
        if (reformProgress > 0.65F) model.renderLance(poseStack, buffers.m_6299_(RenderType.m_110473_(StatueSkinTextures.cavalryV2(entity.skin()).body())), 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, (reformProgress - 0.65F) / 0.35F, true);
    }
}

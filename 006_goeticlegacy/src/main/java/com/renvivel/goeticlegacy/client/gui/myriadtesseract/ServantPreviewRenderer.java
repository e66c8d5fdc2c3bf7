/*
 * Draws a servant preview's mob inside a GUI box. It returns early when there is no preview or
 * mob, and zeroes the mob's listed fields and setter values before drawing. It then scales the mob
 * to fit the box, turns it by yaw, and renders it with full light through the entity render
 * dispatcher. Afterwards it restores the dispatcher flag, the lighting and the pose.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Mob;

public final class ServantPreviewRenderer {

    private ServantPreviewRenderer() {
    }

    public static void render(GuiGraphics graphics, ServantPreview preview, float x, float y, float boxWidth,
            float boxHeight, float yaw, float alphaScale) {
        if (preview == null || preview.entity() == null) {
            return;
        }
        Mob entity = preview.entity();
        entity.f_20883_ = 0.0F;
        entity.f_20884_ = 0.0F;
        entity.f_20885_ = 0.0F;
        entity.f_20886_ = 0.0F;
        entity.m_146922_(0.0F);
        entity.f_19859_ = 0.0F;
        entity.m_146926_(0.0F);
        entity.f_19860_ = 0.0F;

        // Takes the smaller of the width and height ratios so the whole mob fits. The 0.45 and
        // 0.65 floors stop very small mobs from blowing up and avoid dividing by zero. For
        // example, a 40×60 box and a 0.6×1.8 mob give min(66.7, 33.3) = 33.3.
        float fit = Math.min(boxWidth / Math.max(0.45F, entity.m_20205_()),
                boxHeight / Math.max(0.65F, entity.m_20206_()));
        float scale = fit * alphaScale;
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_85837_(x, y, 120.0D);
        // The negative Y and Z factors flip the model so it stands upright in GUI space.
        pose.m_85841_(scale, -scale, -scale);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        Lighting.m_166384_();
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        // This flag is set to false only around the single draw and is set back to true right
        // after it.
        dispatcher.m_114468_(false);
        MultiBufferSource.BufferSource buffers = graphics.m_280091_();
        // Full-bright packed light
        dispatcher.m_114384_(entity, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, pose, buffers, 0xF000F0);
        graphics.m_280262_();
        dispatcher.m_114468_(true);
        Lighting.m_84931_();
        pose.m_85849_();
    }
}

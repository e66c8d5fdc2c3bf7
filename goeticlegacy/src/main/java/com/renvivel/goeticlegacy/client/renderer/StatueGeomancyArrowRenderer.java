/*
 * Renders the statue's geomancy arrow with the standard arrow renderer and a fixed texture. It
 * replaces the world light with 15728880, the full-bright packed light value, so the arrow looks
 * lit whatever its surroundings.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.entity.statue.StatueGeomancyArrow;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class StatueGeomancyArrowRenderer extends ArrowRenderer<StatueGeomancyArrow> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/entity/statue/geomancy_arrow.png");

    public StatueGeomancyArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(StatueGeomancyArrow arrow, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // The incoming light argument is discarded.
        super.m_7392_(arrow, yaw, partial, pose, buffers, 15728880);
    }

    @Override
    public ResourceLocation m_5478_(StatueGeomancyArrow arrow) {
        return TEXTURE;
    }
}

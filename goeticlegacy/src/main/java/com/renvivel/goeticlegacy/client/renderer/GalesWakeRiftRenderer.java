/*
 * Gives the gale's wake rift entity no visible rendering: the draw method is empty, and the
 * texture method returns a wind preview texture location.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeRiftEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class GalesWakeRiftRenderer extends EntityRenderer<GalesWakeRiftEntity> {
    public GalesWakeRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Empty, with no super call, so nothing at all is drawn for the rift.
     */
    @Override public void m_7392_(GalesWakeRiftEntity entity, float yaw, float partialTick,
                                   PoseStack pose, MultiBufferSource buffers, int light) {}
    @Override public ResourceLocation m_5478_(GalesWakeRiftEntity entity) {
        // Builds a new ResourceLocation on each call rather than reusing a constant.
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                "textures/effect/gales_wake_wind_preview.png");
    }
}

/*
 * Draws a statue entity as a plain vanilla humanoid model with a 0.5 shadow. Every statue gets the
 * vanilla stone block texture, whatever its role or skin.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class StatueSummonPreviewRenderer
        extends HumanoidMobRenderer<StatueEntity, HumanoidModel<StatueEntity>> {
    private static final ResourceLocation STONE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/stone.png");

    public StatueSummonPreviewRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171223_)), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(StatueEntity statue) {
        return STONE;
    }
}

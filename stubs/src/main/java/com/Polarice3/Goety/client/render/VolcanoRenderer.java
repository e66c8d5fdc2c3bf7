// Stand-in for the Goety mod's com.Polarice3.Goety.client.render.VolcanoRenderer (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.render;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Renderer of the volcano entity; drawing does nothing in the stand-in. */
public class VolcanoRenderer extends EntityRenderer<Entity> {
    private static final ResourceLocation TEXTURE = Goety.location("textures/entity/volcano.png");

    public VolcanoRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(Entity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        if (entity instanceof AbstractMonolith typed) {
            this.render(typed, yaw, partialTick, pose, buffers, packedLight);
        }
    }

    public void render(AbstractMonolith entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        return TEXTURE;
    }
}

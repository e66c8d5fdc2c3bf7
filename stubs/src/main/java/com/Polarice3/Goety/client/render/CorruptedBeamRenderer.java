// Stand-in for the Goety mod's com.Polarice3.Goety.client.render.CorruptedBeamRenderer (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.render;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renderer of the CorruptedBeam entity; drawing does nothing in the stand-in. */
public class CorruptedBeamRenderer<T extends CorruptedBeam> extends EntityRenderer<T> {
    private static final ResourceLocation TEXTURE = Goety.location("textures/entity/corrupted_beam.png");

    public CorruptedBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        this.render(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return TEXTURE;
    }
}

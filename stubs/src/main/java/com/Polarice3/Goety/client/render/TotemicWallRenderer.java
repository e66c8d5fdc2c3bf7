// Stand-in for the Goety mod's com.Polarice3.Goety.client.render.TotemicWallRenderer (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.render;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renderer of totemic walls; drawing does nothing in the stand-in. */
public class TotemicWallRenderer<T extends AbstractMonolith> extends EntityRenderer<T> {
    private static final ResourceLocation TEXTURE = Goety.location("textures/entity/totemic_wall.png");

    public TotemicWallRenderer(EntityRendererProvider.Context context) {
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
        return this.getTextureLocation(entity);
    }

    public ResourceLocation getTextureLocation(T entity) {
        return TEXTURE;
    }

    public RenderType getActivatedTextureLocation(T entity) {
        // Fixed null here; Goety's renderer returns a render type.
        return null;
    }

    public Map<AbstractMonolith.Crackiness, ResourceLocation> cracknessLocation() {
        // Empty here, so any crackiness lookup gives null; Goety's maps crack levels to textures.
        return Map.of();
    }
}

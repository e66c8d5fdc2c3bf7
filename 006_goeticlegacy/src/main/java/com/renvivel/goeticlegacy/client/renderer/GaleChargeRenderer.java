/*
 * Draws the gale charge entity as the GALE_CHARGE item model in the ground display context, turned
 * to face the camera every frame.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.entity.wind.GaleChargeEntity;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class GaleChargeRenderer extends EntityRenderer<GaleChargeEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/gale_charge.png");
    private final ItemRenderer itemRenderer;

    public GaleChargeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
    }

    @Override
    public void m_7392_(GaleChargeEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // Rotating by the dispatcher's camera orientation billboards the flat item so it faces the
        // viewer.
        poseStack.m_252781_(this.f_114476_.m_253208_());

        // A fixed packed light value replaces packedLight, so the item's brightness ignores the
        // light around it; the entity id is passed as the model seed.
        this.itemRenderer.m_269128_(
                new ItemStack(ModItems.GALE_CHARGE.get()),
                ItemDisplayContext.GROUND,
                15728880,
                OverlayTexture.f_118083_,
                poseStack,
                buffer,
                entity.m_9236_(),
                entity.m_19879_());

        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(GaleChargeEntity entity) {
        // The draw method renders through the item model and does not read this texture itself.
        return TEXTURE;
    }
}

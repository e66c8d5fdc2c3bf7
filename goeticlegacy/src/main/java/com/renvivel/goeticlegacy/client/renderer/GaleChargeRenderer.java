/*
 * Draws the gale charge projectile as its own item, ModItems.GALE_CHARGE, in the GROUND display
 * context. The item is turned by the rotation from the inherited f_114476_ field's m_253208_ and
 * drawn at a fixed maximum light, so the packedLight value passed in is never used. m_5478_
 * returns the same item texture path.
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

    /**
     * Only returned from m_5478_; the drawn image comes from the item stack, not from this field.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/gale_charge.png");
    private final ItemRenderer itemRenderer;

    public GaleChargeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
    }

    @Override
    public void m_7392_(GaleChargeEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The rotation below is applied between this call and the one at the end, so it does not
        // carry over to the caller's pose.
        poseStack.m_85836_();

        poseStack.m_252781_(this.f_114476_.m_253208_());

        this.itemRenderer.m_269128_(
                new ItemStack(ModItems.GALE_CHARGE.get()),
                ItemDisplayContext.GROUND,
                15728880,
                OverlayTexture.f_118083_,
                poseStack,
                buffer,
                entity.m_9236_(),
                entity.m_19879_()
        );

        // Unlike the sphere and core renderers, there is no super call after drawing.
        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(GaleChargeEntity pEntity) {
        return TEXTURE;
    }
}

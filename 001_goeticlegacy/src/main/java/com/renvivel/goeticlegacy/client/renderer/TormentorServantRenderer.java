/*
 * Draws the tormentor servant semi-transparent. The model, held items and armor are rendered with
 * blending on and a global shader alpha of 0.6, then flushed before that state is reset. The armor
 * layer hides the legs and feet slots for its own pass only. The texture swaps while charging,
 * block light is forced to maximum and the body is scaled to 0.9375.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.TormentorServantModel;
import com.renvivel.goeticlegacy.common.entity.TormentorServant;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class TormentorServantRenderer extends MobRenderer<TormentorServant, TormentorServantModel<TormentorServant>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("goety", "textures/entity/illagers/tormentor.png");
    private static final ResourceLocation TEXTURE_CHARGE = ResourceLocation.fromNamespaceAndPath("goety", "textures/entity/illagers/tormentor_charge.png");
    /**
     * Used as the alpha of the global shader colour during the whole render call.
     */
    private static final float ALPHA = 0.6F;

    public TormentorServantRenderer(EntityRendererProvider.Context context) {
        super(context, new TormentorServantModel<>(context.m_174023_(ModModelLayers.TORMENTOR_SERVANT)), 0.5F);

        // Add held items layer (renders weapon in hand)
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));

        // Add humanoid armor layer
        HumanoidArmorModel<TormentorServant> innerModel = new HumanoidArmorModel<>(context.m_174023_(ModModelLayers.TORMENTOR_SERVANT_ARMOR_INNER));
        HumanoidArmorModel<TormentorServant> outerModel = new HumanoidArmorModel<>(context.m_174023_(ModModelLayers.TORMENTOR_SERVANT_ARMOR_OUTER));
        this.m_115326_(new HumanoidArmorLayer<>(this, innerModel, outerModel, context.m_266367_()) {
            @Override
            public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                TormentorServant entity, float limbSwing, float limbSwingAmount,
                                float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                // Temporarily clear legs and feet so this layer skips them
                ItemStack savedLegs = entity.m_6844_(EquipmentSlot.LEGS);
                // The real stacks are put back after the super call, so layers drawn after this
                // one still see the entity's full equipment.
                ItemStack savedFeet = entity.m_6844_(EquipmentSlot.FEET);
                entity.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
                entity.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);

                super.m_6494_(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount,
                              partialTick, ageInTicks, netHeadYaw, headPitch);

                // Restore them after rendering
                entity.m_8061_(EquipmentSlot.LEGS, savedLegs);
                entity.m_8061_(EquipmentSlot.FEET, savedFeet);
            }
        });
    }

    @Override
    protected int m_6086_(TormentorServant entity, BlockPos pos) {
        // 15 is the maximum block light level, so the servant is lit the same regardless of
        // position.
        return 15; // Full block light
    }

    @Override
    public ResourceLocation m_5478_(TormentorServant entity) {
        return entity.isCharging() ? TEXTURE_CHARGE : TEXTURE;
    }

    @Override
    protected RenderType m_7225_(TormentorServant entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // A visible body uses a translucent render type so its draw keeps blending enabled.
        RenderType type = super.m_7225_(entity, bodyVisible, translucent, glowing);
        // Built from the current texture, so the charge texture is also drawn translucent; an
        // invisible body keeps the type the superclass chose.
        return bodyVisible ? RenderType.m_110473_(this.m_5478_(entity)) : type;
    }

    @Override
    protected void m_7546_(TormentorServant entity, PoseStack poseStack, float partialTickTime) {
        // 0.9375 is 15/16 on every axis.
        poseStack.m_85841_(0.9375f, 0.9375f, 0.9375f);
    }

    @Override
    public void m_7392_(TormentorServant entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Enable transparency for this entity's rendering
        if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
            // Ends any pending batches first, so draws queued earlier are not tinted by the 0.6
            // alpha set next; other buffer kinds are not flushed.
            bufferSource.m_109911_();
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Shader colour is global render state, so it affects every draw issued until it is reset
        // below.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, ALPHA);

        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // The buffered vertices are drawn here, while the translucent shader color is still set.
        if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.m_109911_();
        }

        // Reset color and disable blend
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Restores opaque colour and disables blending, so later entities draw normally.
        RenderSystem.disableBlend();
    }
}

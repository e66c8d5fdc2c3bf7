/*
 * Draws the servant as a semi-transparent mob with its own model, held items, and an armor layer
 * that hides the leg and foot slots during its pass. The texture switches while the entity is
 * charging, block light is fixed at 15, and the model is scaled by 0.9375. For transparency, the
 * draw method flushes batched geometry, enables blending with a 0.6 shader alpha, runs the base
 * draw, and flushes again. Only then are the colour and blend reset, so the alpha covers this
 * entity's own vertices and nothing else.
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
     * The alpha covers the whole entity draw, held items and armor included, because layers render
     * inside the base draw.
     */
    private static final float ALPHA = 0.6F;

    public TormentorServantRenderer(EntityRendererProvider.Context context) {
        // The body model is baked from its own model layer, and 0.5 is the shadow radius.
        super(context, new TormentorServantModel<>(context.m_174023_(ModModelLayers.TORMENTOR_SERVANT)), 0.5F);
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));

        HumanoidArmorModel<TormentorServant> innerArmor = new HumanoidArmorModel<>(context.m_174023_(ModModelLayers.TORMENTOR_SERVANT_ARMOR_INNER));
        HumanoidArmorModel<TormentorServant> outerArmor = new HumanoidArmorModel<>(context.m_174023_(ModModelLayers.TORMENTOR_SERVANT_ARMOR_OUTER));
        // This anonymous subclass only narrows which slots are drawn; the inner and outer armor
        // models come from their own dedicated layers.
        this.m_115326_(new HumanoidArmorLayer<>(this, innerArmor, outerArmor, context.m_266367_()) {
            @Override
            public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, TormentorServant entity,
                               float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                               float netHeadYaw, float headPitch) {
                // Hide leg and foot armor while the armor layer renders
                ItemStack legsStack = entity.m_6844_(EquipmentSlot.LEGS);
                ItemStack feetStack = entity.m_6844_(EquipmentSlot.FEET);
                entity.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
                entity.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
                super.m_6494_(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
                // The slots are restored straight after the draw, so the entity's real equipment
                // is unchanged for game logic and for later layers.
                entity.m_8061_(EquipmentSlot.LEGS, legsStack);
                entity.m_8061_(EquipmentSlot.FEET, feetStack);
            }
        });
    }

    @Override
    protected int m_6086_(TormentorServant entity, BlockPos pos) {
        // Block light is always 15, the top of the 0 to 15 scale, so the body does not darken in
        // unlit places.
        return 15;
    }

    @Override
    public ResourceLocation m_5478_(TormentorServant entity) {
        // Because the render type below also calls this method, its translucent type follows the
        // same charging switch.
        return entity.isCharging() ? TEXTURE_CHARGE : TEXTURE;
    }

    @Override
    protected RenderType m_7225_(TormentorServant entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // A visible body uses a translucent render type so its draw keeps blending enabled.
        RenderType type = super.m_7225_(entity, bodyVisible, translucent, glowing);
        // When the body is hidden, the base class's choice is kept unchanged.
        return bodyVisible ? RenderType.m_110473_(this.m_5478_(entity)) : type;
    }

    @Override
    protected void m_7546_(TormentorServant entity, PoseStack poseStack, float partialTickTime) {
        // This applies a uniform 15/16 scale before the model is drawn.
        poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
    }

    @Override
    public void m_7392_(TormentorServant entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
            // The first flush draws any geometry other renderers have already batched at full
            // opacity, so only this entity gets the 0.6 alpha; a flush happens only when the
            // buffer is a BufferSource.
            bufferSource.m_109911_();
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, ALPHA);
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // The buffered vertices are drawn here, while the translucent shader color is still set.
        if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.m_109911_();
        }
        // Resetting the colour to opaque and disabling blend keeps the alpha out of later draws.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }
}

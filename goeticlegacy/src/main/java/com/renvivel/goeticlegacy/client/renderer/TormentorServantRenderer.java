/*
 * Draws the servant mob as a see-through humanoid at 15/16 scale, at full block light, with a
 * texture that swaps while it is charging and with held-item and armor layers on top. The main
 * render flushes geometry that is already batched, turns on blending with a 0.6 shader alpha and
 * draws through the base mob renderer. It then flushes again so its own geometry is drawn under
 * that state, and restores opaque color. The armor layer clears the leg and foot slots around its
 * draw and puts the saved stacks back afterwards.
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

public class TormentorServantRenderer extends
                                      MobRenderer<TormentorServant, TormentorServantModel<TormentorServant>> {
    /**
     * Normal look, from the goety namespace; charging swaps to the second texture.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("goety",
                                                                                          "textures/entity/illagers/tormentor.png");
    private static final ResourceLocation TEXTURE_CHARGE = ResourceLocation.fromNamespaceAndPath(
            "goety",
            "textures/entity/illagers/tormentor_charge.png");
    /**
     * Shader alpha applied to the whole servant draw, layers included.
     */
    private static final float ALPHA = 0.6F;

    public TormentorServantRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius passed to the mob renderer.
        super(context, new TormentorServantModel<>(context.m_174023_(ModModelLayers.TORMENTOR_SERVANT)), 0.5F);
        // Held items are drawn with the context's item-in-hand renderer.
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));

        HumanoidArmorModel<TormentorServant> innerArmor = new HumanoidArmorModel<>(context.m_174023_(
                ModModelLayers.TORMENTOR_SERVANT_ARMOR_INNER));
        HumanoidArmorModel<TormentorServant> outerArmor = new HumanoidArmorModel<>(context.m_174023_(
                ModModelLayers.TORMENTOR_SERVANT_ARMOR_OUTER));

        this.m_115326_(new HumanoidArmorLayer<TormentorServant, TormentorServantModel<TormentorServant>, HumanoidArmorModel<TormentorServant>>(
                this,
                innerArmor,
                outerArmor,
                context.m_266367_()) {
            @Override
            public void m_6494_(
                    PoseStack poseStack,
                    MultiBufferSource buffer,
                    int packedLight,
                    TormentorServant entity,
                    float limbSwing,
                    float limbSwingAmount,
                    float partialTick,
                    float ageInTicks,
                    float netHeadYaw,
                    float headPitch) {
                // Leg and foot armor is hidden while rendering, then put back
                ItemStack legsStack = entity.m_6844_(EquipmentSlot.LEGS);
                ItemStack feetStack = entity.m_6844_(EquipmentSlot.FEET);

                // The original stacks are read first, because clearing the slots first would lose
                // them.
                entity.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
                entity.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);

                super.m_6494_(
                        poseStack,
                        buffer,
                        packedLight,
                        entity,
                        limbSwing,
                        limbSwingAmount,
                        partialTick,
                        ageInTicks,
                        netHeadYaw,
                        headPitch);

                // Restores the saved stacks so the servant's equipment is unchanged outside this
                // draw.
                entity.m_8061_(EquipmentSlot.LEGS, legsStack);
                entity.m_8061_(EquipmentSlot.FEET, feetStack);
            }
        });
    }

    @Override
    protected int m_6086_(TormentorServant entity, BlockPos pos) {
        // Block light is always 15, whatever the position, so dark surroundings do not dim the
        // servant.
        return 15;
    }

    @Override
    public ResourceLocation m_5478_(TormentorServant entity) {
        return entity.isCharging() ? TEXTURE_CHARGE : TEXTURE;
    }

    @Override
    protected RenderType m_7225_(TormentorServant entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // A visible body uses a translucent render type so its draw keeps blending enabled.
        RenderType type = super.m_7225_(entity, bodyVisible, translucent, glowing);
        // This uses the same texture lookup, so the charge texture also applies to the translucent
        // type.
        return bodyVisible ? RenderType.m_110473_(this.m_5478_(entity)) : type;
    }

    @Override
    protected void m_7546_(TormentorServant entity, PoseStack poseStack, float partialTickTime) {
        // 15/16 is 0.9375, which shrinks the model evenly on all three axes.
        float scale = 15F / 16F;
        poseStack.m_85841_(scale, scale, scale);
    }

    @Override
    public void m_7392_(
            TormentorServant entity,
            float entityYaw,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        // When the buffer is a BufferSource, this draws out geometry that is already batched, so
        // it is not tinted by the alpha set below.
        if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.m_109911_();
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, ALPHA);
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // Draws the servant's batched geometry now, while blend and alpha are still set; left
        // batched, it could be drawn after the color is reset.
        if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.m_109911_();
        }
        // Restores opaque color and turns blending off for later draws.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
    }
}

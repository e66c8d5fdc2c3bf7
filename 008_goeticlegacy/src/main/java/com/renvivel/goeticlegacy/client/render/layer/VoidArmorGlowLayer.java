/*
 * Draws a glow pass over the void armor pieces a living entity is wearing, skipping any slot that
 * VoidArmorVisuals reports as captured. The constructor builds one VoidArmorModel from the outer
 * void-armor model layer. Each render call first checks whether any slot qualifies, then poses
 * that model from the parent model and picks a render type. It draws each qualifying slot into the
 * same vertex buffer and resets the model's slot selection in a finally block.
 */
package com.renvivel.goeticlegacy.client.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.VoidArmorRenderTypes;
import com.renvivel.goeticlegacy.client.render.model.VoidArmorModel;
import com.renvivel.goeticlegacy.client.visual.voidarmor.VoidArmorVisuals;
import com.renvivel.goeticlegacy.client.visual.voidarmor.VoidShaderReplay;
import com.renvivel.goeticlegacy.common.item.armor.VoidArmorItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class VoidArmorGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    /**
     * Both loops below walk this array, so the early check and the drawing always agree on which
     * slots count.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private final VoidArmorModel armorModel;

    public VoidArmorGlowLayer(
            RenderLayerParent<T, M> parent,
            EntityModelSet modelSet
    ) {
        super(parent);
        armorModel = new VoidArmorModel(modelSet.m_171103_(ModModelLayers.VOID_ARMOR_OUTER));
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // This scan runs first so that pose setup and the buffer fetch happen only when at least
        // one slot will actually draw.
        boolean hasAny = false;
        for (EquipmentSlot slot : SLOTS) {
            if (entity.m_6844_(slot).m_41720_() instanceof VoidArmorItem
                    && !VoidArmorVisuals.capturedSlot(entity, slot)) {
                hasAny = true;
                break;
            }
        }
        if (!hasAny) return;
        // The try makes the slot reset in the finally block run even if posing or a draw throws,
        // so no stale slot selection carries into the next call.
        try {
        armorModel.prepareArmorPose(m_117386_(), entity);

        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy",
                "textures/armor/void_armor_layer.png"
        );
        boolean pack = VoidShaderReplay.pack();
        // The nested ternary groups as pack ? (shadow ? entity type on the layer texture :
        // PACK_EMISSIVE) : EMISSIVE, so EMISSIVE is used whenever pack is false.
        RenderType material = pack
                ? VoidShaderReplay.shadow()
                ? RenderType.m_110458_(texture)
                : VoidArmorRenderTypes.PACK_EMISSIVE
                : VoidArmorRenderTypes.EMISSIVE;
        VertexConsumer glow = buffer.m_6299_(material);
        for (EquipmentSlot slot : SLOTS) {
            if (!(entity.m_6844_(slot).m_41720_() instanceof VoidArmorItem)
                    || VoidArmorVisuals.capturedSlot(entity, slot)) continue;
            // Selecting the slot before each draw limits the model to that piece, and the four 1.0
            // colour arguments leave the texture colours unchanged.
            armorModel.setArmorSlot(slot, entity);
            armorModel.m_7695_(
                    poseStack,
                    glow,
                    15728880,
                    OverlayTexture.f_118083_,
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F
            );
        }
        } finally {
            // Clear the armor model's slot selection after drawing.
            armorModel.setArmorSlot(null, entity);
        }
    }
}

/*
 * Draws a second, emissive pass over the armor pieces that an entity is wearing, in the four armor
 * slots, leaving out slots that NihilArmorVisuals reports as captured. One NihilArmorModel, baked
 * in the constructor, is shared by every render call. Each call copies the parent model's pose
 * into it, picks a glow render type from the NihilShaderReplay state, and then, for each matching
 * slot, sets that slot on the model and draws it into one buffer. The slot is cleared in a finally
 * block, so the shared model never keeps a slot between calls.
 */
package com.renvivel.goeticlegacy.client.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.NihilArmorRenderTypes;
import com.renvivel.goeticlegacy.client.render.model.NihilArmorModel;
import com.renvivel.goeticlegacy.client.visual.nihilarmor.NihilArmorVisuals;
import com.renvivel.goeticlegacy.client.visual.nihilarmor.NihilShaderReplay;
import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;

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

/**
 * In-world glow layer for equipped Nihil armor pieces.
 */
public final class NihilArmorGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    /**
     * This array sets both which slots are checked and the order in which the pieces are drawn.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * This model is mutated per piece and per entity, so its slot state has to be reset after
     * every call.
     */
    private final NihilArmorModel armorModel;

    public NihilArmorGlowLayer(RenderLayerParent<T, M> parent, EntityModelSet modelSet) {
        super(parent);
        // Only the outer layer is baked; all four slots, including legs, draw through this one
        // root.
        this.armorModel = new NihilArmorModel(
                modelSet.m_171103_(ModModelLayers.NIHIL_ARMOR_OUTER));
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Skip unless at least one slot holds Nihil armor that is not already captured.
        boolean hasAny = false;
        // The early scan avoids requesting a render type or buffer when nothing would be drawn.
        // Its condition must stay identical to the one in the drawing loop, or a buffer could be
        // requested for no geometry.
        for (EquipmentSlot slot : SLOTS) {
            if (entity.m_6844_(slot).m_41720_() instanceof NihilArmorItem
                    && !NihilArmorVisuals.capturedSlot(entity, slot)) {
                hasAny = true;
                break;
            }
        }
        if (!hasAny) {
            return;
        }

        try {
            // The pose is copied before any slot is drawn, so every piece follows the parent's
            // animation. It sits inside the try so the finally reset also runs if this call
            // throws.
            armorModel.prepareArmorPose((HumanoidModel) this.m_117386_(), entity);

            // Choose the glow render type depending on the shader pack state.
            boolean pack = NihilShaderReplay.pack();
            // There are three outcomes: without a pack, EMISSIVE is used; with a pack during the
            // shadow pass, a vanilla render type built from the emissive texture is used; with a
            // pack otherwise, PACK_EMISSIVE is used.
            RenderType glowType = pack
                    ? (NihilShaderReplay.shadow()
                            ? RenderType.m_110458_(ResourceLocation.fromNamespaceAndPath(
                                    "goeticlegacy", "textures/armor/nihil_armor_v4_emissive.png"))
                            : NihilArmorRenderTypes.PACK_EMISSIVE)
                    : NihilArmorRenderTypes.EMISSIVE;
            // One buffer is fetched for the whole call and shared by every piece drawn below.
            VertexConsumer buffer = bufferSource.m_6299_(glowType);

            for (EquipmentSlot slot : SLOTS) {
                if (entity.m_6844_(slot).m_41720_() instanceof NihilArmorItem
                        && !NihilArmorVisuals.capturedSlot(entity, slot)) {
                    // The slot is set right before each draw so that the draw uses that piece's
                    // state.
                    armorModel.setArmorSlot(slot, entity);
                    // Rendered at full brightness with an untinted white color.
                    armorModel.m_7695_(poseStack, buffer, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                }
            }
        } finally {
            // Reset the model's slot state.
            armorModel.setArmorSlot(null, entity);
        }
    }

}

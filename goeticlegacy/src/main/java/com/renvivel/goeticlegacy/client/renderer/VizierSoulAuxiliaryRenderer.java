/*
 * Draws a VizierSoulAuxiliary in one of two forms: a tormentor, using the tormentor model, a plain
 * or charging texture and a glowing visage overlay, or, when it is a shadow, a player figure
 * wearing its owner's skin. The render call swaps the shared model for the frame and restores it
 * afterwards. The texture and render-type overrides must agree with it on isShadow() so the skin,
 * the model and the shadow render type match. Without a loaded owner, the skin falls back to a
 * default derived from the owner id, or from the entity's own UUID when there is no owner.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.TormentorServantModel;
import com.renvivel.goeticlegacy.common.entity.VizierSoulAuxiliary;

import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;

public final class VizierSoulAuxiliaryRenderer extends MobRenderer<VizierSoulAuxiliary, HumanoidModel<VizierSoulAuxiliary>> {
    private static final ResourceLocation NORMAL =
            new ResourceLocation("goety", "textures/entity/illagers/tormentor.png");
    private static final ResourceLocation CHARGING =
            new ResourceLocation("goety", "textures/entity/illagers/tormentor_charge.png");
    private static final RenderType VISAGE = RenderType.m_110488_(
            new ResourceLocation("goety", "textures/entity/illagers/tormentor_visage.png"));

    /**
     * Field initializers run after the super(...) call, so this reads back the
     * TormentorServantModel passed to super; non-shadow frames restore it as the active model.
     */
    private final TormentorServantModel<VizierSoulAuxiliary> tormentor =
            (TormentorServantModel<VizierSoulAuxiliary>) m_7200_();
    /**
     * Wide- and slim-armed player models for shadows; one is chosen each frame from the owner's or
     * the default skin's model name.
     */
    private final PlayerModel<VizierSoulAuxiliary> wide;
    private final PlayerModel<VizierSoulAuxiliary> slim;

    public VizierSoulAuxiliaryRenderer(EntityRendererProvider.Context context) {
        super(context, new TormentorServantModel<>(context.m_174023_(ModModelLayers.TORMENTOR_SERVANT)), 0.5F);
        this.wide = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        m_115326_(new EyesLayer<>(this) {
            @Override
            public RenderType m_5708_() {
                return VISAGE;
            }

            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight, VizierSoulAuxiliary entity,
                    float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                    float netHeadYaw, float headPitch) {
                // The visage only glows on the plain tormentor form, not on shadows or while charging.
                if (!entity.isShadow() && !entity.isCharging()) {
                    super.m_6494_(pose, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                            netHeadYaw, headPitch);
                }
            }
        });
        // Non-shadows keep the normal held-item behaviour; shadows draw weaponVisual() instead, in
        // the arm the entity reports, with the matching third-person display context.
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight, VizierSoulAuxiliary entity,
                    float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                    float netHeadYaw, float headPitch) {
                if (!entity.isShadow()) {
                    super.m_6494_(pose, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                            netHeadYaw, headPitch);
                    // Returning here keeps the shadow branch from also drawing weaponVisual() over
                    // the normal held item.
                    return;
                }
                HumanoidArm arm = entity.m_5737_();
                ItemDisplayContext display = arm == HumanoidArm.RIGHT
                        ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                        : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
                m_117184_(entity, entity.weaponVisual(), display, arm, pose, buffer, packedLight);
            }
        });
    }

    /**
     * Resolves the owner only when an id is set and the level returns an AbstractClientPlayer for
     * it; null tells callers to use a default skin.
     */
    private static AbstractClientPlayer owner(VizierSoulAuxiliary auxiliary) {
        return auxiliary.getOwnerId() != null
                && auxiliary.m_9236_().m_46003_(auxiliary.getOwnerId()) instanceof AbstractClientPlayer player
                ? player : null;
    }

    /**
     * Seeds the default skin, so an ownerless shadow gets the same default skin on every frame
     * because its UUID does not change.
     */
    private static UUID skinId(VizierSoulAuxiliary auxiliary) {
        return auxiliary.getOwnerId() == null ? auxiliary.m_20148_() : auxiliary.getOwnerId();
    }

    @Override
    public ResourceLocation m_5478_(VizierSoulAuxiliary auxiliary) {
        if (!auxiliary.isShadow()) {
            return auxiliary.isCharging() ? CHARGING : NORMAL;
        }
        AbstractClientPlayer player = owner(auxiliary);
        // A shadow uses the owner's skin texture when the owner is loaded, otherwise the default
        // skin chosen from skinId.
        return player == null ? DefaultPlayerSkin.m_118627_(skinId(auxiliary)) : player.m_108560_();
    }

    @Override
    protected RenderType m_7225_(VizierSoulAuxiliary auxiliary, boolean bodyVisible,
            boolean translucent, boolean glowing) {
        // A visible or translucent shadow uses the shadow render type on the same texture m_5478_
        // returns; every other case, including a shadow that is neither, falls through to the base
        // choice.
        if (auxiliary.isShadow() && (bodyVisible || translucent)) {
            return VizierShadowRenderType.skin(m_5478_(auxiliary));
        }
        return super.m_7225_(auxiliary, bodyVisible, translucent, glowing);
    }

    @Override
    public void m_7392_(VizierSoulAuxiliary auxiliary, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        // The model field is shared by every entity this renderer draws, so it is saved here and
        // restored in finally even if drawing throws.
        HumanoidModel<VizierSoulAuxiliary> previous = m_7200_();
        try {
            if (auxiliary.isShadow()) {
                AbstractClientPlayer player = owner(auxiliary);
                String model = player == null ? DefaultPlayerSkin.m_118629_(skinId(auxiliary))
                        : player.m_108564_();
                // Only the exact model name "slim" selects the slim model; any other value, null
                // included, gives the wide one.
                f_115290_ = "slim".equals(model) ? slim : wide;
                // Both arm poses are set to EMPTY and the flag cleared on the shared player model,
                // so values left on it by an earlier frame do not carry into this one.
                m_7200_().f_102815_ = HumanoidModel.ArmPose.EMPTY;
                m_7200_().f_102816_ = HumanoidModel.ArmPose.EMPTY;
                m_7200_().f_102817_ = false;
            } else {
                f_115290_ = tormentor;
            }
            super.m_7392_(auxiliary, yaw, partialTick, pose, buffer, packedLight);
        } finally {
            f_115290_ = previous;
        }
    }
}

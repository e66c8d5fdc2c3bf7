/*
 * Draws the sage laurel on the wearer's head or the sage robe on the body as a Curios renderer,
 * attached to the parent humanoid model's part. The constructor's head flag picks the model,
 * texture and anchor part. Material visuals get the first chance to draw each piece; the plain
 * texture is drawn only when they decline. Laurels on players also get a seal above the head,
 * unless the wearer is the camera entity in first person.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.model.SageLaurelModel;
import com.renvivel.goeticlegacy.client.render.model.SageRobeModel;
import com.renvivel.goeticlegacy.client.visual.sage.SageMaterialVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class SageAccessoryRenderer implements ICurioRenderer {
    /**
     * Selects laurel or robe; the casts of the model field in render() rely on it matching the
     * model built in the constructor.
     */
    private final boolean head;
    private final EntityModel<LivingEntity> model;
    private final ResourceLocation texture;

    public SageAccessoryRenderer(boolean head) {
        this.head = head;
        var models = Minecraft.m_91087_().m_167973_();
        this.model = head
            ? new SageLaurelModel(models.m_171103_(ModModelLayers.SAGE_LAUREL))
            : new SageRobeModel(models.m_171103_(ModModelLayers.SAGE_ROBE));
        this.texture = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "textures/item/3d/" + (head ? "sage_laurel" : "sage_robe") + ".png"
        );
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
        ItemStack stack,
        SlotContext slotContext,
        PoseStack poseStack,
        RenderLayerParent<T, M> renderLayerParent,
        MultiBufferSource buffer,
        int light,
        float limbSwing,
        float limbSwingAmount,
        float partialTicks,
        float ageInTicks,
        float netHeadYaw,
        float headPitch
    ) {
        // Invisible wearers show neither piece.
        if (slotContext.entity().m_20145_()) return;
        // A parent model that is not humanoid provides no head or body part to anchor to, so
        // nothing is drawn.
        if (!(renderLayerParent.m_7200_() instanceof HumanoidModel<?> humanoid)) return;
        poseStack.m_85836_();
        try {
            // The robe is prepared from the body part before the anchor transform, and
            // finishFrame() in the finally block closes each prepare.
            if (!this.head) ((SageRobeModel) this.model).prepare(slotContext.entity(), partialTicks, humanoid.f_102810_);
            var anchor = this.head ? humanoid.f_102808_ : humanoid.f_102810_;
            anchor.m_104299_(poseStack);
            // Game time in seconds, e.g. game time 24000 plus a partial tick of 0.5 gives
            // 1200.025.
            float ticks = (slotContext.entity().m_9236_().m_46467_() + partialTicks) / 20.0F;
            boolean materialized = this.head
                ? SageMaterialVisuals.submitLaurel((SageLaurelModel) this.model, poseStack, ticks)
                : SageMaterialVisuals.submitRobe((SageRobeModel) this.model, poseStack, ticks);
            // Falls back to the plain texture when the material visuals did not draw the piece.
            if (!materialized) {
                this.model.m_7695_(
                    poseStack,
                    buffer.m_6299_(RenderType.m_110458_(this.texture)),
                    light,
                    OverlayTexture.f_118083_,
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F
                );
            }
            var minecraft = Minecraft.m_91087_();
            // The seal is skipped for non-players and hidden from the wearer's own first-person
            // view.
            if (this.head
                && slotContext.entity() instanceof Player
                && (slotContext.entity() != minecraft.m_91288_()
                    || !minecraft.f_91066_.m_92176_().m_90612_())) {
                // Move above the head and flip the axes before drawing the seal.
                poseStack.m_252880_(0.0F, -0.25F, 0.0F);
                poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
                SageMaterialVisuals.submitHeadSeal(poseStack, ticks, 0.19F, -1.0F);
            }
        } finally {
            // Runs even when drawing throws, before the pose is popped.
            if (!this.head) ((SageRobeModel) this.model).finishFrame();
            poseStack.m_85849_();
        }
    }
}

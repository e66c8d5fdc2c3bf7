/*
 * Draws a thrown golden dice entity as the item stack it displays. The stack is turned by the
 * entity's per-frame rotation and scaled by its world scale, and coins get an extra offset. After
 * the item is drawn, the base renderer's own pass runs only for cocked entities or for non-coin
 * dice of kind D20_VARIANT_1.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.dice.DiceKind;
import com.renvivel.goeticlegacy.common.dice.ThrownGoldenDice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class GoldenDiceRenderer extends EntityRenderer<ThrownGoldenDice> {
    public GoldenDiceRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.14F;
    }

    @Override
    public ResourceLocation m_5478_(ThrownGoldenDice entity) {
        // Returns one shared atlas constant rather than a per-entity texture, because the item
        // model below brings its own textures.
        return TextureAtlas.f_118259_;
    }

    @Override
    public void m_7392_(ThrownGoldenDice entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        var minecraft = Minecraft.m_91087_();
        ItemStack item = entity.displayStack();
        // The model is looked up each frame from the current display stack and level, with the
        // entity id passed as the last argument, so item overrides can choose a variant for this
        // particular entity.
        BakedModel model = minecraft.m_91291_().m_174264_(item, entity.m_9236_(), null, entity.m_19879_());
        pose.m_85836_();
        // The m_85849_ in finally undoes the m_85836_ above even if item rendering throws, which
        // keeps the shared pose stack balanced for later renderers.
        try {
            pose.m_252781_(entity.renderRotation(partialTick));
            float scale = entity.worldScale();
            pose.m_85841_(scale, scale, scale);
            if (entity.isCoin()) {
                // Coins get a fixed offset of 0.1875, 0.4375, 0.1875 that is applied after
                // scaling, so it is in scaled units; at scale 2 it moves 0.375, 0.875, 0.375.
                pose.m_252880_(0.1875F, 0.4375F, 0.1875F);
            }
            minecraft.m_91291_().m_115143_(item, ItemDisplayContext.NONE, false, pose, buffers, light, OverlayTexture.f_118083_, model);
        } finally {
            pose.m_85849_();
        }
        // Runs after the pose is restored, so the base pass sees the untransformed pose. Because
        // && binds tighter than ||, this reads as cocked, or (not a coin and kind D20_VARIANT_1).
        if (entity.cocked() || !entity.isCoin() && entity.kind() == DiceKind.D20_VARIANT_1) super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }
}

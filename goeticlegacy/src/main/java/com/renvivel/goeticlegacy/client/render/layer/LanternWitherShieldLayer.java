/*
 * Draws a second player model over the player with its own texture, only when
 * LanternSoulWitherState.visible is true for that player. Its model is baked from the definition
 * held under LAYER, and createBodyLayer supplies a player mesh enlarged by 0.5 for it. Each draw
 * hands the parent model this model, runs this model's own angle method with the same arguments,
 * then draws it grey-tinted into a buffer keyed by the texture and a tick-based value.
 */
package com.renvivel.goeticlegacy.client.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulWitherState;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class LanternWitherShieldLayer<T extends Player> extends RenderLayer<T, PlayerModel<T>> {
    public static final ModelLayerLocation LAYER =
        new ModelLayerLocation(new ResourceLocation("goeticlegacy", "lantern_wither_shield"), "main");
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("goeticlegacy", "textures/entity/lantern/wither_shield.png");

    private final PlayerModel<T> model;

    public LanternWitherShieldLayer(RenderLayerParent<T, PlayerModel<T>> parent, EntityModelSet models) {
        super(parent);
        this.model = new PlayerModel<>(models.m_171103_(LAYER), false);
    }

    public static LayerDefinition createBodyLayer() {
        // The 0.5 deformation pushes every box face outward by 0.5, so each box is 1 unit larger
        // per axis than the plain player mesh and sits just outside it.
        return LayerDefinition.m_171565_(PlayerModel.m_170825_(new CubeDeformation(0.5F), false), 64, 64);
    }

    @Override
    public void m_6494_(
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        T player,
        float limbSwing,
        float limbAmount,
        float partialTick,
        float age,
        float yaw,
        float pitch
    ) {
        // No visible state means nothing is drawn and no model setup runs.
        if (!LanternSoulWitherState.visible(player)) {
            return;
        }

        // Age in ticks plus the partial tick, for example 200 + 0.5 = 200.5; scaled by 0.01 it
        // becomes 2.005, rising by 1 every 100 ticks.
        float clock = player.f_19797_ + partialTick;
        this.model.m_6839_(player, limbSwing, limbAmount, partialTick);
        // The parent model is given this model before this model runs its own angle method.
        this.m_117386_().m_102872_(this.model);
        this.model.m_6973_(player, limbSwing, limbAmount, age, yaw, pitch);
        // Red, green and blue are all halved to 0.5 with alpha 1, and the clock value is passed
        // twice with the texture.
        this.model.m_7695_(
            pose,
            buffers.m_6299_(RenderType.m_110436_(TEXTURE, clock * 0.01F, clock * 0.01F)),
            light,
            OverlayTexture.f_118083_,
            0.5F,
            0.5F,
            0.5F,
            1.0F
        );
    }
}

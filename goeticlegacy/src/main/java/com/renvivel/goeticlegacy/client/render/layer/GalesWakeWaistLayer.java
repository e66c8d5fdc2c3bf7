package com.renvivel.goeticlegacy.client.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Carries Gale's Wake at the player's left hip while it sits in the hotbar but in neither hand;
 * once it is held, the hand layers draw it instead. The blade follows the body part, so it turns
 * and leans with the torso.
 */
public class GalesWakeWaistLayer<T extends Player, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    public GalesWakeWaistLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                        float headPitch) {
        if (entity.m_20145_() || entity.m_21205_().m_41720_() instanceof GalesWakeItem
                || entity.m_21206_().m_41720_() instanceof GalesWakeItem) {
            return;
        }
        ItemStack sword = carried(entity);
        if (sword.m_41619_()) {
            return;
        }
        pose.m_85836_();
        try {
            m_117386_().f_102810_.m_104299_(pose);
            // Left hip, just outside the 4-pixel half width of the body, at belt height (11 of
            // its 12 pixels down).
            pose.m_252880_(5.0F / 16.0F, 11.0F / 16.0F, 0.0F);
            // Hilt up, blade hanging down and slanting back.
            pose.m_252781_(Axis.f_252403_.m_252977_(180.0F));
            pose.m_252781_(Axis.f_252529_.m_252977_(-20.0F));
            pose.m_85841_(0.85F, 0.85F, 0.85F);
            // The raw model spans the unit block; centre it on the hip point.
            pose.m_252880_(-0.5F, -0.5F, -0.5F);
            Minecraft.m_91087_().m_91291_().m_269491_(entity, sword, ItemDisplayContext.NONE, false, pose, buffers,
                    entity.m_9236_(), packedLight, OverlayTexture.f_118083_, entity.m_19879_());
        } finally {
            pose.m_85849_();
        }
    }

    /** The first Gale's Wake in the hotbar, or the empty stack. */
    private static ItemStack carried(Player player) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < Inventory.m_36059_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41720_() instanceof GalesWakeItem) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}

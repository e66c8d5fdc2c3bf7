// Stand-in for net.minecraft.client.renderer.ItemInHandRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;

/** Draws the items in the player's hands in first person (fully raised: no equip animation is kept). */
public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(Minecraft minecraft, ItemRenderer itemRenderer) {
        this.minecraft = minecraft;
        this.itemRenderer = itemRenderer;
    }

    /**
     * renderHandsWithItems: the main hand, then the off hand, each after Forge's RenderHandEvent with its stack
     * (cancelled: that hand is not drawn) as its item in that first-person hand; then the buffers are drawn.
     */
    public void m_109314_(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers, LocalPlayer player,
                          int packedLight) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            float swing = hand == player.f_20912_ ? player.m_21324_(partialTick) : 0.0F;
            if (!MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, poseStack, buffers, packedLight, partialTick,
                    player.m_5686_(partialTick), swing, 0.0F, stack))) {
                boolean left = (hand == InteractionHand.MAIN_HAND) == (player.m_5737_() == HumanoidArm.LEFT);
                itemRenderer.m_269491_(player, stack, left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                        : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, left, poseStack, buffers, player.m_9236_(), packedLight,
                        OverlayTexture.f_118083_, player.m_19879_() + hand.ordinal());
            }
        }
        buffers.m_109911_();
    }
}

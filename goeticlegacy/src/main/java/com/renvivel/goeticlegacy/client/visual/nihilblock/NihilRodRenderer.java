/*
 * Draws the Nihil rod block entity with the shared Nihil model renderer under the fixed name
 * nihil_rod, turning the model to match the end-rod facing property of the block state. The
 * renderer is registered on the mod event bus, and its instances hold no state.
 */
package com.renvivel.goeticlegacy.client.visual.nihilblock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleModelRenderer;
import com.renvivel.goeticlegacy.common.block.entity.NihilRodBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NihilRodRenderer implements BlockEntityRenderer<NihilRodBlockEntity> {
    @SubscribeEvent
    public static void registerRodRenderer(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(ModBlockEntities.NIHIL_ROD.get(),
                context -> new NihilRodRenderer());
    }

    @Override
    public void m_6922_(NihilRodBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // This push is paired with the pop in finally, so the caller's pose stack stays balanced
        // even if rendering throws.
        pose.m_85836_();
        try {
            // Translating to the centre, rotating, and translating back makes the turn pivot on
            // the block's centre instead of its corner.
            pose.m_85837_(0.5, 0.5, 0.5);
            // rotate the upward-facing model around the block center to match the rod's facing
            switch (be.m_58900_().m_61143_(EndRodBlock.f_52588_)) {
                // UP falls to default and needs no turn. DOWN is a half turn about f_252529_,
                // NORTH and SOUTH are opposite quarter turns about it, and WEST and EAST are
                // opposite quarter turns about f_252403_.
                case DOWN -> pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
                case NORTH -> pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
                case SOUTH -> pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
                case WEST -> pose.m_252781_(Axis.f_252403_.m_252977_(90.0F));
                case EAST -> pose.m_252781_(Axis.f_252403_.m_252977_(-90.0F));
                default -> {
                }
            }
            pose.m_85837_(-0.5, -0.5, -0.5);
            NihilAppleModelRenderer.renderNihilBlock("nihil_rod", pose, buffers, light, overlay);
        } finally {
            pose.m_85849_();
        }
    }
}

/*
 * Registers a renderer for the bottle block entity on the client mod bus. For each bottle it draws
 * the shared bottle model through NihilAppleModelRenderer, turned to match the FACING property of
 * the block state. The pose changes are wrapped so they are undone after every draw.
 */
package com.renvivel.goeticlegacy.client.visual.nihilbottle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleModelRenderer;
import com.renvivel.goeticlegacy.common.block.NihilBottleBlock;
import com.renvivel.goeticlegacy.common.block.entity.NihilBottleBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the void bottle block entity, turned to face its block's facing. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NihilBottleBlockRenderer implements BlockEntityRenderer<NihilBottleBlockEntity> {
   @SubscribeEvent
   public static void registerBottleRenderer(EntityRenderersEvent.RegisterRenderers event) {
      // The context argument is not used, so each registration creates a plain renderer with no
      // state of its own.
      event.registerBlockEntityRenderer(ModBlockEntities.NIHIL_BOTTLE.get(),
            context -> new NihilBottleBlockRenderer());
   }

   @Override
   public void m_6922_(NihilBottleBlockEntity bottle, float partialTick, PoseStack pose,
         MultiBufferSource buffers, int light, int overlay) {
      pose.m_85836_();
      // The try/finally pairs m_85836_ with m_85849_, so the pose stack stays balanced even if
      // model rendering throws.
      try {
         // Offsetting by half a block on x and z before the rotation, then back after it, makes
         // the turn pivot on the block's centre column instead of its corner. Without the outer
         // offsets the model would swing out of its cell.
         pose.m_85837_(0.5, 0, 0.5);
         pose.m_252781_(Axis.f_252436_.m_252977_(-bottle.m_58900_().m_61143_(NihilBottleBlock.FACING).m_122435_()));
         pose.m_85837_(-0.5, 0, -0.5);
         NihilAppleModelRenderer.renderBottleBlock(pose, buffers, light, overlay);
      } finally {
         pose.m_85849_();
      }
   }
}

/*
 * Draws each Nihil block entity by looking up its block's registry path and passing that path to
 * the shared Nihil model renderer, which picks the model. The renderer is registered on the mod
 * event bus, and its instances hold no state.
 */
package com.renvivel.goeticlegacy.client.visual.nihilblock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleModelRenderer;
import com.renvivel.goeticlegacy.common.block.entity.NihilBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NihilBlockRenderer implements BlockEntityRenderer<NihilBlockEntity> {
    @SubscribeEvent
    public static void registerNihilRenderer(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(ModBlockEntities.NIHIL_BLOCK.get(), context -> new NihilBlockRenderer());
    }

    @Override
    public void m_6922_(NihilBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // the block's registry path selects the model to draw
        var id = ForgeRegistries.BLOCKS.getKey(be.m_58900_().m_60734_());
        // A block with no registry key has no path to select a model with, so nothing is drawn.
        if (id == null) return;
        // Only the path part of the key is passed, so two blocks with the same path in different
        // namespaces would select the same model.
        NihilAppleModelRenderer.renderNihilBlock(id.m_135815_(), pose, buffers, light, overlay);
    }
}

package com.renvivel.goeticlegacy.client;

import com.renvivel.goeticlegacy.GoeticLegacy;
import com.renvivel.goeticlegacy.registries.RuinFluids;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client setup for the ruin fluids: assigns the render layer to both the source and
 * flowing variant of every fluid family.
 */
@Mod.EventBusSubscriber(modid = GoeticLegacy.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RuinMaterialClient {

    private RuinMaterialClient() {
    }

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        // Deferred with enqueueWork because client setup runs in parallel across mods. Source and
        // flowing are separate fluids, so each needs its own layer, and a variant left out renders
        // with the default layer.
        event.enqueueWork(() -> RuinFluids.FAMILIES.forEach(f -> {
            ItemBlockRenderTypes.setRenderLayer(f.source.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer(f.flowing.get(), RenderType.m_110466_());
        }));
    }
}

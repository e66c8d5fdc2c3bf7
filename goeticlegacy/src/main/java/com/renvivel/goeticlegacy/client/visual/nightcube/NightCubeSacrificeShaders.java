package com.renvivel.goeticlegacy.client.visual.nightcube;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NightCubeSacrificeShaders {
    /**
     * The relic cube drawn over the altar, fed bare positions. Null until RegisterShadersEvent
     * supplies it and replaced on each reload, so callers check for null first.
     */
    public static ShaderInstance relic;

    private NightCubeSacrificeShaders() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "night_cube_sacrifice_relic"),
                DefaultVertexFormat.f_85814_), shader -> relic = shader);
    }
}

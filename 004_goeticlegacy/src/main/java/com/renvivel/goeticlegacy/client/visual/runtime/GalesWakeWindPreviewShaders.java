/*
 * Registers five custom shader programs with the client's shader registry on the mod event bus,
 * each paired with a vertex format. Each registration callback stores the loaded instance in a
 * static field, and the public getters return those fields. Until the event has fired, every
 * getter returns null.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the wind preview and spatial-cut shaders. */
@Mod.EventBusSubscriber(
        modid = "goeticlegacy",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class GalesWakeWindPreviewShaders {
    /**
     * Each field is assigned only from its registration callback, so it stays null before
     * registration and is replaced when the registry hands over a new instance on resource reload.
     */
    private static ShaderInstance shader;
    private static ShaderInstance rift;
    private static ShaderInstance slice;
    private static ShaderInstance volumeSlice;
    private static ShaderInstance volumeShard;

    private GalesWakeWindPreviewShaders() {
    }

    public static ShaderInstance shader() {
        return shader;
    }

    public static ShaderInstance sliceShader() {
        return slice;
    }

    public static ShaderInstance volumeSliceShader() {
        return volumeSlice;
    }

    public static ShaderInstance volumeShardShader() {
        return volumeShard;
    }

    public static ShaderInstance riftShader() {
        return rift;
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Slice, volume and rift use one vertex format and the shard and wind preview use the
        // other. Each format must match the attributes the named program declares, so changing a
        // format here means changing the program as well.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cut_slice"),
                        DefaultVertexFormat.f_85817_),
                value -> slice = value
        );
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cut_volume"),
                        DefaultVertexFormat.f_85817_),
                value -> volumeSlice = value
        );
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cut_volume_shard"),
                        DefaultVertexFormat.f_85819_),
                value -> volumeShard = value
        );
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_wind_preview"),
                        DefaultVertexFormat.f_85819_),
                value -> shader = value
        );
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_rift_world"),
                        DefaultVertexFormat.f_85817_),
                value -> rift = value
        );
    }
}

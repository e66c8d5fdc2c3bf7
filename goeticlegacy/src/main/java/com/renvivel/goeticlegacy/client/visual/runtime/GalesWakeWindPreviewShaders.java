/*
 * Builds the client's custom shader programs when the mod-bus shader registration event fires and
 * keeps each one in a static field behind a getter. Each field stays null until its registration
 * callback runs, and a later registration replaces the stored instance. Some getters are public
 * and others are visible only inside this package.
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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GalesWakeWindPreviewShaders {
    /**
     * All ten fields are set only by the callbacks in register; before that, every getter returns
     * null.
     */
    private static ShaderInstance shader;
    private static ShaderInstance rift;
    private static ShaderInstance slice;
    private static ShaderInstance volumeSlice;
    private static ShaderInstance volumeShard;
    private static ShaderInstance ownedScene;
    private static ShaderInstance ownedBackground;
    private static ShaderInstance blockReplay;
    private static ShaderInstance skyReplay;
    private static ShaderInstance cellScene;

    private GalesWakeWindPreviewShaders() { }
    public static ShaderInstance shader() { return shader; }
    public static ShaderInstance sliceShader() { return slice; }
    public static ShaderInstance volumeSliceShader() { return volumeSlice; }
    public static ShaderInstance volumeShardShader() { return volumeShard; }
    public static ShaderInstance ownedSceneShader() { return ownedScene; }
    public static ShaderInstance ownedBackgroundShader() { return ownedBackground; }
    /**
     * Package-private, for use by the replay and scene code in this package.
     */
    static ShaderInstance blockReplayShader() { return blockReplay; }
    static ShaderInstance skyReplayShader() { return skyReplay; }
    static ShaderInstance cellSceneShader() { return cellScene; }
    public static ShaderInstance riftShader() { return rift; }

    /**
     * Each program is built from the event's resource provider; if one fails to load, the
     * IOException leaves the method and none of the later ones in this list are registered.
     */
    @SubscribeEvent public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cell_scene"), DefaultVertexFormat.f_85814_), value -> cellScene = value);
        // The terrain probe builds its own instance under this same name and vertex format, so a
        // change to the format must be made in both places.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_block_replay"), DefaultVertexFormat.f_85811_), value -> blockReplay = value);
        // Also loaded separately by the terrain probe in sky mode with the same format, so keep
        // the two in step.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_sky_replay"), DefaultVertexFormat.f_85818_), value -> skyReplay = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_owned_scene"), DefaultVertexFormat.f_85817_), value -> ownedScene = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_owned_background"), DefaultVertexFormat.f_85817_), value -> ownedBackground = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cut_slice"), DefaultVertexFormat.f_85817_), value -> slice = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cut_volume"), DefaultVertexFormat.f_85817_), value -> volumeSlice = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cut_volume_shard"), DefaultVertexFormat.f_85819_), value -> volumeShard = value);
        // This is the program returned by the plain shader() getter.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_wind_preview"), DefaultVertexFormat.f_85819_), value -> shader = value);
        // Returned by riftShader().
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_rift_world"), DefaultVertexFormat.f_85817_), value -> rift = value);
    }
}

/*
 * Loads the six main-pass rift shaders when the client asks mods to register shaders, and keeps
 * them in a name-keyed map for lookup by short name. Each registration's callback stores the
 * loaded instance, so `get` only returns something after this event has run.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RiftMainShaders {
    /**
     * Written only by the registration callbacks below and read through `get`.
     */
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();

    private RiftMainShaders() {}

    /**
     * Returns null for a name outside the six registered ones, or before registration has
     * finished.
     */
    public static ShaderInstance get(String name) { return SHADERS.get(name); }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Clearing before re-registering means a name whose load never reaches its callback yields
        // null rather than an instance from an earlier load.
        RiftMainRenderer.reset();
        SHADERS.clear();
        for (String name : new String[] { "interior", "edge", "strips",
                "copy", "blur", "composite" }) {
            // Interior, edge and strips use one vertex format; copy, blur and composite use
            // another, and each shader must match the vertices drawn with it.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                                    "gales_wake_rift_" + name + "_main"),
                            name.equals("interior") || name.equals("edge")
                                            || name.equals("strips")
                                    ? DefaultVertexFormat.f_85817_
                                    : DefaultVertexFormat.f_85814_),
                    shader -> SHADERS.put(name, shader));
        }
    }
}

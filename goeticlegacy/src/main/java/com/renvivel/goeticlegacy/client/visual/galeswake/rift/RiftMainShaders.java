/*
 * Compiles eight rift shader programs whenever client shaders are registered and keeps them by
 * short name, so RiftMainRenderer can look them up through get. Before each reload it resets the
 * renderer's cached targets and textures and drops the old instances.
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

@Mod.EventBusSubscriber(
        modid = "goeticlegacy",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class RiftMainShaders {
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();

    private RiftMainShaders() {
    }

    /**
     * Returns null for any name not stored by a completed registration.
     */
    public static ShaderInstance get(String name) {
        return SHADERS.get(name);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Renderer state is released before the new shaders replace the old ones.
        RiftMainRenderer.reset();
        SHADERS.clear();
        for (String name : new String[] {
                "interior", "edge", "strips", "outer", "copy", "blur", "composite", "scale_composite"
        }) {
            // Resources load as gales_wake_rift_<name>_main. interior, edge and strips use
            // f_85817_, matching mesh and strips; outer uses f_166851_, matching outerMesh; the
            // full-screen shaders use f_85814_, matching full. The callback stores each shader
            // once it has been created.
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "goeticlegacy",
                                    "gales_wake_rift_" + name + "_main"
                            ),
                            name.equals("interior") || name.equals("edge") || name.equals("strips")
                                    ? DefaultVertexFormat.f_85817_
                                    : name.equals("outer")
                                    ? DefaultVertexFormat.f_166851_
                                    : DefaultVertexFormat.f_85814_
                    ),
                    shader -> SHADERS.put(name, shader)
            );
        }
    }
}

/*
 * Loads the "voidshaping_gui" shader when shaders are registered and keeps it in a static field
 * for the backdrop to read.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VoidShapingGuiShaders {
    /**
     * Null until the registration callback runs.
     */
    private static ShaderInstance material;

    private VoidShapingGuiShaders() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The constructor may throw IOException, which passes out of the handler; the field is set
        // only through the callback given with the shader.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "voidshaping_gui"),
                DefaultVertexFormat.f_85818_), shader -> material = shader);
    }

    /**
     * May return null, and the backdrop then skips drawing.
     */
    static ShaderInstance material() {
        return material;
    }
}

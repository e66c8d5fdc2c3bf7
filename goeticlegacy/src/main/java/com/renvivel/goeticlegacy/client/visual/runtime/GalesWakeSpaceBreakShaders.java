/*
 * Loads the space-break mask and composite shaders during RegisterShadersEvent on the mod bus and
 * keeps them in static fields through the registration callbacks; the accessors return null until
 * that has happened, which GalesWakeSpaceBreak checks before drawing.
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
public final class GalesWakeSpaceBreakShaders {
    private static ShaderInstance mask;
    private static ShaderInstance composite;

    private GalesWakeSpaceBreakShaders() {
    }

    static ShaderInstance mask() {
        return mask;
    }

    static ShaderInstance composite() {
        return composite;
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The mask shader uses the position-color format that drawMask writes, and the composite
        // uses the position-only format of the full-screen triangle; an IOException while loading
        // propagates out of the event handler.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                        "gales_wake_space_break_mask"),
                DefaultVertexFormat.f_85815_), value -> mask = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                        "gales_wake_space_break"),
                DefaultVertexFormat.f_85814_), value -> composite = value);
    }
}

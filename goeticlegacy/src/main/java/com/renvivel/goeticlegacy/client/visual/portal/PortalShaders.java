/*
 * Registers three shaders during client shader registration and keeps them in a map by role:
 * interior and outer use the custom portal vertex format, and cue uses a standard one.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PortalShaders {
    private static VertexFormatElement vector() {
        return new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3);
    }

    /**
     * Vertex layout of a position plus four three-float vectors; PortalRenderer.upload writes them
     * in exactly this order, so the two must change together.
     */
    public static final VertexFormat FORMAT = new VertexFormat(
            ImmutableMap.<String, VertexFormatElement>builder()
                    .put("Position", DefaultVertexFormat.f_85804_)
                    .put("ReferencePoint", vector())
                    .put("DetailNormal", vector())
                    .put("OffsetNormal", vector())
                    .put("ReferenceNormal", vector())
                    .build());
    /**
     * Filled by the registration callbacks; get() returns null for an unknown role or before
     * registration has run.
     */
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();

    private PortalShaders() {
    }

    public static ShaderInstance get(String role) {
        return SHADERS.get(role);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Cleared first so a shader reload drops the instances from the previous load.
        SHADERS.clear();
        // Each role maps to the resource rift_portal_<role>, for example rift_portal_outer.
        for (String role : new String[]{"interior", "outer"})
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "rift_portal_" + role), FORMAT),
                    s -> SHADERS.put(role, s));
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "stone_gate_cue"), DefaultVertexFormat.f_85815_),
                s -> SHADERS.put("cue", s));
    }
}

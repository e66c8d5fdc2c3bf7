/*
 * Builds five shader programs when the client fires its shader registration event on the mod bus,
 * and stores each in a public static field for rendering code to read. Each call pairs a new
 * ShaderInstance with a callback that assigns its field. The ShaderInstance is built from the
 * event's resource provider, a goeticlegacy resource location and a vertex format constant.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only and on the mod bus. The static fields stay null until this event fires, so callers
 * must check them for null.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ProjectileShaders {
    /**
     * Each field is written only by its callback in register, so it is replaced whenever the event
     * fires again.
     */
    public static ShaderInstance glow;
    public static ShaderInstance warp;
    public static ShaderInstance composite;
    public static ShaderInstance meteorBody;
    public static ShaderInstance meteorHalo;

    /**
     * The ShaderInstance constructor reads resources and may throw IOException, which propagates
     * unhandled; a failure stops every registration after it, leaving those fields null.
     */
    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // glow uses a different vertex format. warp and composite share the format used by
        // fullscreen() in ProjectilePostEffects.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "projectile_glow"),
                DefaultVertexFormat.f_85818_), s -> glow = s);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "projectile_warp"),
                DefaultVertexFormat.f_85814_), s -> warp = s);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "projectile_bloom_composite"),
                DefaultVertexFormat.f_85814_), s -> composite = s);
        // meteorBody takes the same vertex format constant as glow.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "meteor_body"),
                DefaultVertexFormat.f_85818_), s -> meteorBody = s);
        // meteorHalo is the only shader given this third format constant, so its draws must supply
        // that layout.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "meteor_halo"),
                DefaultVertexFormat.f_85817_), s -> meteorHalo = s);
    }
}

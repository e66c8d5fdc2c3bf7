package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EffectShaders {
    /**
     * Null until RegisterShadersEvent delivers each shader through its callback.
     */
    public static ShaderInstance mesh;
    public static ShaderInstance orbEmission, orbGlow;
    public static ShaderInstance orbCharge;
    /**
     * No-op until a layer's texture is first resolved. After that it keeps the last material's
     * state until another replaces it.
     */
    static Runnable materialState = () -> {};
    /**
     * The same hook for orbCharge: OrbChargeItemPass installs the current layer pass before each
     * draw, and the shader runs it after its base apply.
     */
    static Runnable orbMaterialState = () -> {};
    @SubscribeEvent public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(create(event.getResourceProvider()), shader -> mesh = shader);
        event.registerShader(createOrb(event.getResourceProvider(), false), shader -> orbEmission = shader);
        event.registerShader(createOrb(event.getResourceProvider(), true), shader -> orbGlow = shader);
        event.registerShader(createOrbCharge(event.getResourceProvider()), shader -> orbCharge = shader);
    }
    static ShaderInstance createOrb(ResourceProvider provider, boolean post) throws IOException {
        // The glow variant uses a different vertex format from the emission and mesh shaders.
        return new ShaderInstance(provider, EffectResources.location("goeticlegacy:" + (post ? "orb_glow" : "orb_emission")), post ? DefaultVertexFormat.f_85814_ : DefaultVertexFormat.f_85812_);
    }
    static ShaderInstance createOrbCharge(ResourceProvider provider) throws IOException {
        return new ShaderInstance(provider, ResourceLocation.fromNamespaceAndPath("goeticlegacy", "orb_charge"), DefaultVertexFormat.f_85812_) {
            // apply the current orb layer pass's uniforms, depth and blend state after the shader binds
            @Override public void m_173363_() { super.m_173363_(); orbMaterialState.run(); }
        };
    }
    static ShaderInstance create(ResourceProvider provider) throws IOException {
        // The state runs after the base apply, so its depth and blend calls are the ones in effect
        // when drawing.
        return new ShaderInstance(provider, ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vfx_mesh"), DefaultVertexFormat.f_85812_) {
            // apply the current material's depth and blend state after the shader binds
            @Override public void m_173363_() { super.m_173363_(); materialState.run(); }
        };
    }
}

/*
 * Provides a triangle render type for a tower crystal surface drawn with a custom shader, which is
 * loaded when shaders are registered. The register handler clears the static shader field and
 * fills it from the event callback, and ready() reports whether it is set. surface() returns one
 * shared RenderType whose setup binds three textures as named samplers and sets a FlowTime uniform
 * before drawing. That setup uses the shader field directly, so it relies on ready() being true.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class SageArcaneTowerCrystalMaterial {
    /**
     * Static and replaced on every shader reload; it is null until the load callback runs.
     */
    private static ShaderInstance shader;
    private static final ResourceLocation NOISE = texture("electric_noises");
    private static final ResourceLocation CRACKS = texture("trail_cracked_hollow");
    private static final ResourceLocation STONE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/deepslate.png");

    private SageArcaneTowerCrystalMaterial() {
    }

    public static boolean ready() {
        return shader != null;
    }

    public static RenderType surface() {
        return Surface.FLOW;
    }

    private static ResourceLocation texture(final String name) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                "textures/effect/rift_main/" + name + ".png");
    }

    private static final class Surface extends RenderType {
        /**
         * A nested subclass of RenderType so it can reach the protected state shards. The shader
         * shard reads the field lazily, so a reloaded shader is picked up without rebuilding this
         * type.
         */
        private static final RenderType BASE =
                RenderType.m_173215_("goeticlegacy_tower_crystal",
                        DefaultVertexFormat.f_85818_, VertexFormat.Mode.TRIANGLES,
                        4096, false, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                                .m_110661_(Surface.f_110110_)
                                .m_110663_(Surface.f_110113_)
                                .m_110687_(Surface.f_110114_)
                                .m_110691_(false));
        private static final RenderType FLOW = new Surface();

        // Binds the noise, crack and stone samplers and the flow time uniform on top of the base state.
        private Surface() {
            // Copies format, mode and buffer size from BASE, so both types take the same vertex
            // data.
            super("goeticlegacy_tower_crystal_flow", BASE.m_110508_(), BASE.m_173186_(),
                    BASE.m_110507_(), false, false, () -> {
                // BASE setup runs first, and then the samplers and uniform are set on the shader.
                BASE.m_110185_();
                final Minecraft minecraft = Minecraft.m_91087_();
                minecraft.m_91097_().m_174784_(NOISE);
                shader.m_173350_("Noise",
                        minecraft.m_91097_().m_118506_(NOISE).m_117963_());
                minecraft.m_91097_().m_174784_(CRACKS);
                shader.m_173350_("Cracks",
                        minecraft.m_91097_().m_118506_(CRACKS).m_117963_());
                minecraft.m_91097_().m_174784_(STONE);
                shader.m_173350_("Stone",
                        minecraft.m_91097_().m_118506_(STONE).m_117963_());
                // Advances 0.05 per tick; game time 100 with m_91296_ at 0.5 gives 5.025. It stays
                // 0 when no level is loaded.
                shader.m_173356_("FlowTime").m_5985_(minecraft.f_91073_ == null ? 0.0F
                        : (minecraft.f_91073_.m_46467_() + minecraft.m_91296_()) * 0.05F);
                // Makes the render system use this shader for the draws that follow.
                RenderSystem.setShader(() -> shader);
            }, BASE::m_110188_);
        }
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(final RegisterShadersEvent event) throws IOException {
            // Cleared first so ready() returns false during a reload until the callback assigns
            // the new instance.
            shader = null;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                                    "sage_tower_crystal"),
                            DefaultVertexFormat.f_85818_),
                    loaded -> shader = loaded);
        }
    }
}

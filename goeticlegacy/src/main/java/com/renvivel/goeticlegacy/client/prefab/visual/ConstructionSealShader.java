/*
 * Loads a custom "prefab_construction" shader when the client registers shaders on the mod bus,
 * and keeps the loaded instance in a static field that get returns. The field is null until the
 * registration callback runs. Its subclass turns on blending each time it is applied, either
 * additive or alpha-over depending on the additive flag.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.systems.RenderSystem;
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
public final class ConstructionSealShader {

    private static BlendedShader shader;

    private ConstructionSealShader() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Cleared first, so a failed reload does not leave an earlier instance in place.
        shader = null;
        event.registerShader(new BlendedShader(event.getResourceProvider()), value -> shader = (BlendedShader) value);
    }

    static BlendedShader get() {
        return shader;
    }

    static final class BlendedShader extends ShaderInstance {
        /**
         * Read on every apply, so it must be set before the shader is applied for a pass.
         */
        boolean additive;

        BlendedShader(ResourceProvider provider) throws IOException {
            super(provider, ResourceLocation.fromNamespaceAndPath("goeticlegacy", "prefab_construction"), DefaultVertexFormat.f_85819_);
        }

        @Override
        public void m_173363_() {
            super.m_173363_();
            RenderSystem.enableBlend();
            // GL_FUNC_ADD
            RenderSystem.blendEquation(32774);
            // SRC_ALPHA, ONE or ONE_MINUS_SRC_ALPHA, ZERO, ONE
            RenderSystem.blendFuncSeparate(770, additive ? 1 : 771, 0, 1);
        }
    }
}

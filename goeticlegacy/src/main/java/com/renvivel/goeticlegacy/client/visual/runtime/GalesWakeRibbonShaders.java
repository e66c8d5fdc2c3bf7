/*
 * Holds the ribbon shader instance created during Forge's shader registration event, along with a
 * static blend flag. The flag is read every time the shader's m_173363_ override runs. blendMode
 * must be set before a draw to choose additive blending or the default blend function. Storing a
 * new instance also clears GalesWakeSlashAdapter and GalesWakeHandReplay.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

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

@Mod.EventBusSubscriber(
        modid = "goeticlegacy",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class GalesWakeRibbonShaders {
    /**
     * Null until the registration callback has run.
     */
    private static ShaderInstance shader;
    /**
     * Shared by every draw using this shader, so each caller must set it before drawing.
     */
    private static boolean additive;

    public static void blendMode(boolean newValue) {
        additive = newValue;
    }

    private GalesWakeRibbonShaders() {
    }

    public static ShaderInstance shader() {
        return shader;
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(
                create(event.getResourceProvider()),
                instance -> {
                    // The slash adapter and hand replay are cleared after the new instance is
                    // stored.
                    shader = instance;
                    GalesWakeSlashAdapter.clear();
                    GalesWakeHandReplay.clear();
                });
    }

    static ShaderInstance create(ResourceProvider provider) throws IOException {
        return create(provider, "gales_wake_ribbon");
    }

    private static ShaderInstance create(ResourceProvider provider, String name) throws IOException {
        return new ShaderInstance(
                provider,
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", name),
                DefaultVertexFormat.f_85819_) {
            // Blending is enabled and its equation set after the parent setup, and the blend
            // function then follows the flag.
            @Override
            public void m_173363_() {
                super.m_173363_();
                RenderSystem.enableBlend();
                // GL_FUNC_ADD
                RenderSystem.blendEquation(32774);
                // SRC_ALPHA, ONE for color; ONE, ONE_MINUS_SRC_ALPHA for alpha
                if (GalesWakeRibbonShaders.additive) RenderSystem.blendFuncSeparate(770, 1, 1, 771);
                else RenderSystem.defaultBlendFunc();
            }
        };
    }
}

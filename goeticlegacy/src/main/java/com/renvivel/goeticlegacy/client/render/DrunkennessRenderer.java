/*
 * Draws a full-screen distortion over the finished level while the entity the camera follows has
 * the drunkenness effect. The nested Shaders class loads the shader on the mod bus into a static
 * field. render then copies the screen with ScreenSceneCapture, binds that copy as the shader's
 * input and draws one quad over the whole view; until the shader has loaded, render does nothing.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.registries.ModEffects;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class DrunkennessRenderer {
    private static ShaderInstance shader;

    private DrunkennessRenderer() {
    }

    /**
     * This class sits on the mod bus, where RegisterShadersEvent is posted, while the outer class
     * listens on the game bus.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {
        }

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "drunkenness"),
                            DefaultVertexFormat.f_85814_),
                    result -> shader = result);
        }
    }

    /**
     * LOWEST priority runs this after other handlers of the same event, so their drawing ends up
     * in the captured scene.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        // Skipped while MirrorReflectionRenderer is capturing, so reflection captures get no
        // distortion.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || shader == null
                || MirrorReflectionRenderer.isCapturing()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Applies only when the camera follows the object held in f_91074_, which is the one whose
        // effect is read below.
        if (mc.f_91074_ == null || mc.f_91073_ == null
                || event.getCamera().m_90592_() != mc.f_91074_) return;
        MobEffectInstance effect = mc.f_91074_.m_21124_(ModEffects.DRUNKENNESS.get());
        if (effect == null) return;

        // Rises toward 1 as m_19564_() grows: 0 gives 1 − e^−0.3 ≈ 0.26, 1 gives about 0.45 and 2
        // about 0.59.
        float strength = (float) (1.0 - Math.exp(-(effect.m_19564_() + 1) * 0.3));
        // EffectRenderState is closed on every exit from this block, including the return when
        // binding fails.
        try (EffectRenderState effectState = new EffectRenderState()) {
            ScreenSceneCapture.capture(mc.m_91385_());
            RenderSystem.setShader(() -> shader);
            // Nothing is drawn when the captured scene cannot be bound.
            if (!ScreenSceneCapture.bind(shader, "Sampler0",
                    shader.m_173356_("Resolution"))) return;
            shader.m_173356_("Strength").m_5985_(strength);
            // Takes game time modulo 24000 plus the partial tick, converted to seconds. For
            // example, tick 24010 with partial 0.5 gives 10.5 / 20 = 0.525, which keeps the float
            // small.
            shader.m_173356_("Time").m_5985_(
                    (mc.f_91073_.m_46467_() % 24_000L + event.getPartialTick()) / 20.0F);
            // Blending and depth testing are off, so the quad replaces every pixel with the
            // shader's output.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            // Full-screen quad in clip space.
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
            builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
            builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
            builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
            builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
            try {
                BufferUploader.m_231202_(builder.m_231175_());
            } finally {
                // m_173362_ is called on the shader even when the upload throws.
                shader.m_173362_();
            }
        }
    }
}

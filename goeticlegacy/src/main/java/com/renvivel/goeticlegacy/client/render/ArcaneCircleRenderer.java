/*
 * Loads one shader per circle style when shaders are registered, and draws a circle as a square of
 * two triangles around a center point using that shader. Registration fills a static array indexed
 * by the style's ordinal. shader(Style) reads that array back and draw uses the result, so a
 * style's entry stays null until its shader has loaded, and draw does nothing until then.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared renderer for arcane circles. A circle is drawn as a flat, horizontal world-space quad
 * with additive blending, using one shader per style.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArcaneCircleRenderer {
    /** Visual style; each selects its own shader. */
    public enum Style {
        GENERAL, SUMMON, GEOMANCY, WARD
    }

    /**
     * The order must match Style, because shader(Style) indexes by ordinal: GENERAL uses the first
     * name and WARD the fourth, so a new style needs a name at the same position.
     */
    private static final String[] IDS = {
            "arcane_circle", "arcane_circle_summon", "arcane_circle_geomancy", "arcane_circle_ward"
    };
    private static final ShaderInstance[] SHADERS = new ShaderInstance[IDS.length];

    private ArcaneCircleRenderer() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Clears the old shaders so that a reload leaves no stale entry while the new ones are
        // being built.
        Arrays.fill(SHADERS, null);
        for (int index = 0; index < IDS.length; index++) {
            // The callback needs an effectively final copy of the loop index.
            int slot = index;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("goeticlegacy", IDS[index]),
                            DefaultVertexFormat.f_85817_),
                    shader -> SHADERS[slot] = shader);
        }
    }

    public static ShaderInstance shader(Style style) {
        return SHADERS[style.ordinal()];
    }

    /**
     * Passes -1 as endTick, which the full overload reads as having no end time.
     */
    public static void draw(ShaderInstance shader, Vec3 center, double radius, double now,
                            double startTick, float intensity) {
        draw(shader, center, radius, now, startTick, -1.0, intensity);
    }

    public static void draw(ShaderInstance shader, Vec3 center, double radius, double now,
                            double startTick, double endTick, float intensity) {
        // Skips the draw when there is no shader, when radius or intensity is not positive, or
        // before startTick. When endTick is zero or more it also skips from endTick on: with start
        // 100 and end 160, the circle is drawn for now from 100 up to but not including 160.
        if (shader == null || radius <= 0.0 || intensity <= 0.0F || now < startTick
                || endTick >= 0.0 && now >= endTick) {
            return;
        }
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so terrain still hides the circle while overlapping
        // circles and later translucent draws are not blocked by it.
        RenderSystem.depthMask(false);
        // Visible from above and below.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // ONE, ONE adds the shader's color to what is already there, so the result does not depend
        // on draw order.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(() -> shader);
        shader.m_173356_("EffectTime").m_5985_((float) now);
        shader.m_173356_("StartTick").m_5985_((float) startTick);
        shader.m_173356_("EndTick").m_5985_((float) endTick);
        shader.m_173356_("CircleCenter")
                .m_5889_((float) center.f_82479_, (float) center.f_82480_, (float) center.f_82481_);
        shader.m_173356_("Intensity").m_5985_(intensity);

        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        // Six vertices make two triangles that share the corners at minus and plus radius. With
        // radius 3 and center x 10 the square spans x 7 to 13, all at the center's height, and the
        // float pairs run from 0 to 1 across it.
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        builder.m_5483_(center.f_82479_ - radius, center.f_82480_, center.f_82481_ - radius).m_7421_(0.0F, 0.0F).m_5752_();
        builder.m_5483_(center.f_82479_ + radius, center.f_82480_, center.f_82481_ - radius).m_7421_(1.0F, 0.0F).m_5752_();
        builder.m_5483_(center.f_82479_ + radius, center.f_82480_, center.f_82481_ + radius).m_7421_(1.0F, 1.0F).m_5752_();
        builder.m_5483_(center.f_82479_ - radius, center.f_82480_, center.f_82481_ - radius).m_7421_(0.0F, 0.0F).m_5752_();
        builder.m_5483_(center.f_82479_ + radius, center.f_82480_, center.f_82481_ + radius).m_7421_(1.0F, 1.0F).m_5752_();
        builder.m_5483_(center.f_82479_ - radius, center.f_82480_, center.f_82481_ + radius).m_7421_(0.0F, 1.0F).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }
}

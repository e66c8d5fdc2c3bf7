/*
 * Renders a fixed burst of 18 pyramid-shaped rays with a custom shader. The shader, the uploaded
 * vertex buffer and the vertex format live in static fields shared by every caller. register must
 * run first: it drops any previous shader and geometry, keeps the format and hands the shader to
 * the event, and the shader arrives through the callback. upload builds the geometry lazily on the
 * first draw after a reset. Every draw overload funnels into the private one, which sets blend and
 * depth state, pushes uniforms, draws and restores state.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SageFinaleRays {
    private static ShaderInstance shader;
    private static VertexBuffer geometry;
    private static VertexFormat format;

    private SageFinaleRays() {
    }

    /** Releases the uploaded ray geometry so the next draw uploads it again. */
    static void clearPool() {
        // Closing frees the uploaded buffer, and nulling the field is what makes the next draw
        // rebuild it.
        if (geometry != null) {
            geometry.close();
            geometry = null;
        }
    }

    static void register(RegisterShadersEvent event, VertexFormat vertexFormat) {
        // Cleared first so that, until the callback supplies the new shader, draw returns early
        // instead of using the shader from an earlier registration.
        shader = null;
        clearPool();
        // Kept for upload, which builds the geometry in the same format the shader is created
        // with.
        format = vertexFormat;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sage_finale_rays"), format),
                    s -> shader = s);
        } catch (IOException failure) {
            // On failure shader stays null, so every draw does nothing.
            LogUtils.getLogger().warn("Sage finale ray shader unavailable", failure);
        }
    }

    /** Draws the rays additively; no texture units are bound here. */
    static void draw(Matrix4f mvp, float age, boolean srgb, boolean extract) {
        // The overloads fill in defaults in turn: firstPerson false, then gain 1.0, then green
        // false.
        draw(mvp, age, srgb, extract, false);
    }

    static void draw(Matrix4f mvp, float age, boolean srgb, boolean extract, boolean firstPerson) {
        draw(mvp, age, srgb, extract, firstPerson, 1.0F);
    }

    static void draw(Matrix4f mvp, float age, boolean srgb, boolean extract, boolean firstPerson, float gain) {
        draw(mvp, age, srgb, extract, firstPerson, gain, false);
    }

    /** Draws the shared ray geometry with the green palette. */
    public static void drawWhiteGreen(Matrix4f mvp, float age, boolean srgb, boolean extract, float gain) {
        draw(mvp, age, srgb, extract, false, gain, true);
    }

    private static void draw(Matrix4f mvp, float age, boolean srgb, boolean extract, boolean firstPerson, float gain,
            boolean green) {
        // A gain at or below 0.0001 skips all work, including the lazy upload.
        if (gain <= 0.0001F) {
            return;
        }
        if (shader == null) {
            return;
        }
        // Rebuilt here after clearPool or register has nulled the field.
        if (geometry == null) {
            upload();
        }

        RenderSystem.enableDepthTest();
        // Depth testing stays on so scene geometry hides the rays, but depth writes are off so
        // overlapping rays do not hide each other; culling is off so both sides of each triangle
        // are drawn.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Colour is added to the target scaled by source alpha, while the ZERO and ONE alpha
        // factors leave destination alpha unchanged.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(() -> shader);
        shader.m_173356_("Mvp").m_5679_(mvp);
        shader.m_173356_("Time").m_5985_(age);
        shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1.0F : 0.0F);
        shader.m_173356_("extract").m_5985_(extract ? 1.0F : 0.0F);
        shader.m_173356_("FirstPerson").m_5985_(firstPerson ? 1.0F : 0.0F);
        shader.m_173356_("LifecycleGain").m_5985_(gain);
        shader.m_173356_("GreenPalette").m_5985_(green ? 1.0F : 0.0F);
        try {
            geometry.m_85921_();
            geometry.m_253207_(RenderSystem.getModelViewMatrix(),
                    RenderSystem.getProjectionMatrix(), shader);
        } finally {
            // Runs even if drawing throws: it unbinds the buffer and restores blend, culling and
            // depth writes, and it leaves depth testing enabled.
            VertexBuffer.m_85931_();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
        }
    }

    private static void upload() {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, format);
        // Each ray contributes three triangles of three vertices, 162 vertices in total.
        int rays = 18;
        for (int i = 0; i < rays; i++) {
            // Directions are spread evenly in y, from 0.944 for ray 0 down to -0.944 for ray 17,
            // while the azimuth advances by a fixed step. horizontal gives each direction unit
            // length.
            float y = 1.0F - 2.0F * (i + 0.5F) / rays;
            float azimuth = i * 2.39996323F;
            float horizontal = (float) Math.sqrt(1.0F - y * y);
            Vector3f direction = new Vector3f(horizontal * (float) Math.cos(azimuth), y,
                    horizontal * (float) Math.sin(azimuth));
            // The helper axis switches to x when |y| > 0.9, which only rays 0 and 17 reach, so the
            // cross product never uses an axis nearly parallel to the direction.
            Vector3f side = new Vector3f(direction).cross(
                    Math.abs(y) > 0.9F ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
            Vector3f up = new Vector3f(direction).cross(side);
            // Length varies per ray through i * 7 % 11: ray 0 gets 3.2 * 1.5 = 4.8, ray 1 gets
            // (3.2 + 1.4) * 1.5 = 6.9, and the longest is 7.8.
            float length = (3.2F + (i * 7 % 11) * 0.2F) * 1.5F;
            // Tip radius ranges from 0.352 for ray 0 up to (0.22 + 6 * 0.035) * 1.6 = 0.688.
            float radius = (0.22F + (i * 3 % 7) * 0.035F) * 1.6F;
            Vector3f base = new Vector3f();
            Vector3f[] band = new Vector3f[3];
            // Three points 120 degrees apart around the ray's end form the far triangle. Each side
            // face joins one edge of it to the origin, and no cap closes the far end.
            for (int corner = 0; corner < 3; corner++) {
                float angle = corner * (float) (Math.PI * 2.0 / 3.0);
                band[corner] = new Vector3f(direction).mul(length)
                        .fma(radius * (float) Math.cos(angle), side)
                        .fma(radius * (float) Math.sin(angle), up);
            }
            for (int corner = 0; corner < 3; corner++) {
                vertex(builder, base, i, 0.0F);
                vertex(builder, band[corner], i, 1.0F);
                vertex(builder, band[(corner + 1) % 3], i, 1.0F);
            }
        }
        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        geometry = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            geometry.m_85921_();
            geometry.m_231221_(rendered);
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    private static void vertex(BufferBuilder builder, Vector3f p, int ray, float distance) {
        builder.m_5483_(p.x, p.y, p.z);
        // Rays whose index is a multiple of 3, six of the 18, take the second set of values, and
        // the rest take the first.
        boolean gold = ray % 3 != 0;
        // Writes four floats at offsets 0, 4, 8 and 12 of the current element, the last fixed at
        // 1.0.
        builder.m_5832_(0, gold ? 1.0F : 0.52F);
        builder.m_5832_(4, gold ? 0.60F : 0.19F);
        builder.m_5832_(8, gold ? 0.20F : 1.0F);
        builder.m_5832_(12, 1.0F);
        builder.m_5751_();
        // The first texture coordinate is 0 at the origin and 1 at the far end, and the second
        // carries the ray index for the shader.
        builder.m_7421_(distance, ray).m_5752_();
    }
}

/*
 * Draws an expanding energy ring as one shader quad of half-size radius, centred on a point and
 * lying in the plane perpendicular to the given normal. Style supplies the colour and the shader
 * parameters, which are clamped before they are uploaded as uniforms, and the caller passes the
 * current radius, age and alpha each frame. Vertices are camera-relative, offset by eye and
 * rotated by view.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Expanding energy ring drawn as one shader quad in the plane facing the given normal. */
public final class EnergyShockwave {
    private EnergyShockwave() {
    }

    /**
     * Colour plus shader controls. Thickness is clamped to 0.01–0.3, gaps to 0–1 and distortion to
     * 0–0.12 when drawn.
     */
    public record Style(float red, float green, float blue, float thickness,
                        float gaps, float distortion) {
    }

    /**
     * Uses the same purple as the Corruption beam tubes.
     */
    public static final Style CORRUPTION = new Style(0.68F, 0.16F, 1F,
            0.100F, 0.30F, 0.045F);

    public static void draw(Matrix4f view, Vec3 eye, Vec3 center, Vec3 normal,
            float radius, float ageSeconds, float alpha, Style style, boolean emission) {
        ShaderInstance shader = BeamShaders.shockwave;
        // Nothing is drawn when the shader is missing, the radius or alpha is not positive, or the
        // normal is near zero length, since it could not be normalized.
        if (shader == null || radius <= 0F || alpha <= 0F || normal.m_82556_() < 1.0e-8) return;
        Vec3 up = normal.m_82541_();
        // Falls back to the X axis when the normal is nearly vertical, so the cross product does
        // not degenerate.
        Vec3 reference = Math.abs(up.f_82480_) < 0.9
                ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = up.m_82537_(reference).m_82541_();
        Vec3 surfaceUp = up.m_82537_(right).m_82541_();
        shader.m_173356_("EffectTime").m_5985_(ageSeconds);
        // Out-of-range style values are clamped rather than rejected; for example, a thickness of
        // 0.5 is sent as 0.3.
        shader.m_173356_("Thickness").m_5985_(Math.max(0.01F, Math.min(0.300F, style.thickness)));
        shader.m_173356_("Gaps").m_5985_(Math.max(0F, Math.min(1F, style.gaps)));
        shader.m_173356_("Distortion").m_5985_(Math.max(0F, Math.min(0.12F, style.distortion)));
        shader.m_173356_("Emission").m_5985_(emission ? 1F : 0F);
        RenderSystem.setShader(() -> shader);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        // Writes u and v as −1 or 1 at the corners, so the shader sees local ring coordinates with
        // the centre at (0, 0).
        for (int i = 0; i < 4; i++) {
            float u = i == 0 || i == 3 ? -1F : 1F;
            float v = i < 2 ? -1F : 1F;
            Vec3 point = center.m_82549_(right.m_82490_(u * radius))
                    .m_82549_(surfaceUp.m_82490_(v * radius)).m_82546_(eye);
            buffer.m_252986_(view, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_85950_(style.red, style.green, style.blue, Math.min(1F, alpha))
                    .m_7421_(u, v).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }
}

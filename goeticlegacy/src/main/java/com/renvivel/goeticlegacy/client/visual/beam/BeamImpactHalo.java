/*
 * Draws a glowing halo at beam impact points. submit copies the impact list and hands
 * ProjectileEffectBatch a callback. The callback sets depth, cull, blend and shader state and then
 * writes every impact into one quad batch. Each impact becomes three stacked discs lying in the
 * surface plane plus one disc facing the camera, all pulsing slightly with time.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;

import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class BeamImpactHalo {
    /**
     * end is the surface point and normal is the face normal. time drives the pulse and scale
     * multiplies every disc radius.
     */
    public record Impact(Vec3 end, Vec3 normal, float time, float scale) {
    }

    public static void submit(List<Impact> impacts, Matrix4f pose, Vec3 camera, Vec3 cameraRight, Vec3 cameraUp) {
        // beam stays null until BeamShaders has registered its shaders, so no work is queued
        // before that.
        if (impacts.isEmpty() || BeamShaders.beam == null) {
            return;
        }
        // The callback draws from this copy, so later changes to the caller's list do not change
        // what is drawn. List.copyOf rejects null elements.
        List<Impact> snapshot = List.copyOf(impacts);
        ProjectileEffectBatch.submit(List.of(), emission -> {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth is tested but not written, so geometry hides the halos but halos do not hide
            // each other. Culling is off so the discs show from both sides.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            BeamBlendState.apply();
            ShaderInstance shader = BeamShaders.beam;
            // The callback's flag becomes the shader's Emission uniform, 1 when true and 0 when
            // false.
            shader.m_173356_("Emission").m_5985_(emission ? 1.0F : 0.0F);
            RenderSystem.setShader(() -> shader);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            for (Impact impact : snapshot) {
                draw(buffer, pose, camera, impact.end(), impact.normal(), cameraRight, cameraUp,
                        impact.time(), impact.scale());
            }
            // All impacts in the snapshot go to the GPU in this single upload.
            BufferUploader.m_231202_(buffer.m_231175_());
        });
    }

    /**
     * Public so callers that already have a POSITION_COLOR_TEX quad buffer open can add a halo to
     * it without going through submit.
     */
    public static void draw(BufferBuilder buffer, Matrix4f pose, Vec3 camera, Vec3 end, Vec3 normal,
            Vec3 cameraRight, Vec3 cameraUp, float time, float scale) {
        // The halo is lifted 0.035 along the normal so it does not sit exactly on the surface it
        // marks.
        Vec3 center = end.m_82549_(normal.m_82490_(0.035D));
        Vec3 right = normal.m_82537_(Math.abs(normal.f_82480_) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0))
                .m_82541_();
        Vec3 up = normal.m_82537_(right).m_82541_();
        // The pulse varies by ±3.5%. With scale 1 the radius factor swings between 0.965 and
        // 1.035.
        float pulse = scale * (1.0F + 0.035F * (float) Math.sin(time * 11.0F));

        // The three in-plane discs run from a wide dim violet at 1.65 down to a near-white core at
        // 0.52. Each is raised a further 0.002 so it lies above the one before. The fourth disc
        // uses the camera axes, so it always faces the viewer.
        disc(buffer, pose, camera, center, right, up, 1.65D * pulse, 0.58F, 0.10F, 1.00F, 0.65F);
        disc(buffer, pose, camera, center.m_82549_(normal.m_82490_(0.002D)), right, up, 0.90D * pulse, 0.78F, 0.40F, 1.00F, 0.95F);
        disc(buffer, pose, camera, center.m_82549_(normal.m_82490_(0.004D)), right, up, 0.52D * pulse, 1.00F, 0.96F, 1.00F, 1.0F);
        disc(buffer, pose, camera, center.m_82549_(normal.m_82490_(0.09D)), cameraRight, cameraUp, 0.36D * pulse, 1.00F, 0.94F, 1.00F, 0.95F);
    }

    private static void disc(BufferBuilder buffer, Matrix4f pose, Vec3 camera, Vec3 center, Vec3 axisA,
            Vec3 axisB, double radius, float red, float green, float blue, float alpha) {
        // Each of the 48 wedges is a quad with corners 0 and 3 both at the center and corners 1
        // and 2 on the rim at angles i and i+1. The quad therefore collapses into a triangle.
        int steps = 48;
        for (int i = 0; i < steps; i++) {
            for (int corner = 0; corner < 4; corner++) {
                double angle = (i + (corner == 2 ? 1.0D : 0.0D)) * Math.PI * 2.0D / steps;
                // u and v are unit-circle coordinates, 0 at the center and cos and sin on the rim.
                // They scale the radius and are also written as the vertex UV, with u offset by
                // 24.
                float u = corner == 1 || corner == 2 ? (float) Math.cos(angle) : 0.0F;
                float v = corner == 1 || corner == 2 ? (float) Math.sin(angle) : 0.0F;
                Vec3 point = center.m_82549_(axisA.m_82490_(u * radius)).m_82549_(axisB.m_82490_(v * radius))
                        .m_82546_(camera);
                buffer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                        .m_85950_(red, green, blue, alpha)
                        .m_7421_(u + 24.0F, v)
                        .m_5752_();
            }
        }
    }

    private BeamImpactHalo() {
    }
}

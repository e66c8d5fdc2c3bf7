/*
 * Turns active starfall impacts into a full-screen distortion. sample gathers a hit for each
 * meteor landing, for each finale strike landing, and for one debug point. It ranks them by energy
 * and keeps eight, which matches the eight Hit/Age uniform slots in draw. draw uploads those hits
 * relative to the camera, along with the scene colour capture, the depth texture and the matrices,
 * then covers the screen with one quad. drawPressure runs the same path with PressurePass set,
 * only for very young hits, and only while the WARP setting is on.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.ScreenSceneCapture;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Shared scene-depth impact distortion for the entire blast cohort. */
final class StarfallImpactField {
    /**
     * energy stays at 1 for ages up to 0.18, then decays as exp(-1.1·(age−0.18)), scaled by a
     * smoothstep fade that reaches zero at 2.6. For age 2.1: exp(−2.112)≈0.121 times fade
     * 1−0.5=0.5 gives ≈0.06.
     */
    record Hit(Vec3 center, double radius, double age) {
        double energy() {
            return Math.exp(-Math.max(0, age - .18) * 1.1)
                * (1 - smooth(1.6, 2.6, age));
        }
    }

    private StarfallImpactField() {
    }

    /**
     * Clamped smoothstep. It gives 0 at or below lo and 1 at or above hi, with the cubic 3v²−2v³
     * between; for x midway, v=0.5 gives 0.5.
     */
    private static double smooth(double lo, double hi, double x) {
        double value = Math.max(0, Math.min(1, (x - lo) / (hi - lo)));
        return value * value * (3 - 2 * value);
    }

    static List<Hit> sample(List<SageStarfallEntity> scenes, double time, Vec3 debugCenter, double debugAge) {
        var hits = new ArrayList<Hit>();
        for (var scene : scenes) {
            // started() and every impact tick are both divided by 20, so each hit's age is the
            // scene age minus that meteor's own impact offset, in the same units as the 0.18, 2.6
            // and .265 thresholds.
            double age = (time - scene.started()) / 20.0;
            for (int round = 0; round < scene.rounds(); round++) {
                for (int meteor = 0; meteor < scene.perRound(); meteor++) {
                    add(hits, scene.landing(round, meteor), scene.blastRadius(),
                        age - scene.impactTick(round, meteor) / 20.0);
                }
            }
            // A finale adds ten tracked strikes; every landing of one strike shares that strike's
            // impact tick.
            if (scene.finale()) {
                for (int strike = 0; strike < 10; strike++) {
                    for (var center : scene.trackedLandings(strike))
                        add(hits, center, scene.blastRadius(), age - scene.trackedImpactTick(strike) / 20.0);
                }
            }
        }
        // The debug hit passes through add, so it is dropped when debugCenter is null or debugAge
        // falls outside [0, 2.6).
        add(hits, debugCenter, 12, debugAge);
        // Shader budget: keep only the eight most energetic hits.
        hits.sort(Comparator.comparingDouble(Hit::energy).reversed());
        // The list is sorted by descending energy and cut to at most eight, so weaker hits beyond
        // the uniform budget are discarded.
        return List.copyOf(hits.subList(0, Math.min(8, hits.size())));
    }

    private static void add(List<Hit> hits, Vec3 center, double radius, double age) {
        // Rejects hits that have not landed yet (negative age) and hits at 2.6 or older, where the
        // fade has already driven energy to zero.
        if (center != null && age >= 0 && age < 2.6) hits.add(new Hit(center, radius, age));
    }

    static void draw(List<Hit> hits, Matrix4f view, Matrix4f projection, Vec3 camera) {
        draw(hits, view, projection, camera, false);
    }

    static void drawPressure(List<Hit> hits, Matrix4f view, Matrix4f projection, Vec3 camera) {
        if (!SpellVisualConfig.WARP.get()) return;
        // Only hits with age strictly between 0 and .265 take part, drawn from the already trimmed
        // list.
        draw(hits.stream().filter(h -> h.age() > 0 && h.age() < .265).toList(),
            view, projection, camera, true);
    }

    private static void draw(List<Hit> hits, Matrix4f view, Matrix4f projection, Vec3 camera,
                             boolean pressure) {
        ShaderInstance shader = StarfallShaders.impactField;
        int depth = ProjectileEffectBatch.readableDepth(false);
        // An empty list, a missing shader, no readable depth texture or an active mirror capture
        // skips the whole pass.
        if (hits.isEmpty() || shader == null || depth <= 0 || MirrorReflectionRenderer.isCapturing()) return;
        RenderTarget world = WorldEffectDepth.target();
        // The quad is drawn only while the world effect target is the bound draw framebuffer,
        // queried straight from GL state.
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != world.f_83920_) return;
        // Skip when the bound framebuffer writes to extra color attachments.
        for (int buffer = 1; buffer < GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS); buffer++)
            if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + buffer) != 0) return;
        // The early return at the Scene bind still closes the render state, because it sits inside
        // try-with-resources.
        try (var state = new EffectRenderState()) {
            // World's current colour is captured before binding, so the Scene sampler reads a
            // snapshot of the target being drawn into.
            ScreenSceneCapture.capture(world);
            RenderSystem.setShader(() -> shader);
            var resolution = shader.m_173356_("Resolution");
            if (!ScreenSceneCapture.bind(shader, "Scene", resolution)) return;
            shader.m_173350_("SceneDepth", depth);
            shader.m_173356_("InverseProjection").m_5679_(new Matrix4f(projection).invert());
            shader.m_173356_("InverseView").m_5679_(new Matrix4f(view).invert());
            shader.m_173356_("View").m_5679_(view);
            shader.m_173356_("Projection").m_5679_(projection);
            shader.m_173356_("PressurePass").m_5985_(pressure ? 1 : 0);
            shader.m_173356_("HitCount").m_5985_(hits.size());
            shader.m_173356_("WarpEnabled").m_5985_(SpellVisualConfig.WARP.get() ? 1 : 0);
            // All eight slots are always written. Unused slots get a zero offset, radius 0 and age
            // 3, which is past the 2.6 cutoff sample uses.
            for (int index = 0; index < 8; index++) {
                Hit hit = index < hits.size() ? hits.get(index) : null;
                // Centres are sent relative to the camera, so the float uniforms hold small values
                // instead of absolute world coordinates.
                var relative = hit == null ? Vec3.f_82478_ : hit.center().m_82546_(camera);
                shader.m_173356_("Hit" + index)
                    .m_5805_((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_,
                        hit == null ? 0 : (float) hit.radius());
                shader.m_173356_("Age" + index).m_5985_(hit == null ? 3 : (float) hit.age());
            }
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
            // Four corners of the clip-space square −1..1, drawn as a triangle strip, cover the
            // whole viewport.
            builder.m_5483_(-1, -1, 0).m_5752_();
            builder.m_5483_(1, -1, 0).m_5752_();
            builder.m_5483_(-1, 1, 0).m_5752_();
            builder.m_5483_(1, 1, 0).m_5752_();
            BufferUploader.m_231202_(builder.m_231175_());
            // Both samplers are reset to unit 0 after the draw, before the final shader call.
            shader.m_173350_("Scene", 0);
            shader.m_173350_("SceneDepth", 0);
            shader.m_173362_();
        }
    }
}

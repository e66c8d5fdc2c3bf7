/*
 * Gathers the starfall impacts that are still active, plus an optional debug impact, and draws
 * them in one full-screen shader pass over the main render target. sample turns each scene's
 * landings and impact ticks into Hit values aged in seconds and returns up to eight of them,
 * strongest first. draw and drawPressure both pass that list to the private draw. The pressure
 * variant runs only when the warp setting is on, and only for hits in their first 0.265 s.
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

final class StarfallImpactField {
    record Hit(Vec3 center, double radius, double age) {
        /**
         * Energy holds at 1 for the first 0.18 s and then decays exponentially, so age 1.18 gives
         * about 0.33. It fades to 0 between 1.6 and 2.6 s, which is also the cut-off add applies.
         */
        double energy() { return Math.exp(-Math.max(0, age - 0.18) * 1.10) * (1 - smooth(1.6, 2.6, age)); }
    }
    private StarfallImpactField() {}
    private static double smooth(double a, double b, double x) {
        // Clamped smoothstep: 0 at or below a, 1 at or above b, with zero slope at both ends.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }
    static List<Hit> sample(List<SageStarfallEntity> scenes, double tick, Vec3 debugCenter, double debugAge) {
        List<Hit> hits = new ArrayList<>();
        for (SageStarfallEntity scene : scenes) {
            // Tick counts become seconds by dividing by 20. Each landing's age is the scene age
            // minus its own impact tick.
            double age = (tick - scene.started()) / 20.0;
            for (int round = 0; round < scene.rounds(); ++round) {
                for (int cell = 0; cell < scene.perRound(); ++cell) {
                    add(hits, scene.landing(round, cell), scene.blastRadius(),
                            age - scene.impactTick(round, cell) / 20.0);
                }
            }
            // Finale scenes add exactly ten tracked landings on top of the round grid, all using
            // the scene's blast radius.
            if (scene.finale()) {
                for (int track = 0; track < 10; ++track) {
                    add(hits, scene.trackedLanding(track), scene.blastRadius(),
                            age - scene.trackedImpactTick(track) / 20.0);
                }
            }
        }
        // The debug hit is always offered, but add drops it when debugCenter is null or debugAge
        // falls outside [0, 2.6).
        add(hits, debugCenter, 12, debugAge);
        // Sorts the strongest first and keeps at most eight, which matches the eight hit slots
        // that draw fills. The returned list is unmodifiable.
        hits.sort(Comparator.comparingDouble(Hit::energy).reversed());
        return List.copyOf(hits.subList(0, Math.min(8, hits.size())));
    }
    private static void add(List<Hit> hits, Vec3 center, double radius, double age) {
        // Rejects null centers, impacts not yet reached (negative age) and impacts at or past 2.6
        // s, where energy would be zero.
        if (center != null && age >= 0 && age < 2.6) hits.add(new Hit(center, radius, age));
    }
    static void draw(List<Hit> hits, Matrix4f view, Matrix4f projection, Vec3 camera) {
        draw(hits, view, projection, camera, false);
    }
    static void drawPressure(List<Hit> hits, Matrix4f view, Matrix4f projection, Vec3 camera) {
        if (!SpellVisualConfig.WARP.get()) return;
        draw(hits.stream().filter(hit -> hit.age() > 0
                && hit.age() < 0.265).toList(), view, projection, camera, true);
    }
    private static void draw(List<Hit> hits, Matrix4f view, Matrix4f projection, Vec3 camera, boolean pressure) {
        ShaderInstance shader = StarfallShaders.impactField;
        int depth = ProjectileEffectBatch.readableDepth(false);
        if (hits.isEmpty() || shader == null || depth <= 0
                || MirrorReflectionRenderer.isCapturing()) return;
        RenderTarget target = WorldEffectDepth.target();
        // Only draw into the main target, and only while a single draw buffer is active.
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != target.f_83920_) return;
        for (int unit = 1; unit < GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS); ++unit) {
            if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + unit) != 0) return;
        }
        try (EffectRenderState ignored = new EffectRenderState()) {
            // capture runs before bind. If bind reports failure, the pass is abandoned before any
            // geometry is sent.
            ScreenSceneCapture.capture(target);
            RenderSystem.setShader(() -> shader);
            if (!ScreenSceneCapture.bind(shader, "Scene",
                    shader.m_173356_("Resolution"))) return;
            shader.m_173350_("SceneDepth", depth);
            shader.m_173356_("InverseProjection").m_5679_(new Matrix4f(projection).invert());
            shader.m_173356_("InverseView").m_5679_(new Matrix4f(view).invert());
            shader.m_173356_("View").m_5679_(view);
            shader.m_173356_("Projection").m_5679_(projection);
            shader.m_173356_("PressurePass").m_5985_(pressure ? 1 : 0);
            shader.m_173356_("HitCount").m_5985_(hits.size());
            shader.m_173356_("WarpEnabled").m_5985_(SpellVisualConfig.WARP.get() ? 1 : 0);
            // All eight slots are written on every call, so values from an earlier call do not
            // linger. Unused slots get a zero vector with radius 0 and age 3, beyond the 2.6 s
            // limit that sample enforces.
            for (int i = 0; i < 8; ++i) {
                Hit hit = i < hits.size() ? hits.get(i) : null;
                // Centers are sent relative to the camera, so the float cast loses less precision
                // far from the world origin.
                Vec3 relative = hit == null ? Vec3.f_82478_ : hit.center().m_82546_(camera);
                shader.m_173356_("Hit" + i).m_5805_(
                        (float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_,
                        hit == null ? 0 : (float) hit.radius());
                shader.m_173356_("Age" + i).m_5985_(hit == null ? 3 : (float) hit.age());
            }
            // With blending and depth testing off, the quad replaces the covered pixels with the
            // shader's output whatever the scene depth.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
            b.m_5483_(-1, -1, 0).m_5752_();
            b.m_5483_(1, -1, 0).m_5752_();
            b.m_5483_(-1, 1, 0).m_5752_();
            b.m_5483_(1, 1, 0).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
            // Both sampler slots are reset to 0 after drawing, so the scene and depth textures are
            // not left attached to the shader.
            shader.m_173350_("Scene", 0);
            shader.m_173350_("SceneDepth", 0);
            shader.m_173362_();
        }
    }
}

/*
 * Renders the starfall impact distortion as a screen-space shader pass limited to the screen area
 * the hits cover. sample gathers meteor landings from the given starfall entities plus an optional
 * debug point, turns tick times into ages in seconds, and keeps the eight highest-energy hits.
 * draw and drawPressure project those hits to a padded normalized-device rectangle with
 * projectBounds, copy the current scene, upload the hits as camera-relative uniforms and draw one
 * quad over that rectangle. The two static scratch matrices are shared by every draw call and
 * overwritten each time.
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
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class StarfallImpactField {
    /**
     * Rectangle covering all of normalized device space, returned whenever a hit cannot be bounded
     * by its own rectangle.
     */
    private static final float[] FULL_SCREEN = {-1.0F, -1.0F, 1.0F, 1.0F};
    /**
     * Uniform names for the eight hit slots; sample and projectBounds cap their lists at eight to
     * match.
     */
    private static final String[] HIT_NAMES = {"Hit0", "Hit1", "Hit2", "Hit3", "Hit4", "Hit5", "Hit6", "Hit7"};
    private static final String[] AGE_NAMES = {"Age0", "Age1", "Age2", "Age3", "Age4", "Age5", "Age6", "Age7"};
    private static final Matrix4f SCRATCH_INV_PROJ = new Matrix4f();
    private static final Matrix4f SCRATCH_INV_VIEW = new Matrix4f();
    /**
     * One impact: world-space center, blast radius in blocks, and seconds elapsed since it landed.
     */
    record Hit(Vec3 center, double radius, double age) {
        /**
         * Energy holds at 1 for the first 0.18 s, then decays exponentially and is faded to zero
         * between 1.6 s and 2.6 s; for example age 2.1 gives exp(-1.92 * 1.1) ≈ 0.12 times 0.5,
         * about 0.06.
         */
        double energy() {
            return Math.exp(-Math.max(0, age - 0.18) * 1.1)
                * (1 - smooth(1.6, 2.6, age));
        }
    }

    private StarfallImpactField() {
    }

    /**
     * Clamped smoothstep: 0 at or below a, 1 at or above b, with zero slope at both ends; b must
     * differ from a.
     */
    private static double smooth(double a, double b, double t) {
        double x = Math.max(0, Math.min(1, (t - a) / (b - a)));
        return x * x * (3 - 2 * x);
    }

    static List<Hit> sample(List<SageStarfallEntity> scenes, double now, Vec3 debug,
            double debugAge) {
        List<Hit> hits = new ArrayList<>();
        for (SageStarfallEntity scene : scenes) {
            // Ticks are divided by 20 to give seconds, so each hit's age is the time since its own
            // impact tick.
            double seconds = (now - scene.started()) / 20.0;
            for (int r = 0; r < scene.rounds(); r++) {
                for (int m = 0; m < scene.perRound(); m++) {
                    add(hits, scene.landing(r, m), scene.blastRadius(),
                        seconds - scene.impactTick(r, m) / 20.0);
                }
            }

            // Finale scenes add ten more rounds of tracked landings, where every point in a round
            // shares one impact tick.
            if (scene.finale()) {
                for (int r = 0; r < 10; r++) {
                    for (Vec3 point : scene.trackedLandings(r)) {
                        add(hits, point, scene.blastRadius(),
                            seconds - scene.trackedImpactTick(r) / 20.0);
                    }
                }
            }
        }

        // The debug point uses a fixed 12-block radius and is dropped by add when null or out of
        // the age range.
        add(hits, debug, 12.0, debugAge);
        // Energy only falls as age grows, so this puts the newest impacts first before the list is
        // cut to eight.
        hits.sort(Comparator.comparingDouble(Hit::energy).reversed());
        return List.copyOf(hits.subList(0, Math.min(8, hits.size())));
    }

    private static void add(List<Hit> hits, Vec3 center, double radius, double age) {
        // Negative ages are impacts still to come and ages from 2.6 s on have zero energy, so
        // neither is kept.
        if (center != null && age >= 0 && age < 2.6) {
            hits.add(new Hit(center, radius, age));
        }
    }

    static void draw(List<Hit> hits, Matrix4f view, Matrix4f projection, Vec3 camera) {
        draw(hits, view, projection, camera, false);
    }

    static void drawPressure(List<Hit> hits, Matrix4f view, Matrix4f projection, Vec3 camera) {
        if (!SpellVisualConfig.WARP.get()) {
            return;
        }

        // Keeps hits in their first 0.265 s after impact; the list is allocated only once a match
        // is found, so a frame with none allocates nothing.
        List<Hit> active = null;
        for (int i = 0; i < hits.size(); i++) {
            Hit hit = hits.get(i);
            if (hit.age() > 0 && hit.age() < 0.265) {
                if (active == null) {
                    active = new ArrayList<>(hits.size());
                }
                active.add(hit);
            }
        }

        if (active != null) {
            draw(active, view, projection, camera, true);
        }
    }

    /**
     * Returns the union of the hits' padded screen rectangles as {minX, minY, maxX, maxY} in
     * normalized device coordinates, null when no hit is visible, or FULL_SCREEN when a hit
     * contains the camera, reaches the near plane or gives non-finite values.
     */
    static float[] projectBounds(List<Hit> hits, Matrix4f view, Matrix4f projection,
            Vec3 camera, boolean pressure) {
        if (hits.isEmpty()) {
            return null;
        }

        // Starting inverted means a union with no contributing hit fails the final min < max test
        // and returns null.
        float minX = 2;
        float minY = 2;
        float maxX = -2;
        float maxY = -2;
        float ndcPad = pressure ? 0.04F : 0.025F;
        // The pressure pass bounds a cube 1.5 times the blast radius, raised by 0.08 blocks; the
        // normal pass uses 1.95 times the radius.
        float radiusScale = pressure ? 0.375F * 4 : 1.95F;
        double yOffset = pressure ? 0.32 / 4 : 0;

        Vector3f vp = new Vector3f();
        Vector4f clip = new Vector4f();
        int count = Math.min(8, hits.size());
        for (int i = 0; i < count; i++) {
            Hit hit = hits.get(i);
            double r = hit.radius() * radiusScale;
            if (!Double.isFinite(r) || r <= 0) {
                continue;
            }

            // Offsets are already camera-relative, which is why only the view rotation
            // (transformDirection) is applied below.
            double dx = hit.center().f_82479_ - camera.f_82479_;
            double dy = hit.center().f_82480_ + yOffset - camera.f_82480_;
            double dz = hit.center().f_82481_ - camera.f_82481_;
            if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) {
                return FULL_SCREEN;
            }

            // The camera is inside or within half a block of the hit's cube: radius 4 in the
            // normal pass gives r = 7.8, so offsets up to 8.3 on every axis cover the whole
            // screen.
            if (Math.abs(dx) <= r + 0.5 && Math.abs(dy) <= r + 0.5 && Math.abs(dz) <= r + 0.5) {
                return FULL_SCREEN;
            }

            // Project each hit's bounding cube on its own: hits wholly behind the camera are skipped,
            // hits reaching the near plane force a full-screen pass.
            boolean allBehind = true;
            boolean anyNear = false;
            float hitMinX = Float.POSITIVE_INFINITY;
            float hitMinY = Float.POSITIVE_INFINITY;
            float hitMaxX = Float.NEGATIVE_INFINITY;
            float hitMaxY = Float.NEGATIVE_INFINITY;
            for (int c = 0; c < 8; c++) {
                float cx = (float) (dx + ((c & 1) == 0 ? -r : r));
                float cy = (float) (dy + ((c & 2) == 0 ? -r : r));
                float cz = (float) (dz + ((c & 4) == 0 ? -r : r));
                view.transformDirection(vp.set(cx, cy, cz));
                if (!vp.isFinite()) {
                    return FULL_SCREEN;
                }
                // View space looks down negative z, so a corner with negative z is in front of the
                // camera.
                if (vp.z < 0) {
                    allBehind = false;
                }
                // Corners within 0.25 blocks of the eye or behind it would divide by a tiny or
                // negative w, so the hit is drawn full screen instead.
                if (vp.z >= -0.25F) {
                    anyNear = true;
                }
            }

            if (allBehind) {
                continue;
            }

            if (anyNear) {
                return FULL_SCREEN;
            }

            for (int c = 0; c < 8; c++) {
                float cx = (float) (dx + ((c & 1) == 0 ? -r : r));
                float cy = (float) (dy + ((c & 2) == 0 ? -r : r));
                float cz = (float) (dz + ((c & 4) == 0 ? -r : r));
                view.transformDirection(vp.set(cx, cy, cz));
                projection.transform(clip.set(vp.x, vp.y, vp.z, 1));
                if (!Float.isFinite(clip.w) || clip.w <= 0.0001F
                        || !Float.isFinite(clip.x) || !Float.isFinite(clip.y)) {
                    return FULL_SCREEN;
                }

                float nx = clip.x / clip.w;
                float ny = clip.y / clip.w;
                if (nx < hitMinX) {
                    hitMinX = nx;
                }
                if (nx > hitMaxX) {
                    hitMaxX = nx;
                }
                if (ny < hitMinY) {
                    hitMinY = ny;
                }
                if (ny > hitMaxY) {
                    hitMaxY = ny;
                }
            }

            // Pad and clamp to the screen; a hit wholly off one edge ends with min at or above max
            // and is skipped.
            hitMinX = Math.max(-1, hitMinX - ndcPad);
            hitMinY = Math.max(-1, hitMinY - ndcPad);
            hitMaxX = Math.min(1, hitMaxX + ndcPad);
            hitMaxY = Math.min(1, hitMaxY + ndcPad);
            if (hitMinX >= hitMaxX || hitMinY >= hitMaxY) {
                continue;
            }

            if (hitMinX < minX) {
                minX = hitMinX;
            }
            if (hitMinY < minY) {
                minY = hitMinY;
            }
            if (hitMaxX > maxX) {
                maxX = hitMaxX;
            }
            if (hitMaxY > maxY) {
                maxY = hitMaxY;
            }
        }

        if (minX >= maxX || minY >= maxY) {
            return null;
        }

        return new float[] { minX, minY, maxX, maxY };
    }

    private static void draw(List<Hit> hits, Matrix4f view, Matrix4f projection, Vec3 camera,
            boolean pressure) {
        ShaderInstance shader = StarfallShaders.impactField;
        // Nothing is drawn while a mirror reflection is being captured.
        if (hits.isEmpty() || shader == null || MirrorReflectionRenderer.isCapturing()) {
            return;
        }

        float[] bounds = projectBounds(hits, view, projection, camera, pressure);
        if (bounds == null) {
            return;
        }

        // A depth texture id of zero or less skips the pass.
        int depth = ProjectileEffectBatch.readableDepth(false);
        if (depth <= 0) {
            return;
        }

        // Only draw when the main target is bound and no extra draw buffers are attached.
        RenderTarget main = WorldEffectDepth.target();
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_) {
            return;
        }

        for (int i = 1; i < GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS); i++) {
            if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i) != 0) {
                return;
            }
        }

        try (EffectRenderState state = new EffectRenderState()) {
            // The scene is copied first because the quad is drawn back into the main target while
            // the shader samples the copy as Scene.
            ScreenSceneCapture.capture(main);
            RenderSystem.setShader(() -> shader);
            if (!ScreenSceneCapture.bind(shader, "Scene", shader.m_173356_("Resolution"))) {
                return;
            }

            shader.m_173350_("SceneDepth", depth);
            // Inverses are written into the shared scratch matrices, so no matrix is allocated per
            // draw.
            shader.m_173356_("InverseProjection").m_5679_(
                SCRATCH_INV_PROJ.set(projection).invert());
            shader.m_173356_("InverseView").m_5679_(SCRATCH_INV_VIEW.set(view).invert());
            shader.m_173356_("View").m_5679_(view);
            shader.m_173356_("Projection").m_5679_(projection);
            shader.m_173356_("PressurePass").m_5985_(pressure ? 1 : 0);
            shader.m_173356_("HitCount").m_5985_(hits.size());
            shader.m_173356_("WarpEnabled").m_5985_(
                SpellVisualConfig.WARP.get() ? 1 : 0);

            // All eight slots are written on every draw so slots left from an earlier call with
            // more hits are cleared; empty slots get zero radius and age 3, past the 2.6 s
            // lifetime that sample keeps.
            for (int i = 0; i < 8; i++) {
                Hit hit = i < hits.size() ? hits.get(i) : null;
                if (hit == null) {
                    shader.m_173356_(HIT_NAMES[i]).m_5805_(0, 0, 0, 0);
                    shader.m_173356_(AGE_NAMES[i]).m_5985_(3);
                } else {
                    // Centers go relative to the camera, with the radius in the fourth component.
                    shader.m_173356_(HIT_NAMES[i]).m_5805_(
                        (float) (hit.center().f_82479_ - camera.f_82479_),
                        (float) (hit.center().f_82480_ - camera.f_82480_),
                        (float) (hit.center().f_82481_ - camera.f_82481_), (float) hit.radius());
                    shader.m_173356_(AGE_NAMES[i]).m_5985_((float) hit.age());
                }
            }

            // With blending off the shader output replaces the covered pixels; depth test and
            // culling are off so the quad always covers its rectangle.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            // The four corners in strip order form two triangles over the bounds rectangle, with
            // the bounds used directly as positions.
            b.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
            float x0 = bounds[0];
            float y0 = bounds[1];
            float x1 = bounds[2];
            float y1 = bounds[3];
            b.m_5483_(x0, y0, 0).m_5752_();
            b.m_5483_(x1, y0, 0).m_5752_();
            b.m_5483_(x0, y1, 0).m_5752_();
            b.m_5483_(x1, y1, 0).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
            // Both samplers are reset to 0 after the draw.
            shader.m_173350_("Scene", 0);
            shader.m_173350_("SceneDepth", 0);
            shader.m_173362_();
        }
    }
}

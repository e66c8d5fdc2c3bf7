/*
 * Draws a translucent square boundary for the personal court in world space, for both the normal
 * level pass and a mirror pass that supplies its own camera and projection. Each frame it derives
 * four inset wall lines from the client court data's center and radius, picks a focus point, and
 * stops early unless some wall is within veil range. Wall veils and corner seams are then added as
 * quads to one shared buffer, tinted by a blend driven by the sky event director, and uploaded in
 * a single draw. Each distance becomes a smoothstep strength that scales the alpha and size of its
 * quad.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders the personal court boundary as proximity veils and corner seams.
 *
 * <p><b>Proximity veils</b> ({@link #addProximityVeils}) — when a wall nears the focus point, a
 * quad is drawn on that wall around the focus point. Its horizontal and vertical extent grows
 * with proximity and is clipped to the wall's horizontal extent and the world Y limits, so the
 * quads never scale up to full-box size.
 *
 * <p><b>Corner seams</b> ({@link #addProximityCornerSeams}) — two crossed vertical quads at each
 * of the four corners when the focus point is horizontally close to that corner.
 *
 * <p>All geometry is drawn with {@link ModRenderTypes#PERSONAL_COURT_WALL}.
 */
@OnlyIn(Dist.CLIENT)
public final class PersonalCourtBoundaryRenderer {

    /** Distance from the focus point to a wall at which veils begin to fade in. */
    static final double VEIL_TRIGGER_DIST = 38.0;
    /** Distance from the focus point at which veils are at full alpha and widest spread. */
    static final double VEIL_FULL_DIST = 2.0;
    /** Horizontal distance at which corner seams begin (full intensity at {@link #VEIL_FULL_DIST}). */
    static final double CORNER_SEAM_TRIGGER_DIST = 26.0;

    /**
     * Half the width of each crossed seam quad, so a seam spans 1.7 blocks across its corner.
     */
    private static final double SEAM_HALF_WIDTH = 0.85;
    /**
     * Pulls every wall inward from center plus or minus radius, so a radius 8 box around 100 has
     * walls at 92.06 and 107.94.
     */
    private static final double FACE_INSET      = 0.06;
    /**
     * Seam U runs from one below to one above this value, so from 9 to 11 across each seam quad.
     */
    private static final float SEAM_U_CENTER = 10.0f;
    /** World Y limits for corner seams and veil vertical clamp. */
    static final double WORLD_MIN_Y = -64.0;
    static final double WORLD_MAX_Y = 1080.0;

    /**
     * Neutral tint used when the sky color amount is 0; the COLOR_ values below are reached at
     * amount 1, with a linear blend between them.
     */
    private static final float MONO_R = 0.78f;
    private static final float MONO_G = 0.80f;
    private static final float MONO_B = 0.86f;
    private static final float COLOR_R = 0.62f;
    private static final float COLOR_G = 0.38f;
    private static final float COLOR_B = 1.0f;

    private PersonalCourtBoundaryRenderer() {}

    /**
     * Entry point for the normal level render stage, using the event's camera and projection.
     */
    public static void render(RenderLevelStageEvent event) {
        renderInternal(event.getCamera(), event.getProjectionMatrix());
    }

    /**
     * Same drawing for a reflection, using the camera and oblique projection that the mirror pass
     * supplies.
     */
    public static void renderForMirror(Camera reflectionCamera, Matrix4f obliqueProjection) {
        renderInternal(reflectionCamera, obliqueProjection);
    }

    private static void renderInternal(Camera camera, Matrix4f projectionMatrix) {
        // Nothing is drawn until client court data exists and its boundary is switched on.
        if (!ClientPersonalCourtData.isPresent()) return;
        if (!ClientPersonalCourtData.isBoundaryActive()) return;

        BlockPos center = ClientPersonalCourtData.center();
        int radius = ClientPersonalCourtData.radius();
        // A zero or negative radius leaves no box to draw.
        if (radius <= 0) return;

        Vec3 focus = resolveFocusPoint(camera);

        double x0 = center.m_123341_() - radius + FACE_INSET;
        double x1 = center.m_123341_() + radius - FACE_INSET;
        double z0 = center.m_123343_() - radius + FACE_INSET;
        double z1 = center.m_123343_() + radius - FACE_INSET;
        // Guards against a box that collapses to nothing after the inset.
        if (x0 >= x1 || z0 >= z1) return;

        // Returns before any render state is touched or any buffer is started when no wall is
        // close enough to show a veil.
        if (!hasVisibleBoundary(x0, x1, z0, z1, focus)) return;

        // The sky color amount is clamped to 0..1 before blending, so 0.5 gives r = 0.78 + 0.5 ×
        // (0.62 − 0.78) = 0.70.
        float colorAmount = Mth.m_14036_(PersonalCourtSkyEventDirector.skyColorAmount(), 0f, 1f);
        float r = Mth.m_14179_(colorAmount, MONO_R, COLOR_R);
        float g = Mth.m_14179_(colorAmount, MONO_G, COLOR_G);
        float b = Mth.m_14179_(colorAmount, MONO_B, COLOR_B);

        WorldBoxRenderer.MatrixContext ctx =
                WorldBoxRenderer.prepareMatrices(camera, projectionMatrix);
        RenderType wall = ModRenderTypes.PERSONAL_COURT_WALL;
        // Render type setup happens before the try, and its matching teardown runs in finally, so
        // state is reset even if building the geometry throws.
        wall.m_110185_();
        try {
            Tesselator tesselator = Tesselator.m_85913_();
            BufferBuilder builder = tesselator.m_85915_();
            // Veils and seams share this one quad batch, so both are drawn in a single upload with
            // the same render state.
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

            addProximityVeils(builder, x0, x1, z0, z1, focus, r, g, b);
            addProximityCornerSeams(builder, x0, x1, z0, z1, focus, r, g, b);

            // Finishing and uploading the buffer issues the draw, so it must come after both add
            // calls.
            BufferUploader.m_231202_(builder.m_231175_());

        } finally {
            wall.m_110188_();
            // Depth test, depth writes and the depth function are set explicitly after the render
            // type teardown, so later rendering starts from these values.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // GL_LEQUAL
            RenderSystem.depthFunc(515);
            // Hands back the matrix state captured by prepareMatrices; this is the last restore
            // step.
            WorldBoxRenderer.restoreMatrices(ctx);
        }
    }

    /**
     * True when any wall is within surface-rendering distance. Isolated corner seams do not
     * trigger a render pass on their own.
     */
    private static boolean hasVisibleBoundary(double x0, double x1, double z0, double z1, Vec3 focus) {
        return wallDistanceX(x0, z0, z1, focus) < VEIL_TRIGGER_DIST
            || wallDistanceX(x1, z0, z1, focus) < VEIL_TRIGGER_DIST
            || wallDistanceZ(z0, x0, x1, focus) < VEIL_TRIGGER_DIST
            || wallDistanceZ(z1, x0, x1, focus) < VEIL_TRIGGER_DIST;
    }

    /** Prefers a point at about mid-height of the client player; falls back to the camera position. */
    private static Vec3 resolveFocusPoint(Camera camera) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            return new Vec3(player.m_20185_(),
                player.m_20186_() + player.m_20206_() * 0.55,
                player.m_20189_());
        }
        return camera.m_90583_();
    }

    // ================================================================== corner seams

    private static void addProximityCornerSeams(BufferBuilder builder,
                                                double x0, double x1,
                                                double z0, double z1,
                                                Vec3 focus,
                                                float r, float g, float b) {
        // Each corner pairs one X wall line with one Z wall line, giving one seam per corner.
        double[][] corners = {{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}};
        for (double[] c : corners) {
            double cx = c[0];
            double cz = c[1];
            // Only horizontal distance counts, so height above or below the corner does not weaken
            // a seam.
            double horizDist = Math.hypot(focus.f_82479_ - cx, focus.f_82481_ - cz);
            double proximity = proximityStrength(horizDist, CORNER_SEAM_TRIGGER_DIST, VEIL_FULL_DIST);
            float alpha = seamAlpha(proximity);
            // Near-zero alpha is skipped so distant corners add no vertices.
            if (alpha <= 0.001f) continue;

            // As proximity goes from 0 to 1, seams grow from 10 to 26 blocks above and below the
            // focus, clipped to the world Y limits.
            double halfY = 10.0 + 16.0 * proximity;
            double[] ySpan = clippedSpan(focus.f_82480_, halfY, WORLD_MIN_Y, WORLD_MAX_Y);
            if (ySpan == null) continue;

            // This quad lies along X through the corner and the next lies along Z, so together
            // they form an X when seen from above.
            quad(builder,
                cx - SEAM_HALF_WIDTH, ySpan[0], cz, SEAM_U_CENTER - 1f, (float) ySpan[2],
                cx + SEAM_HALF_WIDTH, ySpan[0], cz, SEAM_U_CENTER + 1f, (float) ySpan[2],
                cx + SEAM_HALF_WIDTH, ySpan[1], cz, SEAM_U_CENTER + 1f, (float) ySpan[3],
                cx - SEAM_HALF_WIDTH, ySpan[1], cz, SEAM_U_CENTER - 1f, (float) ySpan[3],
                r, g, b, alpha);
            quad(builder,
                cx, ySpan[0], cz - SEAM_HALF_WIDTH, SEAM_U_CENTER - 1f, (float) ySpan[2],
                cx, ySpan[0], cz + SEAM_HALF_WIDTH, SEAM_U_CENTER + 1f, (float) ySpan[2],
                cx, ySpan[1], cz + SEAM_HALF_WIDTH, SEAM_U_CENTER + 1f, (float) ySpan[3],
                cx, ySpan[1], cz - SEAM_HALF_WIDTH, SEAM_U_CENTER - 1f, (float) ySpan[3],
                r, g, b, alpha);
        }
    }

    // ================================================================== proximity veils

    private static void addProximityVeils(BufferBuilder builder,
                                          double x0, double x1,
                                          double z0, double z1,
                                          Vec3 focus,
                                          float r, float g, float b) {
        // Each wall is checked on its own, so up to four veils can draw when the focus is near
        // several walls.
        addXWallVeil(builder, x0, z0, z1, focus, r, g, b);
        addXWallVeil(builder, x1, z0, z1, focus, r, g, b);
        addZWallVeil(builder, z0, x0, x1, focus, r, g, b);
        addZWallVeil(builder, z1, x0, x1, focus, r, g, b);
    }

    private static void addXWallVeil(BufferBuilder builder,
                                     double wallX,
                                     double z0, double z1,
                                     Vec3 focus,
                                     float r, float g, float b) {
        // Distance is measured to the wall segment, not the infinite plane, so moving past the end
        // of a wall fades its veil.
        double dist3D = wallDistanceX(wallX, z0, z1, focus);
        double proximity = proximityStrength(dist3D, VEIL_TRIGGER_DIST, VEIL_FULL_DIST);
        float alpha = veilAlpha(proximity);
        if (alpha <= 0.001f) return;

        // At proximity 0.5 the veil extends 23 blocks sideways and 19 vertically on each side of
        // the focus, before clipping to the wall and the world limits.
        double halfH = 12.0 + 22.0 * proximity;
        double halfY = 10.0 + 18.0 * proximity;
        // Clipping to z0..z1 keeps the veil inside the corners; the uv values from clippedSpan
        // stay relative to the focus, so the texture stays anchored on the focus as the quad is
        // cut.
        double[] zSpan = clippedSpan(focus.f_82481_, halfH, z0, z1);
        double[] ySpan = clippedSpan(focus.f_82480_, halfY, WORLD_MIN_Y, WORLD_MAX_Y);
        if (zSpan == null || ySpan == null) return;

        // Vertices go round the rectangle, bottom edge then top edge, with U taken from the
        // horizontal span and V from the vertical one.
        quad(builder,
            wallX, ySpan[0], zSpan[0], (float) zSpan[2], (float) ySpan[2],
            wallX, ySpan[0], zSpan[1], (float) zSpan[3], (float) ySpan[2],
            wallX, ySpan[1], zSpan[1], (float) zSpan[3], (float) ySpan[3],
            wallX, ySpan[1], zSpan[0], (float) zSpan[2], (float) ySpan[3],
            r, g, b, alpha);
    }

    /**
     * Mirrors addXWallVeil for walls of fixed Z, using X for the horizontal span.
     */
    private static void addZWallVeil(BufferBuilder builder,
                                     double wallZ,
                                     double x0, double x1,
                                     Vec3 focus,
                                     float r, float g, float b) {
        double dist3D = wallDistanceZ(wallZ, x0, x1, focus);
        double proximity = proximityStrength(dist3D, VEIL_TRIGGER_DIST, VEIL_FULL_DIST);
        float alpha = veilAlpha(proximity);
        if (alpha <= 0.001f) return;

        double halfH = 12.0 + 22.0 * proximity;
        double halfY = 10.0 + 18.0 * proximity;
        double[] xSpan = clippedSpan(focus.f_82479_, halfH, x0, x1);
        double[] ySpan = clippedSpan(focus.f_82480_, halfY, WORLD_MIN_Y, WORLD_MAX_Y);
        if (xSpan == null || ySpan == null) return;

        quad(builder,
            xSpan[0], ySpan[0], wallZ, (float) xSpan[2], (float) ySpan[2],
            xSpan[1], ySpan[0], wallZ, (float) xSpan[3], (float) ySpan[2],
            xSpan[1], ySpan[1], wallZ, (float) xSpan[3], (float) ySpan[3],
            xSpan[0], ySpan[1], wallZ, (float) xSpan[2], (float) ySpan[3],
            r, g, b, alpha);
    }

    private static double wallDistanceX(double wallX, double z0, double z1, Vec3 focus) {
        // Combines the perpendicular distance to the wall line with how far the focus lies beyond
        // the segment's ends; 4 off the wall and 3 past z1 gives hypot(4, 3) = 5, while inside the
        // z range it is just 4.
        double distX = Math.abs(focus.f_82479_ - wallX);
        double clampedZ = clamp(focus.f_82481_, z0, z1);
        return Math.hypot(distX, focus.f_82481_ - clampedZ);
    }

    private static double wallDistanceZ(double wallZ, double x0, double x1, Vec3 focus) {
        double distZ = Math.abs(focus.f_82481_ - wallZ);
        double clampedX = clamp(focus.f_82479_, x0, x1);
        return Math.hypot(distZ, focus.f_82479_ - clampedX);
    }

    /**
     * Squaring makes veils ease in: proximity 0.5 gives 0.25 × 0.92 = 0.23, and the peak alpha is
     * 0.92.
     */
    static float veilAlpha(double proximity) {
        if (proximity <= 0.0) return 0f;
        double p = Math.min(1.0, proximity);
        return (float) (p * p * 0.92);
    }

    /**
     * Same curve as veilAlpha but with a peak of 0.48, so seams stay fainter than veils.
     */
    static float seamAlpha(double proximity) {
        if (proximity <= 0.0) return 0f;
        double p = Math.min(1.0, proximity);
        return (float) (p * p * 0.48);
    }

    /**
     * Maps {@code distance} to [0,1]: 0 at {@code triggerDist}, 1 at {@code fullDist}, with
     * smoothstep so intensity eases in rather than snapping on.
     */
    static double proximityStrength(double distance, double triggerDist, double fullDist) {
        // Between the two limits, distance 20 with trigger 38 and full 2 gives t = 18 / 36 = 0.5
        // and a smoothstep of 0.5 × 0.5 × 2 = 0.5.
        if (distance >= triggerDist) return 0.0;
        if (distance <= fullDist) return 1.0;
        double t = (triggerDist - distance) / (triggerDist - fullDist);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Clips a span of {@code halfSize} around {@code center} to the given bounds. Returns
     * {@code {min, max, uvMin, uvMax}} with the uv values relative to the center in units of
     * {@code halfSize}, or {@code null} when nothing visible remains.
     */
    static double[] clippedSpan(double center, double halfSize, double boundMin, double boundMax) {
        double rawMin = center - halfSize;
        double rawMax = center + halfSize;
        double lo = Math.max(rawMin, boundMin);
        double hi = Math.min(rawMax, boundMax);
        // An empty or inverted overlap returns null, which every caller treats as nothing to draw.
        if (lo >= hi) return null;
        // Center 5, half size 10 and bounds 0..100 give a raw span of −5..15, clipped to 0..15,
        // with uv −0.5..1.0. halfSize must be non-zero; every call here passes at least 10.
        double uvLo = (lo - center) / halfSize;
        double uvHi = (hi - center) / halfSize;
        return new double[] {lo, hi, uvLo, uvHi};
    }

    private static double clamp(double value, double lo, double hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    private static void quad(BufferBuilder builder,
                             double ax, double ay, double az, float au, float av,
                             double bx, double by, double bz, float bu, float bv,
                             double cx, double cy, double cz, float cu, float cv,
                             double dx, double dy, double dz, float du, float dv,
                             float r, float g, float b, float a) {
        // Each vertex writes position, color and texture coordinate and then ends; this order must
        // match the vertex format passed to the begin call in renderInternal.
        builder.m_5483_(ax, ay, az).m_85950_(r, g, b, a).m_7421_(au, av).m_5752_();
        builder.m_5483_(bx, by, bz).m_85950_(r, g, b, a).m_7421_(bu, bv).m_5752_();
        builder.m_5483_(cx, cy, cz).m_85950_(r, g, b, a).m_7421_(cu, cv).m_5752_();
        builder.m_5483_(dx, dy, dz).m_85950_(r, g, b, a).m_7421_(du, dv).m_5752_();
    }
}

/*
 * Draws a short-lived preview of a set of cut planes as glowing, camera-facing strips in the
 * world, driven by a time in seconds. planes places the fixed SPECS table in a frame built from
 * the eye and look direction. render prefers the planes held by the GalesWakeCutVolumeCells event
 * when that event's origin equals the eye. For each plane, render clips a line along its tangent
 * against every other plane and tags each piece with a side bitmask. It then spreads the pieces
 * along the plane normals and, after 1.15 s, lets them drift and fall. All vertices go
 * camera-relative into one triangle batch that is drawn once at the end.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

public final class GalesWakeCutVolumePreview {
    /**
     * Set after the first draw at or past 0.35 s has been logged; nothing here clears it, so the
     * message is written at most once while the class is loaded.
     */
    private static boolean drawLogged;

    /**
     * One row per plane in the local frame used by axis (x right, y up, positive z behind the
     * eye): anchor point, normal, tangent, then {onset in seconds, power}. Row order is the bit
     * index used in segment masks, and it decides which rows (0, 3, 5) get the dark band.
     */
    private static final double[][][] SPECS = {
            {{-1.8, 2.2, 1.8}, {0.17, 0.91, 0.37}, {0.97, -0.23, 0.12}, {0.10, 1.00}},
            {{2.1, 3.5, -1.0}, {0.83, -0.24, 0.51}, {0.16, 0.97, 0.20}, {0.18, 0.48}},
            {{-0.8, 1.1, -3.8}, {-0.40, 0.67, 0.62}, {0.82, 0.54, -0.05}, {0.25, 0.28}},
            {{1.2, 2.8, 3.1}, {0.61, 0.69, -0.39}, {0.72, -0.39, 0.53}, {0.31, 0.90}},
            {{-2.8, 3.4, -1.9}, {0.91, 0.15, -0.39}, {-0.13, 0.99, 0.08}, {0.39, 0.32}},
            {{2.8, 1.3, -4.5}, {0.23, 0.94, -0.25}, {0.94, -0.14, 0.30}, {0.46, 0.58}},
            {{0.4, 4.2, -2.7}, {-0.56, 0.30, 0.77}, {0.42, 0.90, -0.05}, {0.53, 0.20}},
            {{-2.1, 4.3, 3.8}, {0.41, 0.36, 0.84}, {0.83, -0.55, -0.17}, {0.14, 0.26}},
            {{3.8, 2.1, -3.4}, {-0.76, 0.61, 0.22}, {0.30, 0.02, 0.95}, {0.23, 0.34}},
            {{-3.4, 1.4, -0.5}, {0.09, -0.42, 0.90}, {0.97, 0.22, 0.01}, {0.34, 0.22}},
            {{0.9, 5.2, -4.4}, {0.66, 0.20, 0.72}, {-0.05, 0.98, -0.23}, {0.43, 0.30}},
            {{-0.6, 0.8, 4.2}, {-0.31, 0.93, 0.18}, {0.88, 0.22, 0.42}, {0.59, 0.19}}
    };

    /**
     * Indexed by layer: 0 is the narrow bright core and 2 the widest, faintest halo; render draws
     * layer 2 first so the core is blended over it.
     */
    private static final double[] SCALES = {0.65, 1.08, 1.65};
    private static final float[] ALPHAS = {1.0F, 0.96F, 0.32F};

    /**
     * Shared plane type, also returned by GalesWakeCutEvent.previewPlanes(); onset is when the
     * plane starts drawing and power widens its strip.
     */
    record Plane(Vec3 point, Vec3 normal, Vec3 tangent, double onset, double power) {
    }

    /**
     * A clipped piece of one plane's line. Bit i of id is set for the owning plane and for every
     * other plane i whose positive side holds the piece.
     */
    private record Segment(Vec3 first, Vec3 last, int id) {
    }

    private GalesWakeCutVolumePreview() {
    }

    /**
     * An absent property means enabled; any value other than a case-insensitive "true" turns the
     * preview off.
     */
    public static boolean enabled() {
        return Boolean.parseBoolean(System.getProperty("goeticlegacy.galeswakeVolumeA3", "true"));
    }

    /**
     * Builds a right/up/forward basis from the look direction and maps every SPECS row into world
     * space around the eye, so the plane pattern turns with the view.
     */
    static List<Plane> planes(Vec3 eye, Vec3 look) {
        Vec3 forward = look.m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // Looking almost straight up or down makes the cross product with world up nearly zero
        // (squared length under 0.01), so world X is used as right instead.
        if (right.m_82556_() < 0.01) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.m_82541_();
        // Both inputs are unit length and perpendicular, so up is already unit length; normalizing
        // only removes rounding drift.
        Vec3 up = right.m_82537_(forward).m_82541_();
        Vec3 center = eye;
        List<Plane> planes = new ArrayList<>();
        for (double[][] spec : SPECS) {
            Vec3 normal = axis(right, up, forward, spec[1]).m_82541_();
            Vec3 tangent = axis(right, up, forward, spec[2]);
            // Removes the normal component from the tangent so that it lies in the plane before
            // normalizing; a tangent with dot 0.2 against the normal loses 0.2 times the normal.
            tangent = tangent.m_82546_(normal.m_82490_(tangent.m_82526_(normal))).m_82541_();
            // The anchor is lowered by 2.0 along the camera up axis before it is placed, so the
            // pattern sits below eye level.
            planes.add(new Plane(center.m_82549_(axis(right, up, forward,
                    new double[]{spec[0][0], spec[0][1] - 2.0, spec[0][2]})), normal, tangent, spec[3][0], spec[3][1]));
        }
        return planes;
    }

    public static void render(RenderLevelStageEvent event, Vec3 eye, Vec3 look, double time) {
        // Outside 0.10 to 2.25 s nothing is drawn; the later fade and fall terms assume this
        // window.
        if (time < 0.10 || time > 2.25) {
            return;
        }
        if (!drawLogged && time >= 0.35) {
            drawLogged = true;
            LoggerFactory.getLogger(GalesWakeCutVolumePreview.class).info(
                    "Volume A3 world render reached at DRAW+{} s, 12 cut planes", time);
        }
        GalesWakeCutEvent captured = GalesWakeCutVolumeCells.event();
        // Reuses the captured event's planes only when that event was captured at this same eye
        // position (within 1e-5 blocks); otherwise the planes are rebuilt from the current eye and
        // look.
        List<Plane> planes = captured != null
                && captured.origin().m_82557_(eye) < 1.0e-10 ? captured.previewPlanes() : planes(eye, look);
        Vec3 camera = event.getCamera().m_90583_();
        try (EffectRenderState state = new EffectRenderState()) {
            // The model-view gets only the camera rotation (pitch, then yaw plus 180); translation
            // is applied per vertex by subtracting the camera position in quad, which keeps float
            // values small near the camera.
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.getModelViewMatrix().set(new Matrix4f()
                    .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F)));
            RenderSystem.enableDepthTest();
            // Strips are depth-tested against the world but write no depth, so overlapping
            // translucent layers all show; culling is off because the quads have no consistent
            // winding.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder out = Tesselator.m_85913_().m_85915_();
            out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            // index is also this plane's bit in the segment masks.
            for (int index = 0; index < planes.size(); index++) {
                Plane plane = planes.get(index);
                double age = time - plane.onset();
                // Planes whose onset has not yet arrived are skipped entirely.
                if (age < 0.0) {
                    continue;
                }
                // Starts with one segment running 8 blocks each way along the tangent from the
                // anchor, tagged with the plane's own bit.
                List<Segment> segments = new ArrayList<>(List.of(new Segment(
                        plane.point().m_82549_(plane.tangent().m_82490_(-8.0)),
                        plane.point().m_82549_(plane.tangent().m_82490_(8.0)), 1 << index)));
                // Every other plane splits the current pieces, so after this loop each piece lies
                // wholly on one side of each of them.
                for (int other = 0; other < planes.size(); other++) {
                    if (other == index) {
                        continue;
                    }
                    Plane divider = planes.get(other);
                    List<Segment> split = new ArrayList<>();
                    for (Segment segment : segments) {
                        double a = segment.first().m_82546_(divider.point()).m_82526_(divider.normal());
                        double b = segment.last().m_82546_(divider.point()).m_82526_(divider.normal());
                        // a and b are the signed distances of the two ends from the divider, and
                        // opposite signs mean the divider crosses the piece. With a = 0.3 and b =
                        // -0.1, the split falls 0.3 / 0.4 = 0.75 of the way along, and only the
                        // first part gets the divider's bit.
                        if (a * b < 0.0) {
                            Vec3 middle = segment.first().m_165921_(segment.last(), a / (a - b));
                            split.add(new Segment(segment.first(), middle,
                                    segment.id() | (a > 0.0 ? 1 << other : 0)));
                            split.add(new Segment(middle, segment.last(),
                                    segment.id() | (b > 0.0 ? 1 << other : 0)));
                        } else {
                            // With no crossing, the side is taken from the first end; an end lying
                            // exactly on the divider (a = 0) counts as the negative side.
                            split.add(new Segment(segment.first(), segment.last(),
                                    segment.id() | (a > 0.0 ? 1 << other : 0)));
                        }
                    }
                    segments = split;
                }
                for (Segment segment : segments) {
                    Vec3 delta = segment.last().m_82546_(segment.first());
                    // Drops pieces shorter than 0.02 blocks, since 0.02 squared is 0.0004.
                    if (delta.m_82556_() < 0.0004) {
                        continue;
                    }
                    // The spread is frozen at its 1.15 s value. After that, fall adds a sideways
                    // drift picked from the mask and a drop of 1.35 × fall², which is 0.3375
                    // blocks at 1.65 s.
                    Vec3 offset = displacement(segment.id(), planes, Math.min(time, 1.15));
                    double fall = Math.max(0.0, time - 1.15);
                    // ((id × 17) mod 31) / 30 is a value in 0..1 that depends on the mask, so
                    // pieces with different masks drift sideways by different amounts, up to 0.15
                    // × fall either way.
                    offset = offset.m_82520_((((segment.id() * 17) % 31) / 30.0 - 0.5) * fall * 0.30,
                            -1.35 * fall * fall, 0.0);
                    Vec3 first = segment.first().m_82549_(offset);
                    Vec3 last = segment.last().m_82549_(offset);
                    // Brightness is 1 at onset and decays toward 0.32 (about 0.57 after 0.2 s),
                    // then fades out between 1.20 and 1.70 s.
                    double presence = (0.32 + 0.68 * Math.exp(-age * 5.0))
                            * (1.0 - smooth(1.20, 1.70, time));
                    // Strip half-width grows with power: power 1.0 gives 0.074 blocks before the
                    // layer scale is applied.
                    double radius = 0.022 + 0.052 * plane.power();
                    // Outer layers come first, so the brighter inner core is blended on top of
                    // them.
                    for (int layer = 2; layer >= 0; layer--) {
                        // Perpendicular to both the piece and the line to the camera, so each
                        // strip faces the viewer.
                        Vec3 perpendicular = delta.m_82537_(camera.m_82546_(first)).m_82541_();
                        if (!Double.isFinite(perpendicular.f_82479_)) {
                            continue;
                        }
                        perpendicular = perpendicular.m_82490_(radius * SCALES[layer]);
                        float alpha = (float)(ALPHAS[layer] * presence);
                        float red = layer == 0 ? 0.94F : (layer == 1 ? 0.10F : 0.025F);
                        float green = layer == 0 ? 1.0F : (layer == 1 ? 0.90F : 0.42F);
                        float blue = layer == 0 ? 0.98F : (layer == 1 ? 0.65F : 0.34F);
                        quad(out, first.m_82549_(perpendicular), first.m_82546_(perpendicular),
                                last.m_82549_(perpendicular), last.m_82546_(perpendicular),
                                camera, red, green, blue, alpha);
                    }
                    // Only planes 0, 3 and 5 get the dark band, and only before 1.70 s.
                    if (index != 0 && index != 3 && index != 5 || !(time < 1.70)) {
                        continue;
                    }
                    // The band extends away from the line within the plane (normal × tangent),
                    // 0.30 blocks plus 0.24 per unit of power.
                    Vec3 across = plane.normal().m_82537_(plane.tangent()).m_82541_()
                            .m_82490_(0.30 + plane.power() * 0.24);
                    // Fades in from 0.05 to 0.30 s after onset and fades out between 1.10 and 1.70
                    // s; the band covers 12% to 85% of the displaced piece.
                    float alpha = (float)(0.58 * smooth(plane.onset() + 0.05, plane.onset() + 0.30, time)
                            * (1.0 - smooth(1.10, 1.70, time)));
                    Vec3 a = first.m_165921_(last, 0.12);
                    Vec3 b = first.m_165921_(last, 0.85);
                    quad(out, a, a.m_82549_(across), b, b.m_82549_(across), camera,
                            0.015F, 0.027F, 0.030F, alpha);
                }
            }
            // Finishes the batch and draws every collected triangle with the position-color shader
            // in one call.
            BufferUploader.m_231202_(out.m_231175_());
        }
    }

    private static Vec3 axis(Vec3 right, Vec3 up, Vec3 forward, double[] local) {
        // Maps local coordinates to world space: x along right, y along up, and z against forward,
        // so negative z lies in front of the eye.
        return right.m_82490_(local[0]).m_82549_(up.m_82490_(local[1])).m_82549_(forward.m_82490_(-local[2]));
    }

    /**
     * Sums, over all planes, a push of 0.095 blocks along each normal: positive where the mask has
     * that plane's bit and negative otherwise, each eased in from 0.025 to 0.30 s after the
     * plane's onset. A piece always carries its own plane's bit, so it always moves along its own
     * normal.
     */
    private static Vec3 displacement(int id, List<Plane> planes, double time) {
        Vec3 result = Vec3.f_82478_;
        for (int i = 0; i < planes.size(); i++) {
            Plane plane = planes.get(i);
            double amount = (id & (1 << i)) == 0 ? -0.095 : 0.095;
            result = result.m_82549_(plane.normal()
                    .m_82490_(amount * smooth(plane.onset() + 0.025, plane.onset() + 0.30, time)));
        }
        return result;
    }

    /**
     * Smoothstep: clamps progress to 0..1 and eases it, so halfway between start and end gives 0.5
     * and a quarter of the way gives about 0.156.
     */
    private static double smooth(double start, double end, double time) {
        double t = Math.max(0.0, Math.min(1.0, (time - start) / (end - start)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static void quad(BufferBuilder out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 camera,
            float red, float green, float blue, float alpha) {
        // Emits two triangles, a-b-c and c-b-d; callers pass a and b for one end and c and d for
        // the other, with matching sides.
        for (Vec3 point : new Vec3[]{a, b, c, c, b, d}) {
            point = point.m_82546_(camera);
            out.m_5483_(point.f_82479_, point.f_82480_, point.f_82481_)
                    .m_85950_(red, green, blue, alpha).m_5752_();
        }
    }
}

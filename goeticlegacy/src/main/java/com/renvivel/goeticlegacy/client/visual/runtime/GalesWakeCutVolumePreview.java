/*
 * Builds twelve cut planes in a frame aligned to the look direction and draws each one as a
 * segment 8 units either way along its tangent, split wherever another plane crosses it. Every
 * piece carries a bitmask of the planes whose positive side it lies on, and that mask sets its
 * displacement, so pieces on opposite sides of a plane drift apart. Pieces are drawn as three
 * layered camera-facing strips, three planes get a dark band, and after 1.15 s every piece falls.
 * The screen pass calls planes() with the same origin and look, so both draw the same geometry.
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

/** Draws the wake's cut planes as camera-facing strips, split wherever other planes cross them. */
public final class GalesWakeCutVolumePreview {
    /**
     * Static and never cleared, so the info line appears once per game session.
     */
    private static boolean drawLogged;

    /**
     * Each row gives a point {right, up, back}, a normal and a tangent in the look frame, then
     * {onset seconds, power}.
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
        {{-0.6, 0.8, 4.2}, {-0.31, 0.93, 0.18}, {0.88, 0.22, 0.42}, {0.59, 0.19}}};
    /**
     * Per-layer width scale and alpha; layer 0 is the bright core and layer 2 the wide faint halo.
     */
    private static final double[] SCALES = {0.65, 1.08, 1.65};
    private static final float[] ALPHAS = {1.0F, 0.96F, 0.32F};

    record Plane(Vec3 point, Vec3 normal, Vec3 tangent, double onset, double power) {}

    private record Segment(Vec3 first, Vec3 last, int id) {}

    private GalesWakeCutVolumePreview() {}

    public static boolean enabled() {
        return Boolean.parseBoolean(System.getProperty("goeticlegacy.galeswakeVolumeA3", "true"));
    }

    /**
     * right is look crossed with world up; when its squared length is below 0.01 (look nearly
     * vertical) it falls back to the x axis.
     */
    static List<Plane> planes(final Vec3 origin, final Vec3 sourceLook) {
        final Vec3 look = sourceLook.m_82541_();
        Vec3 right = look.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 0.01) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.m_82541_();
        final Vec3 up = right.m_82537_(look).m_82541_();
        final List<Plane> result = new ArrayList<>();
        for (final double[][] spec : SPECS) {
            final Vec3 normal = axis(right, up, look, spec[1]).m_82541_();
            Vec3 tangent = axis(right, up, look, spec[2]);
            // Removes the tangent's component along the normal so the segment lies in its plane
            // even when the table values are not exactly perpendicular.
            tangent = tangent.m_82546_(normal.m_82490_(tangent.m_82526_(normal))).m_82541_();
            // Points are lowered 2.0 along up from their table value.
            final Vec3 point = origin.m_82549_(axis(right, up, look,
                new double[] {spec[0][0], spec[0][1] - 2.0, spec[0][2]}));
            result.add(new Plane(point, normal, tangent, spec[3][0], spec[3][1]));
        }
        return result;
    }

    public static void render(final RenderLevelStageEvent event, final Vec3 origin, final Vec3 look,
            final double time) {
        // Active for 0.10 <= time <= 2.25, longer than the screen pass's 1.15 so the falling phase
        // shows.
        if (time < 0.10 || time > 2.25) {
            return;
        }
        if (!drawLogged && time >= 0.35) {
            drawLogged = true;
            LoggerFactory.getLogger(GalesWakeCutVolumePreview.class).info(
                "Volume A3 world render reached at DRAW+{} s, 12 cut planes", time);
        }
        final List<Plane> planes = planes(origin, look);
        final Vec3 camera = event.getCamera().m_90583_();
        try (EffectRenderState state = new EffectRenderState()) {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            // Rotation only: vertices are written relative to the camera in quad, so no
            // translation is needed.
            RenderSystem.getModelViewMatrix().set(
                new Matrix4f().rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F)));
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172811_);
            final BufferBuilder out = Tesselator.m_85913_().m_85915_();
            out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            for (int index = 0; index < planes.size(); index++) {
                final Plane plane = planes.get(index);
                final double age = time - plane.onset();
                if (age < 0.0) {
                    continue;
                }
                // Starting id sets this plane's own bit, so displacement always pushes a piece
                // +0.095 along its own normal.
                List<Segment> segments = new ArrayList<>(List.of(new Segment(
                    plane.point().m_82549_(plane.tangent().m_82490_(-8.0)),
                    plane.point().m_82549_(plane.tangent().m_82490_(8.0)), 1 << index)));
                for (int other = 0; other < planes.size(); other++) {
                    if (other == index) {
                        continue;
                    }
                    final Plane divider = planes.get(other);
                    final List<Segment> split = new ArrayList<>();
                    for (final Segment segment : segments) {
                        final double a = segment.first().m_82546_(divider.point())
                            .m_82526_(divider.normal());
                        final double b = segment.last().m_82546_(divider.point())
                            .m_82526_(divider.normal());
                        // Opposite signs mean the divider crosses the segment; a/(a-b) is the
                        // crossing fraction, for example a=2, b=-1 gives 2/3 from first.
                        if (a * b < 0.0) {
                            final Vec3 middle =
                                segment.first().m_165921_(segment.last(), a / (a - b));
                            // Each half gets the divider's bit only if its end on the positive
                            // side is the one it keeps; a segment exactly on the plane (a==0)
                            // counts as negative.
                            split.add(new Segment(segment.first(), middle,
                                segment.id() | (a > 0.0 ? 1 << other : 0)));
                            split.add(new Segment(middle, segment.last(),
                                segment.id() | (b > 0.0 ? 1 << other : 0)));
                        } else {
                            split.add(new Segment(segment.first(), segment.last(),
                                segment.id() | (a > 0.0 ? 1 << other : 0)));
                        }
                    }
                    segments = split;
                }
                for (final Segment segment : segments) {
                    final Vec3 delta = segment.last().m_82546_(segment.first());
                    // Pieces shorter than 0.02 are dropped.
                    if (delta.m_82556_() < 0.0004) {
                        continue;
                    }
                    // Time is capped at 1.15, so drift stops there and the fall below takes over.
                    final Vec3 offset = displacement(segment.id(), planes, Math.min(time, 1.15));
                    final double fall = Math.max(0.0, time - 1.15);
                    // (id*17%31)/30 - 0.5 spreads ids over -0.5..0.5 for a sideways drift; at time
                    // 1.65, fall 0.5 gives a drop of 1.35*0.25 = 0.3375 and at most 0.075
                    // sideways.
                    final Vec3 uniqueRemodel = offset.m_82520_((segment.id() * 17 % 31 / 30.0 - 0.5)
                        * fall * 0.30, -1.35 * fall * fall, 0.0);
                    final Vec3 first = segment.first().m_82549_(uniqueRemodel);
                    final Vec3 last = segment.last().m_82549_(uniqueRemodel);
                    // Starts at 1 at onset, settles toward 0.32, and fades to 0 between 1.2 and
                    // 1.7 s.
                    final double presence = (0.32 + 0.68 * Math.exp(-age * 5.0))
                        * (1.0 - smooth(1.2, 1.7, time));
                    // For example, power 1.00 gives 0.074, and the halo at scale 1.65 is about
                    // 0.122 wide each side.
                    final double radius = 0.022 + 0.052 * plane.power();
                    // Halo first and core last, so with depth writes off the brighter layers blend
                    // over the dimmer ones.
                    for (int layer = 2; layer >= 0; layer--) {
                        // Crossing the segment with the direction to the camera gives a width axis
                        // facing the viewer; a non-finite result is skipped.
                        final Vec3 perpendicular =
                            delta.m_82537_(camera.m_82546_(first)).m_82541_();
                        if (!Double.isFinite(perpendicular.f_82479_)) {
                            continue;
                        }
                        Vec3 side = perpendicular.m_82490_(radius * SCALES[layer]);
                        final float alpha = (float) (ALPHAS[layer] * presence);
                        final float red = layer == 0 ? 0.94F : layer == 1 ? 0.10F : 0.025F;
                        final float green = layer == 0 ? 1.0F : layer == 1 ? 0.90F : 0.42F;
                        final float blue = layer == 0 ? 0.98F : layer == 1 ? 0.65F : 0.34F;
                        quad(out, first.m_82549_(side), first.m_82546_(side),
                            last.m_82549_(side), last.m_82546_(side), camera, red, green, blue,
                            alpha);
                    }
                    // Only planes 0, 3 and 5 get a dark band along their normal×tangent direction,
                    // from 12% to 85% of the piece, fading in after onset and out by 1.7 s.
                    if ((index == 0 || index == 3 || index == 5) && time < 1.7) {
                        final Vec3 across = plane.normal().m_82537_(plane.tangent()).m_82541_()
                            .m_82490_(0.30 + plane.power() * 0.24);
                        final float alpha = (float) (0.58
                            * smooth(plane.onset() + 0.05, plane.onset() + 0.30, time)
                            * (1.0 - smooth(1.1, 1.7, time)));
                        final Vec3 a = first.m_165921_(last, 0.12);
                        final Vec3 b = first.m_165921_(last, 0.85);
                        quad(out, a, a.m_82549_(across), b, b.m_82549_(across), camera,
                            0.015F, 0.027F, 0.030F, alpha);
                    }
                }
            }
            BufferUploader.m_231202_(out.m_231175_());
        }
    }

    private static Vec3 axis(final Vec3 right, final Vec3 up, final Vec3 forward,
            final double[] local) {
        return right.m_82490_(local[0])
            .m_82549_(up.m_82490_(local[1]))
            .m_82549_(forward.m_82490_(-local[2]));
    }

    /**
     * Sums ±0.095 along every plane's normal, the sign chosen by that plane's bit in id, each term
     * eased in from onset+0.025 to onset+0.30.
     */
    private static Vec3 displacement(final int id, final List<Plane> planes, final double time) {
        Vec3 result = Vec3.f_82478_;
        for (int i = 0; i < planes.size(); i++) {
            final Plane plane = planes.get(i);
            final double amount = (id & (1 << i)) == 0 ? -0.095 : 0.095;
            result = result.m_82549_(plane.normal()
                .m_82490_(amount * smooth(plane.onset() + 0.025, plane.onset() + 0.30, time)));
        }
        return result;
    }

    /**
     * Clamped smoothstep: 0 before start, 1 after end, for example 0.5 at the midpoint.
     */
    private static double smooth(final double start, final double end, final double time) {
        final double t = Math.max(0.0, Math.min(1.0, (time - start) / (end - start)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static void quad(final BufferBuilder out, final Vec3 a, final Vec3 b, final Vec3 c,
            final Vec3 d, final Vec3 camera, final float red, final float green, final float blue,
            final float alpha) {
        // Two triangles a-b-c and c-b-d, so the arguments are corner pairs taken across the strip
        // at each end, not a loop.
        for (final Vec3 point : new Vec3[] {a, b, c, c, b, d}) {
            final Vec3 local = point.m_82546_(camera);
            out.m_5483_(local.f_82479_, local.f_82480_, local.f_82481_)
                .m_85950_(red, green, blue, alpha).m_5752_();
        }
    }
}

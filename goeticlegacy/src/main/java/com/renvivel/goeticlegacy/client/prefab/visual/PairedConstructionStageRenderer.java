/*
 * Renders a prefab's construction effect as two textured seal quads, one just above the stage
 * anchor and one at ConstructionPrinter.upperY, plus streams of triangles for each printer packet.
 * render checks the shader, the stage snapshot and the camera distance, then derives a grow factor
 * from age and any terminal fade. streams builds one triangle list and fills per-sector response
 * arrays, which seal later uploads as uniforms. Every geometry point is relative to s.center,
 * matching the translation baked into the Mvp matrix, and all drawing runs inside
 * RiftMainRenderer's batch passes.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Draws the paired lower and upper construction seals and the packet streams between them. */
final class PairedConstructionStageRenderer {
    private static final ResourceLocation LOWER = texture("construction_lower");
    private static final ResourceLocation UPPER = texture("construction_upper");

    private PairedConstructionStageRenderer() {
    }

    /**
     * Builds a PNG path under the goeticlegacy namespace in textures/misc/prefab.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                "textures/misc/prefab/" + name + ".png");
    }

    /**
     * Nothing is drawn without both the shader and a stage snapshot, beyond 160 blocks from the
     * stage center, or once the grow factor drops below 0.001.
     */
    static void render(RenderLevelStageEvent event, PrefabVisualDirector.State s) {
        var shader = ConstructionSealShader.get();
        PrefabVisualDirector.StageSnapshot stage = s.stageSnapshot(event.getPartialTick());
        if (shader == null || stage == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Compares squared distances, so the 160-block limit needs no square root.
        if (camera.m_82557_(stage.center()) > 160.0 * 160.0) {
            return;
        }

        // Grows in over 18 ticks of age; at age 9 with partial 0 the input is 0.5, giving
        // smooth(0.5).
        double grow = ConstructionPrinter.smooth(
                (s.age + event.getPartialTick()) / 18.0);
        // After a terminal result the effect shrinks back: over 72 ticks when COMPLETED, over 24
        // ticks for any other result.
        if (s.terminal != null) {
            double end = s.terminal == PacketPrefabVisualEnd.Result.COMPLETED
                    ? 72.0 : 24.0;
            grow *= 1 - ConstructionPrinter.smooth((s.terminalTicks + event.getPartialTick()) / end);
        }
        if (grow < 0.001) {
            return;
        }
        double radius = ConstructionPrinter.radius(s) * grow;
        float streamOpacity = (float) grow;
        Vec3 local = s.center.m_82546_(camera);
        // Projection times camera pitch and yaw+180 (degrees to radians), translated by center
        // minus camera, so vertices are given relative to s.center.
        Matrix4f mvp = new Matrix4f(event.getProjectionMatrix())
                .rotateX(event.getCamera().m_90589_() * 0.017453292F)
                .rotateY((event.getCamera().m_90590_() + 180.0F) * 0.017453292F)
                .translate((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_);

        // One slot per packet sector; streams fills these before the batch runs, since the draw
        // lambda reads them.
        float[] lowerResponse = new float[8];
        float[] upperResponse = new float[8];
        List<Vertex> stream = new ArrayList<>();
        streams(stream, s, event.getPartialTick(), camera, stage.anchor(), lowerResponse, upperResponse);

        // Bodies draw with normal alpha blending; the bloom-only emission pass redraws the same
        // geometry additively, and plain emission draws nothing.
        RiftMainRenderer.renderSurfaceBatch(Minecraft.m_91087_().m_91385_(), (noise, cracks) -> new RiftMainRenderer.BatchPass() {
            @Override public void bodies(boolean srgb) { draw(false, srgb); }
            @Override public void emission(boolean srgb) { }
            @Override public void emission(boolean srgb, boolean bloomOnly) { if (bloomOnly) draw(true, srgb); }

            private void draw(boolean bloom, boolean srgb) {
                RenderSystem.enableDepthTest();
                // Depth is tested but not written, so the overlapping translucent seals and
                // streams do not hide each other.
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                // GL source alpha with one-minus-source-alpha for bodies, or additive ONE for
                // bloom; destination alpha is kept.
                RenderSystem.blendFuncSeparate(770, bloom ? 1 : 771, 0, 1);
                shader.m_173356_("Mvp").m_5679_(mvp);
                shader.m_173356_("Clock").m_5985_(stage.time() / 20.0F);
                shader.m_173356_("BloomOnly").m_5985_(bloom ? 1 : 0);
                shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1 : 0);
                shader.m_173356_("Streams").m_5985_(0);
                shader.additive = bloom;
                double spin = stage.time() * 0.004;
                // Lower seal sits 0.055 above the anchor, in center-relative coordinates like
                // everything else.
                seal(shader, LOWER, stage.anchor().m_82546_(s.center).m_82520_(0, 0.055, 0), radius, spin, lowerResponse);
                Vec3 upper = new Vec3(stage.anchor().f_82479_, ConstructionPrinter.upperY(s), stage.anchor().f_82481_);
                seal(shader, UPPER, upper.m_82546_(s.center), radius, spin, upperResponse);
                // Streams are always additive and use UV 0 with the Streams flag set, so the
                // shader treats them apart from the seal texture.
                if (!stream.isEmpty()) {
                    shader.additive = true;
                    RenderSystem.blendFuncSeparate(770, 1, 0, 1);
                    shader.m_173356_("Streams").m_5985_(1);
                    RenderSystem.setShader(() -> shader);
                    BufferBuilder b = Tesselator.m_85913_().m_85915_();
                    b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
                    for (Vertex v : stream) {
                        // Stream alpha is scaled by grow, so streams fade with the seals.
                        vertex(b, v.point(), 0, 0, v.r(), v.g(), v.b(), v.alpha() * streamOpacity);
                    }
                    BufferUploader.m_231202_(b.m_231175_());
                }
                RenderSystem.disableBlend();
            }
        });
    }

    private static void seal(
            ShaderInstance shader,
            ResourceLocation texture,
            Vec3 center,
            double radius,
            double spin,
            float[] response
    ) {
        // Binds the seal texture and sends the eight sector responses as two four-component
        // uniforms.
        shader.m_173350_("Seal", Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117963_());
        shader.m_173356_("ResponseA").m_5805_(response[0], response[1], response[2], response[3]);
        shader.m_173356_("ResponseB").m_5805_(response[4], response[5], response[6], response[7]);
        RenderSystem.setShader(() -> shader);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Each row is x, z offset in units of radius, then u, v.
        double[][] corners = {
                {-1, -1, 0, 0}, {1, -1, 1, 0}, {1, 1, 1, 1}, {-1, 1, 0, 1}
        };
        for (double[] q : corners) {
            double x = q[0] * radius;
            double z = q[1] * radius;
            // Rotates the corner about the vertical axis by spin radians, keeping the quad flat at
            // center's height.
            Vec3 p = center.m_82520_(
                    x * Math.cos(spin) - z * Math.sin(spin),
                    0,
                    x * Math.sin(spin) + z * Math.cos(spin));
            vertex(b, p, (float) q[2], (float) q[3], 1, 1, 1, 1);
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Appends triangles for every packet and raises sector responses for packets whose anchor lies
     * within one block of the stage anchor, keeping the maximum over packets.
     */
    private static void streams(
            List<Vertex> out,
            PrefabVisualDirector.State s,
            float partial,
            Vec3 camera,
            Vec3 anchor,
            float[] lower,
            float[] upper
    ) {
        Vec3 origin = s.center;
        for (ConstructionPrinter.Packet packet : s.printer.packets) {
            double clock = packet.age + partial;
            // Pre-launch phase: p runs from 0 toward 1 across the delay, and the carrier is drawn
            // as a short trail.
            if (packet.delay > 0 && clock < packet.delay) {
                double p = clock / packet.delay;
                for (int i = 0; i < 8; i++) {
                    // The trail covers carrier parameters from p-0.17 to p in eight slices of
                    // 0.02125, clamped at 0.
                    double a = Math.max(0, p - 0.17 + i * 0.17 / 8.0);
                    double b = Math.max(0, p - 0.17 + (i + 1) * 0.17 / 8.0);
                    // Fades in over the first ninth of p and out over the last twelfth, times a
                    // sine bump peaking mid-trail; at p=0.5 slice 0 gets about 0.195.
                    double env = Math.min(1, Math.min(p * 9.0, (1 - p) * 12.0))
                            * Math.sin(Math.PI * (i + 0.5) / 8.0);
                    ribbon(out, packet.carrier(a), packet.carrier(b), camera, origin, 0.30 * env,
                            0.72F, 0.55F, 1, (float) env * 0.84F);
                }
                if (packet.anchor.m_82557_(anchor) < 1) {
                    // Lower response starts high and falls as p passes 0.22; upper rises linearly
                    // from 0 at p=0.85 toward 1.
                    lower[packet.sector] = Math.max(lower[packet.sector],
                            (float) (1 - ConstructionPrinter.smooth(p / 0.22)));
                    upper[packet.sector] = Math.max(upper[packet.sector],
                            (float) Math.max(0, (p - 0.85) / 0.15));
                }
                continue;
            }
            // Flight takes 20 ticks after the delay; flight above 1 means the packet has landed.
            double flight = (clock - packet.delay) / 20.0;
            if (flight > 1) {
                // A landed block glows at 0.42 and fades to 0 over 8 ticks; 4 ticks after landing
                // it is 0.21.
                float glow = (float) Math.max(0, 1 - (clock - packet.delay - 20.0) / 8.0) * 0.42F;
                surface(out, packet.target.m_82546_(origin), glow);
                continue;
            }
            if (flight < 0) {
                continue;
            }
            // Three siblings fly the same path, each lagging 0.055 behind the previous; those
            // outside 0 to 1 are skipped.
            for (int i = 0; i < 3; i++) {
                double p = flight - 0.055 * i;
                if (p <= 0 || p >= 1) {
                    continue;
                }
                double env = Math.min(1, Math.min(p * 12.0, (1 - p) * 10.0));
                Vec3 at = packet.position(p, i);
                // Direction comes from a central difference of ±0.02, clamped to the path ends.
                Vec3 tangent = packet.position(Math.min(1, p + 0.02), i)
                        .m_82546_(packet.position(Math.max(0, p - 0.02), i));
                chip(out, at, tangent, camera, origin, (i == 0 ? 0.40 : 0.27) * env, (float) env);
                tailRibbon(out, packet, p, i, camera, origin,
                        (i == 0 ? 0.16 : 0.1) * env,
                        (float) env);
            }
            if (packet.anchor.m_82557_(anchor) < 1) {
                // In flight, the upper response for the sector starts at 1 and falls as flight
                // approaches 0.38.
                upper[packet.sector] = Math.max(upper[packet.sector],
                        (float) (1 - ConstructionPrinter.smooth(flight / 0.38)));
            }
        }
    }

    /**
     * Gives a unit vector across the chord facing the camera; if chord and view are parallel it
     * crosses with world up, and failing that uses the X axis.
     */
    private static Vec3 side(Vec3 chord, Vec3 toCamera) {
        Vec3 out = chord.m_82537_(toCamera);
        if (out.m_82556_() < 1.0E-8) {
            out = chord.m_82537_(new Vec3(0, 1, 0));
        }
        if (out.m_82556_() < 1.0E-8) {
            out = new Vec3(1, 0, 0);
        }
        return out.m_82541_();
    }

    /**
     * Draws a box 1.01 wide and 1.01 tall whose top face is centered on top, with a lighter top
     * and darker sides; top is already center-relative.
     */
    private static void surface(List<Vertex> out, Vec3 top, float alpha) {
        double s = 0.505;
        double h = 1.01;
        Vec3 a = top.m_82520_(-s, 0, -s);
        Vec3 b = top.m_82520_(s, 0, -s);
        Vec3 c = top.m_82520_(s, 0, s);
        Vec3 d = top.m_82520_(-s, 0, s);
        tri(out, a, b, c, 0.42F, 0.38F, 0.60F, alpha);
        tri(out, a, c, d, 0.42F, 0.38F, 0.60F, alpha);
        Vec3[] ring = {a, b, c, d};
        for (int i = 0; i < 4; i++) {
            Vec3 p = ring[i];
            Vec3 q = ring[(i + 1) % 4];
            Vec3 nq = q.m_82520_(0, -h, 0);
            Vec3 np = p.m_82520_(0, -h, 0);
            tri(out, p, q, nq, 0.32F, 0.28F, 0.46F, alpha);
            tri(out, p, nq, np, 0.32F, 0.28F, 0.46F, alpha);
        }
    }

    /**
     * Builds a double pyramid: a four-point ring around at, joined to a nose and tail 1.35 times
     * size along the tangent, for eight triangles.
     */
    private static void chip(List<Vertex> out, Vec3 at, Vec3 chord, Vec3 camera, Vec3 origin,
                             double size, float alpha) {
        Vec3 tangent = chord.m_82541_();
        Vec3 radialSide = side(tangent, camera.m_82546_(at)).m_82490_(size * 0.6);
        Vec3 radialUp = radialSide.m_82537_(tangent).m_82541_().m_82490_(size * 0.32);
        Vec3 nose = at.m_82549_(tangent.m_82490_(size * 1.35));
        Vec3 tail = at.m_82546_(tangent.m_82490_(size * 1.35));
        Vec3[] ring = {
                at.m_82549_(radialSide), at.m_82549_(radialUp),
                at.m_82546_(radialSide), at.m_82546_(radialUp)
        };
        for (int i = 0; i < 4; i++) {
            tri(out, nose.m_82546_(origin), ring[i].m_82546_(origin),
                    ring[(i + 1) % 4].m_82546_(origin), 0.76F, 0.66F, 1, alpha);
            tri(out, tail.m_82546_(origin), ring[(i + 1) % 4].m_82546_(origin),
                    ring[i].m_82546_(origin), 0.76F, 0.66F, 1, alpha);
        }
    }

    private static void tailRibbon(
            List<Vertex> out,
            ConstructionPrinter.Packet packet,
            double head,
            int sibling,
            Vec3 camera,
            Vec3 origin,
            double width,
            float alpha
    ) {
        int segments = 4;
        // The trail spans at most 0.16 of the path behind head; at head 0.5 segment 0 covers 0.34
        // to 0.38, growing from zero width and alpha at its tail.
        double length = Math.min(0.16, head);
        for (int i = 0; i < segments; i++) {
            double lb = i / (double) segments;
            double le = (i + 1) / (double) segments;
            double t0 = Math.max(0, head - length + length * lb);
            double t1 = Math.min(1, head - length + length * le);
            // Near the path start, clamping can collapse a segment, so it is skipped.
            if (t1 <= t0) {
                continue;
            }
            Vec3 a = packet.position(t0, sibling);
            Vec3 b = packet.position(t1, sibling);
            Vec3 chord = b.m_82546_(a);
            if (chord.m_82556_() < 1.0E-8) {
                continue;
            }
            Vec3 side = side(chord, camera.m_82546_(a));
            double wb = width * lb;
            double we = width * le;
            float ab = alpha * (float) lb;
            float ae = alpha * (float) le;
            gradientRibbon(out, a, b, origin, side, wb, we, 0.48F, 0.38F, 0.76F, ab, ae);
            // A brighter, narrower inner core drawn over the outer trail.
            double coreBegin = wb * 0.27;
            double coreEnd = we * 0.27;
            gradientRibbon(out, a, b, origin, side, coreBegin, coreEnd,
                    0.92F, 0.80F, 1.0F, ab * 0.92F, ae * 0.92F);
        }
    }

    private static void gradientRibbon(
            List<Vertex> out,
            Vec3 a,
            Vec3 b,
            Vec3 origin,
            Vec3 side,
            double widthA,
            double widthB,
            float r,
            float g,
            float blue,
            float alphaA,
            float alphaB
    ) {
        Vec3 ca = a.m_82546_(origin);
        Vec3 cb = b.m_82546_(origin);
        // For each side, two triangles run from the bright center line out to an edge with alpha
        // 0, so the ribbon fades across its width.
        for (int sign = -1; sign <= 1; sign += 2) {
            Vec3 edgeA = ca.m_82549_(side.m_82490_(widthA * sign));
            Vec3 edgeB = cb.m_82549_(side.m_82490_(widthB * sign));
            out.add(new Vertex(edgeA, r, g, blue, 0));
            out.add(new Vertex(ca, r, g, blue, alphaA));
            out.add(new Vertex(cb, r, g, blue, alphaB));
            out.add(new Vertex(edgeA, r, g, blue, 0));
            out.add(new Vertex(cb, r, g, blue, alphaB));
            out.add(new Vertex(edgeB, r, g, blue, 0));
        }
    }

    private static void ribbon(List<Vertex> out, Vec3 a, Vec3 b, Vec3 camera, Vec3 origin,
                               double width, float r, float g, float blue, float alpha) {
        // Skips ribbons too thin or too short to give a usable side vector.
        if (width < 0.001 || a.m_82557_(b) < 1.0E-8) {
            return;
        }
        Vec3 side = side(b.m_82546_(a), camera.m_82546_(a)).m_82490_(width);
        Vec3 a0 = a.m_82549_(side).m_82546_(origin);
        Vec3 a1 = a.m_82546_(side).m_82546_(origin);
        Vec3 b0 = b.m_82549_(side).m_82546_(origin);
        Vec3 b1 = b.m_82546_(side).m_82546_(origin);
        tri(out, a0, a1, b0, r, g, blue, alpha);
        tri(out, a1, b1, b0, r, g, blue, alpha);
    }

    private static void tri(List<Vertex> out, Vec3 a, Vec3 b, Vec3 c, float r, float g, float b2, float alpha) {
        out.add(new Vertex(a, r, g, b2, alpha));
        out.add(new Vertex(b, r, g, b2, alpha));
        out.add(new Vertex(c, r, g, b2, alpha));
    }

    /**
     * Writes position, UV and color in the order the vertex format passed to the buffer expects.
     */
    private static void vertex(BufferBuilder b, Vec3 p, float u, float v, float r, float g, float blue, float alpha) {
        b.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_7421_(u, v).m_85950_(r, g, blue, alpha).m_5752_();
    }

    /**
     * A colored stream point, already relative to s.center, collected before the buffer is opened.
     */
    private record Vertex(Vec3 point, float r, float g, float b, float alpha) {
    }
}

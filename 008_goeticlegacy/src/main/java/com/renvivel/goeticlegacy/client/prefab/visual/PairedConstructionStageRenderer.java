/*
 * Draws the in-world look of a prefab being built. It shows two spinning textured seal quads, a
 * lower one near the anchor and an upper one at a derived height, plus a list of additive
 * triangles for packets, chips and placed-block glows. render first works out a fade-in and
 * fade-out opacity. It then builds the triangle stream and two eight-slot response arrays on the
 * CPU and hands a pass object to RiftMainRenderer, which calls it for a normal body pass and a
 * bloom-only pass. All geometry is given relative to state.center, and the matrix translates by
 * center minus camera.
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

/**
 * Holds no state; render is the only method called from outside, and all other methods build
 * geometry for it.
 */
final class PairedConstructionStageRenderer {
    private static final ResourceLocation LOWER = texture("construction_lower");
    private static final ResourceLocation UPPER = texture("construction_upper");

    private PairedConstructionStageRenderer() {
    }

    /**
     * For example, "construction_lower" becomes
     * goeticlegacy:textures/misc/prefab/construction_lower.png.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                "textures/misc/prefab/" + name + ".png");
    }

    /**
     * Draws nothing for a frame when the shader is not loaded or the state has no snapshot yet.
     */
    static void render(RenderLevelStageEvent event, PrefabVisualDirector.State state) {
        var shader = ConstructionSealShader.get();
        var snapshot = state.stageSnapshot(event.getPartialTick());
        if (shader == null || snapshot == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Skip stages farther than 160 blocks from the camera.
        if (camera.m_82557_(snapshot.center()) > 160 * 160) {
            return;
        }
        // The fade-in input reaches 1 once age plus partial tick reaches 18 ticks.
        double opacity = ConstructionPrinter.smooth((state.age + event.getPartialTick()) / 18.0);
        if (state.terminal != null) {
            // Fade out after the build ends; a completed build fades more slowly.
            double length = state.terminal == PacketPrefabVisualEnd.Result.COMPLETED ? 72.0 : 24.0;
            opacity *= 1.0 - ConstructionPrinter.smooth((state.terminalTicks + event.getPartialTick()) / length);
        }
        // Skips the GPU work when the stage is effectively invisible.
        if (opacity < 0.001) {
            return;
        }
        // Scaling the radius by opacity makes the seals grow in and shrink out along with their
        // fade.
        double radius = ConstructionPrinter.radius(state) * opacity;
        float streamOpacity = (float) opacity;
        Vec3 relative = state.center.m_82546_(camera);
        // Rebuilds the view from the camera angles: pitch about X, yaw plus 180 about Y, degrees
        // to radians. It then translates to center minus camera, so vertex positions must be
        // relative to state.center.
        Matrix4f mvp = new Matrix4f(event.getProjectionMatrix())
                .rotateX(event.getCamera().m_90589_() * 0.017453292f)
                .rotateY((event.getCamera().m_90590_() + 180.0f) * 0.017453292f)
                .translate((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_);
        // Eight slots indexed by packet.sector, passed to the seal shader as ResponseA/ResponseB;
        // they stay 0 when no nearby packet drives that sector.
        float[] lowerResponse = new float[8];
        float[] upperResponse = new float[8];
        List<Vertex> stream = new ArrayList<>();
        // Built once per frame, before the batch, so the body pass and the bloom pass draw the
        // same stream and response values.
        streams(stream, state, event.getPartialTick(), camera, snapshot.anchor(), lowerResponse, upperResponse);
        RiftMainRenderer.renderSurfaceBatch(Minecraft.m_91087_().m_91385_(), (surface, aberration) ->
                new RiftMainRenderer.BatchPass() {
                    @Override
                    public void bodies(boolean srgb) {
                        draw(false, srgb);
                    }

                    // The one-argument emission draws nothing; seals and streams appear in
                    // emission only through the bloomOnly variant.
                    @Override
                    public void emission(boolean srgb) {
                    }

                    @Override
                    public void emission(boolean srgb, boolean bloomOnly) {
                        if (bloomOnly) {
                            draw(true, srgb);
                        }
                    }

                    private void draw(boolean bloom, boolean srgb) {
                        // Depth testing hides these effects behind world geometry, while the depth
                        // mask stays off so the translucent seals do not hide each other or later
                        // effects.
                        RenderSystem.enableDepthTest();
                        RenderSystem.depthMask(false);
                        RenderSystem.disableCull();
                        RenderSystem.enableBlend();
                        // Additive blending for the bloom pass, regular alpha blending otherwise.
                        RenderSystem.blendFuncSeparate(770,
                                bloom ? 1 : 771, 0, 1);
                        shader.m_173356_("Mvp").m_5679_(mvp);
                        shader.m_173356_("Clock").m_5985_(snapshot.time() / 20.0f);
                        shader.m_173356_("BloomOnly").m_5985_(bloom ? 1.0f : 0.0f);
                        shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1.0f : 0.0f);
                        // Reset to 0 before the seals each time, because the stream section below
                        // sets it to 1 within the same draw.
                        shader.m_173356_("Streams").m_5985_(0.0f);
                        shader.additive = bloom;
                        // Spin angle in radians; for example, time 500 gives 2.0 radians.
                        double spin = snapshot.time() * 0.004;
                        // Lower seal: the anchor taken relative to center, lifted 0.055 on Y.
                        seal(shader, LOWER, snapshot.anchor().m_82546_(state.center).m_82520_(0, 0.055, 0),
                                radius, spin, lowerResponse);
                        // Upper seal: the anchor's X and Z at the height given by
                        // ConstructionPrinter.upperY, also relative to center.
                        seal(shader, UPPER, new Vec3(snapshot.anchor().f_82479_,
                                ConstructionPrinter.upperY(state), snapshot.anchor().f_82481_)
                                        .m_82546_(state.center),
                                radius, spin, upperResponse);
                        // Streams always use additive blending with Streams set to 1, in both the
                        // body and the bloom pass, and their alpha is scaled by the fade opacity.
                        if (!stream.isEmpty()) {
                            shader.additive = true;
                            RenderSystem.blendFuncSeparate(770, 1, 0, 1);
                            shader.m_173356_("Streams").m_5985_(1.0f);
                            RenderSystem.setShader(() -> shader);
                            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
                            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
                            for (Vertex vertex : stream) {
                                vertex(buffer, vertex.point, 0, 0,
                                        vertex.r, vertex.g, vertex.b, vertex.alpha * streamOpacity);
                            }
                            BufferUploader.m_231202_(buffer.m_231175_());
                        }
                        RenderSystem.disableBlend();
                    }
                });
    }

    /**
     * Binds the seal texture and this seal's eight response values, then draws one textured quad
     * of half-width radius.
     */
    private static void seal(ShaderInstance shader,
                             ResourceLocation texture,
                             Vec3 center, double radius, double angle, float[] response) {
        shader.m_173350_("Seal", Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117963_());
        shader.m_173356_("ResponseA").m_5805_(response[0], response[1], response[2], response[3]);
        shader.m_173356_("ResponseB").m_5805_(response[4], response[5], response[6], response[7]);
        RenderSystem.setShader(() -> shader);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Corner offsets (x, z) with their texture coordinates (u, v).
        double[][] corners = {
                {-1, -1, 0, 0}, {1, -1, 1, 0}, {1, 1, 1, 1}, {-1, 1, 0, 1}
        };
        for (double[] corner : corners) {
            double x = corner[0] * radius;
            double z = corner[1] * radius;
            // Rotates each corner about the Y axis by angle. With radius 2 and angle 0 the corners
            // sit at plus or minus 2 on X and Z around center.
            Vec3 point = center.m_82520_(x * Math.cos(angle) - z * Math.sin(angle), 0,
                    x * Math.sin(angle) + z * Math.cos(angle));
            vertex(buffer, point, (float) corner[2], (float) corner[3], 1, 1, 1, 1);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /**
     * Splits packets by clock relative to delay: still travelling, in the 20-tick landing phase,
     * or past it as a placed-block glow. It appends triangles to out and raises lower and upper
     * response slots.
     */
    private static void streams(List<Vertex> out, PrefabVisualDirector.State state, float partial,
                                Vec3 camera, Vec3 anchor, float[] lower, float[] upper) {
        var center = state.center;
        for (var packet : state.printer.packets) {
            double clock = packet.age + partial;
            if (packet.delay > 0 && clock < packet.delay) {
                // Packet still travelling along its carrier toward the seals.
                double p = clock / packet.delay;
                for (int n = 0; n < 8; n++) {
                    double a = Math.max(0.0, p - 0.17 + 0.17 * n / 8.0);
                    double b = Math.max(0.0, p - 0.17 + 0.17 * (n + 1) / 8.0);
                    // Envelope rises over the first ninth of travel and falls over the last
                    // twelfth. The sine factor makes the middle pieces brightest; with p = 0.5
                    // that gives 1 times sin(pi/16) for the first piece.
                    double env = Math.min(1.0, Math.min(p * 9.0, (1.0 - p) * 12.0)) * Math.sin(Math.PI * (n + 0.5) / 8.0);
                    ribbon(out, packet.carrier(a), packet.carrier(b), camera, center, 0.30 * env,
                            0.72f, 0.55f, 1.0f, (float) env * 0.84f);
                }
                // Only packets whose anchor is within one block of the snapshot anchor drive the
                // seals. The lower slot peaks at departure and fades over the first 22% of travel,
                // while the upper slot ramps up over the last 15%; p = 0.925 gives 0.5.
                if (packet.anchor.m_82557_(anchor) < 1) {
                    lower[packet.sector] = Math.max(lower[packet.sector],
                            (float) (1.0 - ConstructionPrinter.smooth(p / 0.22)));
                    upper[packet.sector] = Math.max(upper[packet.sector],
                            (float) Math.max(0.0, (p - 0.85) / 0.15));
                }
            } else if ((clock - packet.delay) / 20.0 > 1.0) {
                // Placed block: a fading glow over its surface.
                double delayedRelease = clock - packet.delay - 20.0;
                // Glow starts at 0.42 and reaches 0 eight ticks after the landing phase ends; for
                // example, 24 ticks past delay gives 0.21. Past that point the faces are still
                // added, with alpha 0.
                float release = (float) Math.max(0.0, 1.0 - delayedRelease / 8.0) * 0.42f;
                surface(out, packet.target.m_82546_(center), release);
            } else {
                double phase = (clock - packet.delay) / 20.0;
                // A negative phase is possible only when delay is not positive but clock is still
                // below it, since the first branch handles positive delays.
                if (phase < 0.0) continue;
                for (int chip = 0; chip < 3; chip++) {
                    // Three chips trail one another, each 0.055 of phase behind the one before.
                    double p = phase - chip * 0.055;
                    if (p <= 0 || p >= 1) continue;
                    double env = Math.min(1.0, Math.min(p * 12.0, (1.0 - p) * 10.0));
                    Vec3 at = packet.position(p, chip);
                    Vec3 back = packet.position(Math.max(0, p - 0.16), chip);
                    // Heading comes from a central difference of plus or minus 0.02 in phase,
                    // clamped to the 0 to 1 path.
                    Vec3 direction = packet.position(Math.min(1, p + 0.02), chip)
                            .m_82546_(packet.position(Math.max(0, p - 0.02), chip));
                    chip(out, at, direction, camera, center,
                            (chip == 0 ? 0.40 : 0.27) * env, (float) env);
                    ribbon(out, back, at, camera, center, (chip == 0 ? 0.16 : 0.10) * env,
                            0.20f, 0.16f, 0.30f, (float) env);
                }
                // The upper seal responds strongest as landing begins and decays over the first
                // 38% of the phase.
                if (packet.anchor.m_82557_(anchor) < 1) {
                    upper[packet.sector] = Math.max(upper[packet.sector],
                            (float) (1.0 - ConstructionPrinter.smooth(phase / 0.38)));
                }
            }
        }
    }

    /**
     * Returns a unit vector perpendicular to direction and to the eye vector. If those two are
     * parallel it falls back to world up, then to the X axis, so it never normalizes a near-zero
     * vector.
     */
    private static Vec3 side(Vec3 direction, Vec3 towardEye) {
        Vec3 result = direction.m_82537_(towardEye);
        if (result.m_82556_() < 1.0E-8) result = direction.m_82537_(new Vec3(0, 1, 0));
        if (result.m_82556_() < 1.0E-8) result = new Vec3(1, 0, 0);
        return result.m_82541_();
    }

    private static void surface(List<Vertex> out, Vec3 top, float alpha) {
        // Half-width 0.505 makes the glow box 1.01 wide, just over one block; the side walls drop
        // 1.01 below the top.
        final double half = 0.505;
        Vec3 a = top.m_82520_(-half, 0, -half), b = top.m_82520_(half, 0, -half);
        Vec3 c = top.m_82520_(half, 0, half), d = top.m_82520_(-half, 0, half);
        tri(out, a, b, c, 0.42f, 0.38f, 0.60f, alpha);
        tri(out, a, c, d, 0.42f, 0.38f, 0.60f, alpha);
        Vec3[] rim = {a, b, c, d};
        for (int i = 0; i < 4; i++) {
            Vec3 p = rim[i], q = rim[(i + 1) % 4], r = q.m_82520_(0, -1.01, 0), s = p.m_82520_(0, -1.01, 0);
            tri(out, p, q, r, 0.32f, 0.28f, 0.46f, alpha);
            tri(out, p, r, s, 0.32f, 0.28f, 0.46f, alpha);
        }
    }

    /**
     * Builds a double pyramid along the heading. The rim is 0.60 by 0.32 times size across and the
     * tips sit 1.35 times size ahead of and behind at. The tail triangles use reversed winding.
     */
    private static void chip(List<Vertex> out, Vec3 at, Vec3 direction, Vec3 camera, Vec3 center,
                             double size, float alpha) {
        Vec3 axis = direction.m_82541_();
        Vec3 u = side(axis, camera.m_82546_(at)).m_82490_(size * 0.60);
        Vec3 v = u.m_82537_(axis).m_82541_().m_82490_(size * 0.32);
        Vec3 head = at.m_82549_(axis.m_82490_(size * 1.35));
        Vec3 tail = at.m_82546_(axis.m_82490_(size * 1.35));
        Vec3[] rim = {at.m_82549_(u), at.m_82549_(v), at.m_82546_(u), at.m_82546_(v)};
        for (int i = 0; i < 4; i++) {
            tri(out, head.m_82546_(center), rim[i].m_82546_(center), rim[(i + 1) % 4].m_82546_(center),
                    0.76f, 0.66f, 1.0f, alpha);
            tri(out, tail.m_82546_(center), rim[(i + 1) % 4].m_82546_(center), rim[i].m_82546_(center),
                    0.76f, 0.66f, 1.0f, alpha);
        }
    }

    private static void ribbon(List<Vertex> out, Vec3 a, Vec3 b, Vec3 camera, Vec3 center,
                               double width, float r, float g, float bl, float alpha) {
        // Skips degenerate ribbons: too thin, or with endpoints that coincide.
        if (width < 1.0E-3 || a.m_82557_(b) < 1.0E-8) return;
        // Offsets both ends sideways by width toward the camera-facing side, giving a two-triangle
        // strip relative to center.
        Vec3 u = side(b.m_82546_(a), camera.m_82546_(a)).m_82490_(width);
        Vec3 p = a.m_82549_(u).m_82546_(center), q = a.m_82546_(u).m_82546_(center);
        Vec3 s = b.m_82549_(u).m_82546_(center), t = b.m_82546_(u).m_82546_(center);
        tri(out, p, q, s, r, g, bl, alpha);
        tri(out, q, t, s, r, g, bl, alpha);
    }

    /**
     * Appends exactly three vertices, so the stream length stays a multiple of three as the
     * TRIANGLES mode needs.
     */
    private static void tri(List<Vertex> out, Vec3 a, Vec3 b, Vec3 c,
                            float r, float g, float bl, float alpha) {
        out.add(new Vertex(a, r, g, bl, alpha));
        out.add(new Vertex(b, r, g, bl, alpha));
        out.add(new Vertex(c, r, g, bl, alpha));
    }

    /**
     * Writes position, texture coordinate and color, then ends the vertex; stream vertices pass
     * 0,0 as their texture coordinate.
     */
    private static void vertex(BufferBuilder buffer, Vec3 p, float u, float v,
                               float r, float g, float b, float alpha) {
        buffer.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_7421_(u, v)
                .m_85950_(r, g, b, alpha).m_5752_();
    }

    private record Vertex(Vec3 point, float r, float g, float b, float alpha) {
    }
}

/*
 * Builds and draws a translucent beam mesh: an eight-sided prism from start to end plus faceted
 * dome caps at both ends, all as plain triangle lists. dangerVertices and capsVertices validate
 * the input and return an empty list when it is invalid or out of range, which the draw path
 * treats as nothing to render. render, renderCaps and renderEnvelope all pass through
 * renderGeometry, which picks body, caps and an optional thin connector from a socket. Drawing
 * happens only while the server time lies inside the input's active window, and the shader color
 * is restored afterwards.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL14;

public final class SageBeamFallback {
    /**
     * Facet count shared by the prism and the caps; the buffer sizes below scale with it.
     */
    private static final int SIDES = 8;

    private SageBeamFallback() {
    }

    public record Input(Vec3 start, Vec3 end, double radius, long activeStart, long activeEnd) {
        /**
         * The window is half-open: visible at activeStart but not at activeEnd, and never for a
         * NaN or infinite time.
         */
        public boolean visible(double serverNow) {
            return Double.isFinite(serverNow) && activeStart <= serverNow && serverNow < activeEnd;
        }
    }

    public static List<Vec3> dangerVertices(Input input) {
        // Rejects missing or non-finite points, a radius outside (0, 8], and an empty or inverted
        // window; the length check below also rejects segments shorter than 1e-5 or longer than
        // 256.
        if (input == null || !finite(input.start) || !finite(input.end)
                || !Double.isFinite(input.radius) || input.radius <= 0.0 || input.radius > 8.0
                || input.activeEnd <= input.activeStart) return List.of();
        Vec3 delta = input.end.m_82546_(input.start);
        double length = delta.m_82553_();
        if (!Double.isFinite(length) || length < 1.0e-5 || length > 256.0) return List.of();
        Vec3 forward = delta.m_82490_(1.0 / length);
        // The cross reference switches to the x axis when the beam is within about 25 degrees of
        // vertical (|y| >= 0.9), where a cross with world up would nearly vanish.
        Vec3 side = forward.m_82537_(Math.abs(forward.f_82480_) < 0.9
                ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0)).m_82541_();
        Vec3 up = forward.m_82537_(side).m_82541_();
        List<Vec3> vertices = new ArrayList<>(SIDES * 12);
        // Dividing by cos(pi/8) ≈ 0.924 puts each flat face at the requested radius; with radius 1
        // the corners sit at about 1.082.
        double outerRadius = input.radius / Math.cos(Math.PI / SIDES);
        for (int i = 0; i < SIDES; i++) {
            Vec3 cornerA = offset(side, up, outerRadius, i);
            Vec3 cornerB = offset(side, up, outerRadius, i + 1);
            Vec3 startA = input.start.m_82549_(cornerA);
            Vec3 startB = input.start.m_82549_(cornerB);
            Vec3 endA = input.end.m_82549_(cornerA);
            Vec3 endB = input.end.m_82549_(cornerB);
            // Twelve vertices per facet: two triangles for the side quad, one fan triangle closing
            // the start face and one closing the end face, for 96 in all.
            vertices.addAll(List.of(startA, endA, endB, startA, endB, startB,
                    input.start, startB, startA, input.end, endA, endB));
        }
        // Returned list is immutable, so callers cannot alter it.
        return List.copyOf(vertices);
    }

    /**
     * Full beam: body and caps at alpha 0.72, plus the connector when a socket lies near the
     * start.
     */
    public static boolean render(Input input, Vec3 staffOrCoreSocket, double serverNow,
                                 boolean casterAlive, boolean currentWorld,
                                 Matrix4f view, Matrix4f projection, Vec3 camera) {
        return renderGeometry(input, staffOrCoreSocket, serverNow, casterAlive, currentWorld,
                view, projection, camera, true, 0.72F);
    }

    /**
     * Caps only, at the same alpha as the full beam.
     */
    public static boolean renderCaps(Input input, double serverNow, Matrix4f view,
                                     Matrix4f projection, Vec3 camera) {
        return renderGeometry(input, null, serverNow, true, true, view, projection,
                camera, false, 0.72F);
    }

    /**
     * Body and caps at the fainter alpha 0.20.
     */
    public static boolean renderEnvelope(Input input, double serverNow, Matrix4f view,
                                         Matrix4f projection, Vec3 camera) {
        return renderGeometry(input, null, serverNow, true, true, view, projection,
                camera, true, 0.20F);
    }

    private static boolean renderGeometry(Input input, Vec3 staffOrCoreSocket, double serverNow,
                                          boolean casterAlive, boolean currentWorld,
                                          Matrix4f view, Matrix4f projection, Vec3 camera,
                                          boolean body, float alpha) {
        // Returns false without touching render state if any gate fails; true means triangles were
        // submitted.
        if (!casterAlive || !currentWorld || input == null || !input.visible(serverNow)
                || view == null || projection == null || !finite(camera)) return false;
        List<Vec3> danger = dangerVertices(input);
        if (danger.isEmpty()) return false;
        // The connector is used only when the socket lies within 1 unit of the start; its radius
        // is capped at 0.04, and a socket at the start itself yields an empty list through the
        // length check.
        List<Vec3> connector = finite(staffOrCoreSocket)
                && staffOrCoreSocket.m_82557_(input.start) <= 1.0
                ? dangerVertices(new Input(staffOrCoreSocket, input.start,
                Math.min(input.radius, 0.04), input.activeStart, input.activeEnd))
                : List.of();

        Matrix4f frameView = new Matrix4f(view);
        Matrix4f frameProjection = new Matrix4f(projection);
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        try (EffectRenderState ignored = new EffectRenderState()) {
            // draw passes frameView into every vertex call, so the global model-view is set to
            // identity so the view is not applied a second time.
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(frameProjection);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableDepthTest();
            // The depth test stays on but depth writes are off, so the translucent faces do not
            // hide each other; culling is off so both sides of each face show.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            if (body) draw(buffer, frameView, camera, danger, alpha);
            // Caps are drawn in every mode; only the body is optional.
            draw(buffer, frameView, camera, capsVertices(input), alpha);
            draw(buffer, frameView, camera, connector, 0.35F);
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1],
                    shaderColor[2], shaderColor[3]);
        }
        return true;
    }

    public static List<Vec3> capsVertices(Input input) {
        if (dangerVertices(input).isEmpty()) return List.of();
        Vec3 forward = input.end.m_82546_(input.start).m_82541_();
        Vec3 side = forward.m_82537_(Math.abs(forward.f_82480_) < 0.9
                ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0)).m_82541_();
        Vec3 up = forward.m_82537_(side).m_82541_();
        // The extra division by cos(pi/16) pushes the middle of each latitude step out to the
        // nominal sphere; with radius 1 the vertices sit at about 1.104.
        double radius = input.radius / (Math.cos(Math.PI / SIDES) * Math.cos(Math.PI / (SIDES * 2.0)));
        List<Vec3> vertices = new ArrayList<>(SIDES * 6 * 8);
        for (int cap = 0; cap < 2; cap++) {
            Vec3 center = cap == 0 ? input.start : input.end;
            // The start cap bulges backwards and the end cap forwards along the beam.
            double sign = cap == 0 ? -1.0 : 1.0;
            for (int ring = 0; ring < SIDES / 2; ring++) {
                // Four latitude bands of pi/8 each, from the rim (angle 0) up to the pole (pi/2).
                double angleA = Math.PI * ring / SIDES;
                double angleB = Math.PI * (ring + 1) / SIDES;
                for (int index = 0; index < SIDES; index++) {
                    Vec3 v0 = center.m_82549_(forward.m_82490_(sign * radius * Math.sin(angleA)))
                            .m_82549_(offset(side, up, radius * Math.cos(angleA), index));
                    Vec3 v1 = center.m_82549_(forward.m_82490_(sign * radius * Math.sin(angleA)))
                            .m_82549_(offset(side, up, radius * Math.cos(angleA), index + 1));
                    Vec3 v2 = center.m_82549_(forward.m_82490_(sign * radius * Math.sin(angleB)))
                            .m_82549_(offset(side, up, radius * Math.cos(angleB), index + 1));
                    Vec3 v3 = center.m_82549_(forward.m_82490_(sign * radius * Math.sin(angleB)))
                            .m_82549_(offset(side, up, radius * Math.cos(angleB), index));
                    // One quad per band and facet, split into two triangles: 2 caps * 4 bands * 8
                    // facets * 6 = 384 vertices.
                    vertices.addAll(List.of(v0, v1, v2, v0, v2, v3));
                }
            }
        }
        return List.copyOf(vertices);
    }

    private static void draw(BufferBuilder buffer, Matrix4f view, Vec3 camera,
                             List<Vec3> vertices, float alpha) {
        for (Vec3 vertex : vertices) {
            // Vertices are made camera-relative before the view matrix is applied; the color is
            // fixed and only alpha varies.
            Vec3 point = vertex.m_82546_(camera);
            buffer.m_252986_(view, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_85950_(0.84F, 0.58F, 1.0F, alpha).m_5752_();
        }
    }

    private static Vec3 offset(Vec3 side, Vec3 up, double radius, int index) {
        // Index SIDES wraps to the same angle as 0, which closes the ring.
        double angle = Math.PI * 2.0 * index / SIDES;
        return side.m_82490_(Math.cos(angle) * radius).m_82549_(up.m_82490_(Math.sin(angle) * radius));
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }
}

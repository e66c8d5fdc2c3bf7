/*
 * Draws a timed cutting effect in front of an eye position, using a pattern from
 * GalesWakeCutTopology that is seeded by the eye's x and z. begin claims an eye for the screen
 * path, and world then only records the look vector for that eye. screen copies the main target's
 * color and depth into a texture and redraws each pattern cell as a slice that samples its
 * original spot, moved by the cell's displacement, with thin cut lines drawn on top. Other eyes,
 * and any eye after a screen failure, get the world path instead: camera-facing cut strips and a
 * few faint falling fragments. At 1.15 the screen path freezes its slices and its copy, then lets
 * them fall until none remain on screen; reset releases the copy and clears the per-effect fields
 * but keeps the topology cache.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.MirrorRenderCapabilities;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.LoggerFactory;

/** Stage A: a deterministic cut pattern drawn either as screen-space slices of the scene or as world-space edges. */
public final class GalesWakeCutStageA {
    /**
     * Topologies keyed by the seed made from the eye's x and z. Insertion order lets topology()
     * evict the oldest entry, which keeps at most 8.
     */
    private static final Map<Long, GalesWakeCutTopology> CACHE = new LinkedHashMap<>();
    /**
     * Copy of the main target's color and depth at main's size; screen() recreates it after a
     * reset.
     */
    private static TextureTarget scene;
    /**
     * Faces captured when time first reaches 1.15. When non-null, the slices and the scene copy
     * are frozen and only fall.
     */
    private static List<Face> detached;
    /**
     * Set after a screen exception. While it is set, screen() draws nothing and returns time <
     * 4.5.
     */
    private static boolean failed;
    /**
     * Shader the copy was last drawn with; a different instance from sliceShader() triggers a
     * reset.
     */
    private static ShaderInstance registered;
    /**
     * selfEye comes from begin() and selfLook from world(); screen() needs both before it draws.
     */
    private static Vec3 selfEye;
    private static Vec3 selfLook;

    /**
     * world() compares eyes with equals, so it must receive the same vector values to defer to the
     * screen path.
     */
    public static void begin(Vec3 eye) { selfEye = eye; }

    private record Vertex(double x, double y, double z, double u, double v) {}
    private record Face(int id, List<Vertex> vertices, double cx, double cy) {}
    /**
     * Pattern plane 6 units ahead of the eye; point() places a pattern coordinate along right and
     * up from the center.
     */
    private record Frame(Vec3 center, Vec3 right, Vec3 up) {
        Vec3 point(GalesWakeCutTopology.Point p) { return center.m_82549_(right.m_82490_(p.x())).m_82549_(up.m_82490_(p.y())); }
    }
    private static Frame frame(Vec3 eye, Vec3 look) {
        Vec3 forward = look.m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        // Falls back to a fixed (1,0,0) axis when the value derived from look measures below 0.01.
        if (right.m_82556_() < 0.01) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        return new Frame(eye.m_82549_(forward.m_82490_(6.0)), right, right.m_82537_(forward).m_82541_());
    }

    private static GalesWakeCutTopology topology(Vec3 eye) {
        // Only x and z feed the seed, so eyes that differ only in y share a pattern. Rotating the
        // z bits keeps equal x and z from XOR-ing to zero.
        long seed = Double.doubleToLongBits(eye.f_82479_) ^ Long.rotateLeft(Double.doubleToLongBits(eye.f_82481_), 17);
        if (!CACHE.containsKey(seed)) {
            // Drops the first key in insertion order, the oldest pattern, before a ninth is added.
            if (CACHE.size() >= 8) CACHE.remove(CACHE.keySet().iterator().next());
            CACHE.put(seed, new GalesWakeCutTopology(seed));
        }
        return CACHE.get(seed);
    }

    public static void reset() {
        if (scene != null) {
            ShaderInstance shader = GalesWakeWindPreviewShaders.sliceShader();
            // Points the Scene and Depth samplers at 0 before the copy is released, so the shader
            // no longer refers to its textures.
            if (shader != null) {
                shader.m_173350_("Scene", 0);
                shader.m_173350_("Depth", 0);
            }
            scene.m_83930_();
            scene = null;
        }
        detached = null;
        failed = false;
        registered = null;
        selfLook = null;
        // Clearing selfEye hands every eye back to world().
        selfEye = null;
    }

    /** Draws the cuts and falling fragments in world space unless the screen stage owns this eye. */
    public static void world(RenderLevelStageEvent event, Vec3 eye, Vec3 look, double time) {
        // An eye claimed by begin() is drawn by screen(); here only the look vector that screen()
        // needs is stored.
        if (selfEye != null && selfEye.equals(eye) && !failed) {
            selfLook = look;
            return;
        }
        // Cuts show only between 0.10 and 2.0; the alpha fade below reaches 0 at 2.0.
        if (time < 0.10 || time > 2.0) return;
        GalesWakeCutTopology topology = topology(eye);
        Frame frame = frame(eye, look);
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            // The model-view holds only the camera rotation, so worldVertex() makes positions
            // camera relative.
            RenderSystem.getModelViewMatrix().set(new Matrix4f().rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F)));
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so overlapping translucent strips all show.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder out = Tesselator.m_85913_().m_85915_();
            out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            // Fragments start falling at 1.15; fall is the time past that, for example 0.35 at
            // time 1.5.
            double fall = Math.max(0.0, time - 1.15);
            int fragments = 0;
            for (GalesWakeCutTopology.Cell cell : topology.cells) {
                // The shift is held at its 1.15 value. Every cut's motion has already ended by
                // then (last onset 0.573 + 0.385 = 0.958).
                GalesWakeCutTopology.Point shift = topology.displacement(cell, Math.min(time, 1.15));
                // At most 16 cells whose id is a multiple of 3 are filled as faint fragments at
                // alpha 0.09, in topology order, fanned from vertex 0.
                if (fall > 0 && fragments < 16 && cell.id() % 3 == 0) {
                    fragments++;
                    for (int i = 1; i + 1 < cell.polygon().size(); i++) for (int index : new int[]{0, i, i + 1})
                        worldVertex(out, worldPoint(frame, cell, cell.polygon().get(index), shift, fall), event, 0.09F);
                }
                for (int i = 0; i < cell.polygon().size(); i++) {
                    GalesWakeCutTopology.Point p = cell.polygon().get(i);
                    GalesWakeCutTopology.Point q = cell.polygon().get((i + 1) % cell.polygon().size());
                    // Only edges that lie on a cut which has started get a strip; outer rectangle
                    // edges return null.
                    GalesWakeCutTopology.Cut cut = topology.boundary(p, q);
                    if (cut == null || time < cut.onset()) continue;
                    Vec3 first = worldPoint(frame, cell, p, shift, fall), last = worldPoint(frame, cell, q, shift, fall);
                    // The strip widens perpendicular to both the edge and the direction to the
                    // camera, so it faces the viewer. A near-zero result is skipped.
                    Vec3 normal = last.m_82546_(first).m_82537_(event.getCamera().m_90583_().m_82546_(first));
                    if (normal.m_82556_() < 1e-9) continue;
                    // Half-width is 0.012 for cut ids 0, 4 and 8, and 0.006 for the rest.
                    normal = normal.m_82541_().m_82490_(cut.id() % 4 == 0 ? 0.012 : 0.006);
                    // Alpha flashes to 0.94 at onset, decays toward 0.22 and fades out over the
                    // last 0.25. For example, at time 1.9 with onset 0.1: (0.22 +
                    // 0.72·e^-10.8)·0.4 ≈ 0.088.
                    float alpha = (float) ((0.22 + 0.72 * Math.exp(-(time - cut.onset()) * 6.0)) * Math.min(1.0, (2.0 - time) / 0.25));
                    // Two triangles spanning first±normal and last±normal.
                    for (Vec3 v : new Vec3[]{first.m_82549_(normal), first.m_82546_(normal), last.m_82549_(normal),
                            last.m_82549_(normal), first.m_82546_(normal), last.m_82546_(normal)}) worldVertex(out, v, event, alpha);
                }
            }
            BufferUploader.m_231202_(out.m_231175_());
        }
    }
    private static Vec3 worldPoint(Frame frame, GalesWakeCutTopology.Cell cell, GalesWakeCutTopology.Point p, GalesWakeCutTopology.Point shift, double fall) {
        GalesWakeCutTopology.Point center = cell.center();
        // Spin rate comes from the id, in [-0.5, 0.5] radians per unit of fall. For id 3, 111 %
        // 101 = 10, giving -0.4.
        double angle = ((cell.id() * 37 % 101) / 100.0 - 0.5) * fall;
        double x = p.x() - center.x(), y = p.y() - center.y();
        // Rotates about the cell center, then adds the frozen shift and a drop of 1.7·fall², which
        // is 0.425 at fall 0.5.
        return frame.point(new GalesWakeCutTopology.Point(center.x() + x * Math.cos(angle) - y * Math.sin(angle) + shift.x(),
                center.y() + x * Math.sin(angle) + y * Math.cos(angle) + shift.y() - fall * fall * 1.7));
    }

    private static void worldVertex(BufferBuilder out, Vec3 p, RenderLevelStageEvent event, float alpha) {
        // Positions are made relative to the camera's m_90583_() because the model-view holds only
        // rotation.
        p = p.m_82546_(event.getCamera().m_90583_());
        out.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_85950_(0.55F, 1.0F, 0.85F, alpha).m_5752_();
    }

    /** Draws the sliced scene copy; returns false when the screen stage could not draw it. */
    public static boolean screen(RenderLevelStageEvent event, double time) {
        Vec3 eye = selfEye;
        Vec3 look = selfLook;
        // Without both the eye and the look vector there is nothing to slice; this returns true
        // without drawing.
        if (eye == null || look == null) return true;
        // Before 0.10, or after a failure, nothing is drawn; the result stays true until 4.5.
        if (failed || time < 0.10) return time < 4.5;
        // Drawing is skipped while a mirror capture is in progress, but the call still reports
        // true.
        if (MirrorReflectionRenderer.isCapturing()) return true;
        if (MirrorRenderCapabilities.sceneCopy() == MirrorRenderCapabilities.SceneCopy.DISABLED) return false;

        ShaderInstance shader = GalesWakeWindPreviewShaders.sliceShader();
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (shader == null || main == null) return false;
        // A replaced shader, or a main target resized since the copy was made, drops the copy and
        // all state and reports false.
        if (registered != null && registered != shader) { reset(); return false; }
        registered = shader;
        if (scene != null && (scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_)) { reset(); return false; }

        try (EffectRenderState ignored = new EffectRenderState()) {
            // Created on first use at main's size, with the depth attachment that the depth blit
            // needs.
            if (scene == null) scene = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            // Once frozen, the copy is no longer refreshed, so the falling slices keep showing the
            // last frame captured before the freeze.
            boolean frozen = detached != null;
            if (!frozen) {
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
                GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
                GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
                if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE
                        || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Incomplete scene framebuffer");
                }
                // Color and depth are copied in one blit; OpenGL allows only GL_NEAREST filtering
                // when depth is included.
                GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, scene.f_83915_, scene.f_83916_,
                        GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                if (GL11.glGetError() != GL11.GL_NO_ERROR) throw new IllegalStateException("Scene/depth copy rejected");
            }
            main.m_83947_(false);
            // Projects with time capped at 1.15. The first frame at or past 1.15 stores its faces
            // and freezes.
            List<Face> faces = frozen ? detached : project(event, eye, look, Math.min(time, 1.15));
            if (!frozen && time >= 1.15) { detached = faces; frozen = true; }
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(false);
            // While frozen the depth test is off, so the falling slices draw over the live scene.
            if (frozen) RenderSystem.disableDepthTest(); else RenderSystem.enableDepthTest();
            RenderSystem.setShader(() -> shader);
            // The slice shader gets the copy's color and depth both as uniforms and on texture
            // units 0 and 1.
            shader.m_173350_("Scene", scene.m_83975_());
            shader.m_173350_("Depth", scene.m_83980_());
            RenderSystem.setShaderTexture(0, scene.m_83975_());
            RenderSystem.setShaderTexture(1, scene.m_83980_());
            BufferBuilder out = Tesselator.m_85913_().m_85915_();
            out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            boolean visible = false;
            double fall = Math.max(0.0, time - 1.15);
            for (Face face : faces) {
                // Faces lying entirely past the bottom, left or right edge are skipped; visible
                // records whether any face remains.
                if (outside(face, fall)) continue;
                visible = true;
                // Fan triangulation works because half-plane clipping keeps every cell convex.
                for (int i = 1; i + 1 < face.vertices.size(); i++) {
                    vertex(out, face, face.vertices.get(0), fall);
                    vertex(out, face, face.vertices.get(i), fall);
                    vertex(out, face, face.vertices.get(i + 1), fall);
                }
            }
            BufferUploader.m_231202_(out.m_231175_());
            shader.m_173362_();
            // Edges use the same falling transform, so they stay on their slices.
            drawEdges(faces, topology(eye), time, fall);
            // Once every falling fragment has left the screen, the stage reports it is done.
            return !frozen || visible;
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(GalesWakeCutStageA.class).warn("Stage A screen disabled; world cuts remain", e);
            reset();
            failed = true;
            return false;
        }
    }

    private static void drawEdges(List<Face> faces, GalesWakeCutTopology topology, double time, double fall) {
        // Identity matrices, so edge vertices are given directly in normalized device coordinates.
        RenderSystem.getProjectionMatrix().identity();
        RenderSystem.getModelViewMatrix().identity();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder out = Tesselator.m_85913_().m_85915_();
        out.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        double aspect = (double) scene.f_83915_ / scene.f_83916_;
        for (Face face : faces) {
            // Face vertices match cell.polygon index for index, because project() keeps every
            // vertex of a cell or drops the cell. The cell's pattern points are what locate the
            // cut.
            GalesWakeCutTopology.Cell cell = topology.cells.stream().filter(c -> c.id() == face.id).findFirst().orElseThrow();
            for (int i = 0; i < face.vertices.size(); i++) {
                int j = (i + 1) % face.vertices.size();
                GalesWakeCutTopology.Cut cut = topology.boundary(cell.polygon().get(i), cell.polygon().get(j));
                if (cut == null || time < cut.onset()) continue;
                Vertex a = face.vertices.get(i), b = face.vertices.get(j);
                double ax = x(face,a,fall), ay = y(face,a,fall), bx = x(face,b,fall), by = y(face,b,fall);
                // Length is measured with x scaled by aspect, so the line width comes out the same
                // in both screen directions.
                double len = Math.hypot((bx-ax)*aspect, by-ay);
                if (len < 1e-6) continue;
                // NDC spans 2 units over the height, so 1.3/height is 0.65 pixels either side: a
                // 1.3-pixel line for cut ids 0, 4 and 8, and 0.7 pixels for the others.
                double thickness = (cut.id() % 4 == 0 ? 1.3 : 0.7) / scene.f_83916_;
                double nx = -(by-ay)/len * thickness / aspect, ny = (bx-ax)*aspect/len * thickness;
                // Same onset flash as world(), but without the end fade.
                float alpha = (float)(0.22 + 0.72 * Math.exp(-Math.max(0.0, time-cut.onset()) * 6.0));
                // Shifted 1e-5 toward the near side of the slice's depth.
                out.m_5483_(ax-nx, ay-ny, a.z-1e-5).m_85950_(0.55F,1F,0.85F,alpha).m_5752_();
                out.m_5483_(ax+nx, ay+ny, a.z-1e-5).m_85950_(0.55F,1F,0.85F,alpha).m_5752_();
                out.m_5483_(bx+nx, by+ny, b.z-1e-5).m_85950_(0.55F,1F,0.85F,alpha).m_5752_();
                out.m_5483_(bx-nx, by-ny, b.z-1e-5).m_85950_(0.55F,1F,0.85F,alpha).m_5752_();
            }
        }
        BufferUploader.m_231202_(out.m_231175_());
    }

    private static List<Face> project(RenderLevelStageEvent event, Vec3 eye, Vec3 look, double time) {
        GalesWakeCutTopology topology = topology(eye);
        Frame frame = frame(eye, look);
        Matrix4f view = new Matrix4f().rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
        List<Face> faces = new ArrayList<>();
        for (GalesWakeCutTopology.Cell cell : topology.cells) {
            GalesWakeCutTopology.Point shift = topology.displacement(cell, time);
            List<Vertex> vertices = new ArrayList<>();
            for (GalesWakeCutTopology.Point point : cell.polygon()) {
                // p is the undisplaced pattern point relative to the camera; q adds the cell's
                // shift along the frame axes.
                Vec3 p = frame.point(point).m_82546_(event.getCamera().m_90583_());
                Vec3 q = p.m_82549_(frame.right.m_82490_(shift.x())).m_82549_(frame.up.m_82490_(shift.y()));
                Vector4f source = clip(p, view, event.getProjectionMatrix());
                Vector4f dest = clip(q, view, event.getProjectionMatrix());
                // Drop the cell rather than extrapolate through the camera plane.
                if (source.w <= 0.05 || dest.w <= 0.05) { vertices.clear(); break; }
                // Position comes from the shifted point, while depth and texture coordinates come
                // from the original one. Each slice therefore shows the scene at its original
                // spot, moved by the shift. UV maps NDC -1..1 to 0..1.
                vertices.add(new Vertex(dest.x/dest.w, dest.y/dest.w, source.z/source.w,
                        source.x/source.w*0.5+0.5, source.y/source.w*0.5+0.5));
            }
            // cx and cy average the NDC positions and serve as the spin pivot while falling.
            if (vertices.size() >= 3) faces.add(new Face(cell.id(), List.copyOf(vertices),
                    vertices.stream().mapToDouble(Vertex::x).average().orElse(0), vertices.stream().mapToDouble(Vertex::y).average().orElse(0)));
        }
        return faces;
    }

    private static Vector4f clip(Vec3 p, Matrix4f view, Matrix4f projection) {
        // Applies view, then projection, to the camera-relative point.
        return new Vector4f((float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_, 1f).mul(view).mul(projection);
    }

    /**
     * Same per-id spin as worldPoint(), here applied in NDC.
     */
    private static double angle(Face face, double fall) { return ((face.id * 37 % 101) / 100.0 - 0.5) * fall; }
    private static double x(Face face, Vertex v, double fall) {
        return face.cx + (v.x - face.cx) * Math.cos(angle(face,fall)) - (v.y - face.cy) * Math.sin(angle(face,fall))
                + ((face.id * 17 % 71) / 70.0 - 0.5) * 0.24 * fall; }
    private static double y(Face face, Vertex v, double fall) {
        return face.cy + (v.x - face.cx) * Math.sin(angle(face,fall)) + (v.y - face.cy) * Math.cos(angle(face,fall))
                - 0.10 * fall - 0.62 * fall * fall; }
    private static boolean outside(Face face, double fall) {
        // A face counts as gone only when all of its vertices are past the same edge; the top edge
        // is not checked.
        return face.vertices.stream().allMatch(v -> y(face,v,fall) < -1)
                || face.vertices.stream().allMatch(v -> x(face,v,fall) < -1)
                || face.vertices.stream().allMatch(v -> x(face,v,fall) > 1);
    }
    private static void vertex(BufferBuilder out, Face face, Vertex v, double fall) {
        // Texture coordinates stay at the original spot; only the position spins and falls.
        out.m_5483_(x(face,v,fall), y(face,v,fall), v.z).m_7421_((float) v.u, (float) v.v).m_5752_();
    }
}

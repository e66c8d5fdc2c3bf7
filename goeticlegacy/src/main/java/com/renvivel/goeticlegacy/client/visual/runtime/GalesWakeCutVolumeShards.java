/*
 * Freezes the whole rendered scene for one frame and then shatters it into flying, falling
 * screen-space shards. begin records the eye position and look vector. capture runs once inside
 * the window from FREEZE to DEPART: it copies the main framebuffer into a private texture and cuts
 * the screen into convex pieces along projected planes. render, from DEPART onward, draws each
 * piece with its own slice of that frozen image as it drifts, spins, shrinks and drops. All state
 * is static and shared by these calls; any GL failure calls reset and then sets failed, which
 * disables the effect until the next begin.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GalesWakeCutVolumeShards {
    private static final Logger LOGGER = LoggerFactory.getLogger(GalesWakeCutVolumeShards.class);
    private static final double DEPART = 1.15d;
    private static final double FREEZE = 1.02d;
    private static final int MAX_PIECES = 64;

    private record Point(double x, double y) {}

    private record Piece(int id, List<Point> polygon, double area, Vec3 worldCenter, List<Vec3> anchors) {}

    private record DrawPiece(Piece piece, List<Point> projected, double age) {}

    private record Cut(Point point, Point normal, int bit) {}

    private static TextureTarget frozen;
    private static ShaderInstance registered;
    private static List<Piece> pieces = List.of();

    private static Vec3 eye;
    private static Vec3 look;
    private static boolean failed;

    private GalesWakeCutVolumeShards() {
    }

    /**
     * Clears everything left from a previous run first, so capture can freeze again for the new
     * eye and look.
     */
    static void begin(Vec3 renderPosition, Vec3 renderVector) {
        reset();
        eye = renderPosition;
        look = renderVector;
    }

    static void reset() {
        // Before the frozen target is released, the registered shader's Frozen sampler is pointed
        // at 0 so the shader no longer refers to that texture. reset also clears failed, so
        // callers that want the effect to stay off must set failed after calling it.
        if (frozen != null) {
            if (registered != null) { registered.m_173350_("Frozen", 0); }
            frozen.m_83930_();
            frozen = null;
        }
        registered = null;
        pieces = List.of();
        look = null;
        eye = null;
        failed = false;
    }

    static void capture(RenderLevelStageEvent event, double age) {
        // The frozen != null test makes the freeze happen at most once per begin, on the first
        // frame whose age falls between 1.02 and 1.15.
        if (failed || eye == null || frozen != null || age < FREEZE || age > DEPART) { return; }
        if (MirrorReflectionRenderer.isCapturing()) { return; }
        if (MirrorRenderCapabilities.sceneCopy() == MirrorRenderCapabilities.SceneCopy.DISABLED) { return; }
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        ShaderInstance shader = GalesWakeWindPreviewShaders.volumeShardShader();
        if (main == null || shader == null) { return; }
        // render draws only while the current shard shader is this same instance, so a shader
        // swapped in later stops the effect instead of sampling a stale binding.
        registered = shader;
        try (EffectRenderState state = new EffectRenderState()) {
            // The copy has the main target's exact size and a depth buffer, so the blit below maps
            // pixels one to one.
            frozen = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, frozen.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Incomplete A3 frozen-scene framebuffer");
            }
            // Any error already queued by earlier rendering is logged and then drained. That way
            // the glGetError after the blit reports only the blit's own result.
            int before = GL11.glGetError();
            if (before != GL11.GL_NO_ERROR) { LOGGER.warn("A3 scene freeze entered with upstream GL error {}", before); }
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            }
            // Depth is copied together with colour; GL requires NEAREST filtering whenever a depth
            // blit is requested.
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, frozen.f_83915_, frozen.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            int reason = GL11.glGetError();
            if (reason != GL11.GL_NO_ERROR) { throw new IllegalStateException("A3 scene freeze rejected"); }
            pieces = layout(event);
            LOGGER.info("A3 frozen full scene into {} projected cut pieces at DRAW+{}", pieces.size(), age);
            // Optional debug dump of the frozen image, turned on by a JVM system property.
            if (Boolean.getBoolean("goeticlegacy.galeswakeVolumeCapture")) {
                Screenshot.m_92295_(Minecraft.m_91087_().f_91069_, "gw-a4-r2-frozen-source.png", frozen,
                        component -> LOGGER.info("A3 frozen source: {}", component.getString()));
            }
        } catch (RuntimeException error) {
            LOGGER.warn("A3 scene freeze disabled; world cuts remain", error);
            reset();
            failed = true;
        }
    }

    static void render(RenderLevelStageEvent event, double age) {
        if (failed || eye == null || frozen == null || age < DEPART || age > 3.75d) { return; }
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        ShaderInstance shader = GalesWakeWindPreviewShaders.volumeShardShader();
        if (main == null || shader == null || shader != registered) { return; }
        // A resized window leaves the frozen texture at the old size, so the effect is disabled
        // rather than drawn with mismatched UVs.
        if (frozen.f_83915_ != main.f_83915_ || frozen.f_83916_ != main.f_83916_) {
            reset();
            failed = true;
            return;
        }
        try (EffectRenderState state = new EffectRenderState()) {
            main.m_83947_(false);
            // Identity matrices are needed because every vertex below is already in normalized
            // device coordinates, so positions pass straight through to clip space.
            RenderSystem.getProjectionMatrix().identity();
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            // Culling is off because a spinning piece can turn its projected winding around.
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Layers are drawn back to front: offset shadows, then textured fills, then edge
            // bands.
            List<DrawPiece> drawn = visiblePieces(event, age);
            drawShadows(drawn);
            RenderSystem.setShader(() -> shader);
            shader.m_173350_("Frozen", frozen.m_83975_());
            RenderSystem.setShaderTexture(0, frozen.m_83975_());
            BufferBuilder fill = Tesselator.m_85913_().m_85915_();
            fill.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            for (DrawPiece piece : drawn) {
                // Each convex piece is drawn as a triangle fan around vertex 0, so a polygon with
                // n points gives n-2 triangles.
                for (int i = 1; i + 1 < piece.projected.size(); i++) {
                    vertex(fill, piece, 0);
                    vertex(fill, piece, i);
                    vertex(fill, piece, i + 1);
                }
            }
            BufferUploader.m_231202_(fill.m_231175_());
            shader.m_173362_();
            drawEdges(drawn);
        } catch (RuntimeException error) {
            LOGGER.warn("A3 fragment sea disabled; world cuts remain", error);
            reset();
            failed = true;
        }
    }

    /**
     * Splits the full screen square into convex regions and gives each one world anchors. The id
     * of a piece records which side of each cut it lies on: for every cut whose high side holds
     * the piece, that cut's bit is set. With three usable planes, the cell on the high side of
     * planes 0 and 2 gets id 1|4 = 5. The id then seeds every per-piece pseudo-random value.
     */
    private static List<Piece> layout(RenderLevelStageEvent event) {
        // Only the camera rotation is built here; translation is handled by subtracting the camera
        // position in project.
        Matrix4f view = new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180f));
        Matrix4f projection = event.getProjectionMatrix();
        Vec3 cameraPosition = event.getCamera().m_90583_();
        List<Piece> current = new ArrayList<>();
        // In NDC the screen is the square from -1 to 1, whose area is 4.
        List<Point> screen = List.of(new Point(-1, -1), new Point(1, -1), new Point(1, 1), new Point(-1, 1));
        current.add(piece(0, screen));
        int bit = 0;
        for (GalesWakeCutVolumePreview.Plane plane : GalesWakeCutVolumePreview.planes(eye, look)) {
            Point a = project(plane.point(), cameraPosition, view, projection);
            // The line through the plane point and a point half a tangent away from it gives the
            // cut's on-screen direction. The normal (-dy, dx) is that direction turned by 90
            // degrees.
            Point b = project(plane.point().m_82549_(plane.tangent().m_82490_(0.5d)), cameraPosition, view, projection);
            // bit is advanced even for a skipped plane, so each plane keeps the same bit no matter
            // which planes project.
            if (a == null || b == null) { bit++; continue; }
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            if (Math.hypot(dx, dy) < 0.001d) { bit++; continue; }
            Cut cut = new Cut(a, new Point(-dy, dx), 1 << (bit++));
            List<Piece> next = new ArrayList<>();
            for (Piece item : current) {
                List<Point> low = clip(item.polygon, cut, -1);
                List<Point> high = clip(item.polygon, cut, 1);
                if (low.size() >= 3) { next.add(piece(item.id, low)); }
                if (high.size() >= 3) { next.add(piece(item.id | cut.bit, high)); }
            }
            current = next;
        }
        // Slivers smaller than 0.0025, which is 1/1600 of the screen, are dropped. After sorting,
        // at most the 64 largest are kept.
        current.removeIf(item -> item.area < 0.0025d);
        current.sort(Comparator.comparingDouble(Piece::area).reversed());
        if (current.size() > MAX_PIECES) { current = new ArrayList<>(current.subList(0, MAX_PIECES)); }
        // The inverse of projection times view maps an NDC point back to a camera-relative
        // direction. This works because project used positions relative to the camera.
        Matrix4f toWorld = new Matrix4f(projection).mul(view).invert();
        List<Piece> bound = new ArrayList<>(current.size());
        for (Piece item : current) {
            // The anchor distance ranges from 3.5 to 8 blocks per piece. For id 5: 5*67 = 335, 335
            // & 255 = 79, 79/255*4.5 ≈ 1.39, so the distance is about 4.89.
            double distance = 3.5d + ((item.id * 67L & 255L) / 255d) * 4.5d;
            List<Vec3> anchors = new ArrayList<>(item.polygon.size());
            Vec3 center = Vec3.f_82478_;
            for (Point point : item.polygon) {
                Vector4f world = new Vector4f((float) point.x, (float) point.y, 0f, 1f).mul(toWorld);
                Vec3 direction = new Vec3(world.x / world.w, world.y / world.w, world.z / world.w).m_82541_();
                Vec3 anchor = cameraPosition.m_82549_(direction.m_82490_(distance));
                anchors.add(anchor);
                center = center.m_82549_(anchor);
            }
            bound.add(new Piece(item.id, item.polygon, item.area, center.m_82490_(1d / anchors.size()), List.copyOf(anchors)));
        }
        return List.copyOf(bound);
    }

    /**
     * Returns NDC x and y. It returns null for points behind the camera or nearly on its plane (w
     * at most 0.05), and for non-finite results.
     */
    private static Point project(Vec3 point, Vec3 cameraPosition, Matrix4f view, Matrix4f projection) {
        Vec3 relative = point.m_82546_(cameraPosition);
        Vector4f clip = new Vector4f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, 1f)
                .mul(view).mul(projection);
        if (clip.w <= 0.05d || !Float.isFinite(clip.x + clip.y + clip.w)) { return null; }
        return new Point(clip.x / clip.w, clip.y / clip.w);
    }

    /**
     * Shoelace formula. The full screen square sums to 8, which gives area 4. Anchors and
     * worldCenter stay empty until layout binds them.
     */
    private static Piece piece(int id, List<Point> polygon) {
        double twiceArea = 0d;
        for (int i = 0; i < polygon.size(); i++) {
            Point a = polygon.get(i);
            Point b = polygon.get((i + 1) % polygon.size());
            twiceArea += a.x * b.y - a.y * b.x;
        }
        return new Piece(id, List.copyOf(polygon), Math.abs(twiceArea) * 0.5d, null, List.of());
    }

    // Keeps the part of the polygon on the given side of the cut line.
    private static List<Point> clip(List<Point> input, Cut cut, int keep) {
        // This is one step of polygon clipping against a single line; keep is -1 or 1 and flips
        // the sign of side. A vertex lying exactly on the line is kept by both halves. An
        // intersection is added only on a strict crossing, at t = da/(da-db). For example, da = 2
        // and db = -1 give t = 2/3.
        List<Point> output = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            Point a = input.get(i);
            Point b = input.get((i + 1) % input.size());
            double da = side(a, cut) * keep;
            double db = side(b, cut) * keep;
            if (da >= 0d) { output.add(a); }
            if ((da < 0d && db > 0d) || (da > 0d && db < 0d)) {
                double t = da / (da - db);
                output.add(new Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t));
            }
        }
        return output;
    }

    /**
     * The normal is not unit length, so only the sign of this value means anything.
     */
    private static double side(Point point, Cut cut) {
        return (point.x - cut.point.x) * cut.normal.x + (point.y - cut.point.y) * cut.normal.y;
    }

    /**
     * Staggers each piece's departure by up to 0.17 age units. For id 5: 185/255*0.17 ≈ 0.12.
     */
    private static double delay(Piece item) { return ((item.id * 37L & 255L) / 255d) * 0.17d; }

    private static List<DrawPiece> visiblePieces(RenderLevelStageEvent event, double age) {
        Matrix4f view = new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180f));
        Matrix4f projection = event.getProjectionMatrix();
        Vec3 cameraPosition = event.getCamera().m_90583_();
        List<DrawPiece> drawn = new ArrayList<>();
        for (Piece item : pieces) {
            // The clamp at 0 keeps a delayed piece at its frozen place until its own start.
            double local = Math.max(0d, age - DEPART - delay(item));
            List<Point> points = new ArrayList<>(item.anchors.size());
            for (Vec3 anchor : item.anchors) {
                Point point = project(moved(item, anchor, local), cameraPosition, view, projection);
                // If any corner fails to project, the loop stops early. The size check below then
                // skips the whole piece, so a partly projected polygon is never drawn.
                if (point == null) { break; }
                points.add(point);
            }
            if (points.size() != item.anchors.size() || outside(points)) { continue; }
            drawn.add(new DrawPiece(item, points, local));
        }
        return drawn;
    }

    /**
     * Moves one anchor after local age units since the piece started. The piece drifts sideways at
     * up to ±0.23 per unit and spins at up to ±0.475 radians per unit about the view axis through
     * its centre. It shrinks by 0.09 per unit, reaching the 0.72 floor near local 3.1. It also
     * falls by 0.7·t + 1.75·t², so 2.45 blocks at t = 1.
     */
    private static Vec3 moved(Piece item, Vec3 anchor, double local) {
        double sideways = (((item.id * 73L) & 255L) / 255d - 0.5d) * 0.46d;
        double spin = (((item.id * 43L) & 255L) / 255d - 0.5d) * 0.95d;
        double angle = spin * local;
        double shrink = Math.max(0.72d, 1d - local * 0.09d);
        Vec3 axis = look.m_82541_();
        Vec3 radius = anchor.m_82546_(item.worldCenter);
        // Rotates the anchor around the view axis through the piece center.
        Vec3 rotated = radius.m_82490_(Math.cos(angle))
                .m_82549_(axis.m_82537_(radius).m_82490_(Math.sin(angle)))
                .m_82549_(axis.m_82490_(axis.m_82526_(radius) * (1d - Math.cos(angle))));
        Vec3 side = axis.m_82537_(new Vec3(0d, 1d, 0d));
        // When the look vector is within about 5.7 degrees of vertical, the cross product with up
        // nearly vanishes, so world x is used as the sideways direction instead.
        if (side.m_82556_() < 0.01d) { side = new Vec3(1d, 0d, 0d); }
        return item.worldCenter.m_82549_(rotated.m_82490_(shrink))
                .m_82549_(side.m_82541_().m_82490_(sideways * local))
                .m_82520_(0d, -0.7d * local - 1.75d * local * local, 0d);
    }

    /**
     * A piece counts as off screen only when every corner lies beyond the same edge of a square of
     * size 1.15, a little larger than the screen. Pieces that straddle a corner are still drawn.
     */
    private static boolean outside(List<Point> polygon) {
        return polygon.stream().allMatch(point -> point.y < -1.15d)
                || polygon.stream().allMatch(point -> point.y > 1.15d)
                || polygon.stream().allMatch(point -> point.x < -1.15d)
                || polygon.stream().allMatch(point -> point.x > 1.15d);
    }

    private static void vertex(BufferBuilder fill, DrawPiece drawn, int index) {
        Piece item = drawn.piece;
        Point point = drawn.projected.get(index);
        // The UV comes from the piece's original NDC corner mapped from [-1, 1] to [0, 1]. As a
        // result, each shard keeps showing the frozen pixels that were under it at capture time,
        // wherever it moves.
        Point source = item.polygon.get(index);
        float red = (float) ((item.id * 17L & 255L) / 255d);
        float green = (float) ((item.id * 29L & 255L) / 255d);
        float blue = (float) ((item.id * 61L & 255L) / 255d);
        fill.m_5483_(point.x, point.y, 0d)
                .m_7421_((float) (source.x * 0.5d + 0.5d), (float) (source.y * 0.5d + 0.5d))
                .m_85950_(red, green, blue, 0.94f)
                .m_5752_();
    }

    /**
     * Draws each piece's fan a little right of and below its position as a dark, mostly
     * transparent copy.
     */
    private static void drawShadows(List<DrawPiece> drawn) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder shadow = Tesselator.m_85913_().m_85915_();
        shadow.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (DrawPiece piece : drawn) {
            for (int i = 1; i + 1 < piece.projected.size(); i++) {
                shadowVertex(shadow, piece.projected.get(0));
                shadowVertex(shadow, piece.projected.get(i));
                shadowVertex(shadow, piece.projected.get(i + 1));
            }
        }
        BufferUploader.m_231202_(shadow.m_231175_());
    }

    private static void shadowVertex(BufferBuilder shadow, Point point) {
        shadow.m_5483_(point.x + 0.012d, point.y - 0.018d, 0d).m_85950_(0.005f, 0.016f, 0.018f, 0.26f).m_5752_();
    }

    private static void drawEdges(List<DrawPiece> drawn) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder lines = Tesselator.m_85913_().m_85915_();
        lines.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Each edge gets two bands built along its unit normal: a dark band 0.0048 wide on one
        // side and a bright band 0.0021 wide on the other. Edges of near-zero length are skipped
        // so the normal never divides by zero.
        for (DrawPiece item : drawn) {
            for (int i = 0; i < item.projected.size(); i++) {
                Point a = item.projected.get(i);
                Point b = item.projected.get((i + 1) % item.projected.size());
                double dx = b.x - a.x;
                double dy = b.y - a.y;
                double length = Math.hypot(dx, dy);
                if (length < 0.0001d) { continue; }
                double nx = dy / length;
                double ny = -dx / length;
                edge(lines, a, b, nx, ny, 0.0048d, 0.025f, 0.085f, 0.081f, 0.70f);
                edge(lines, a, b, -nx, -ny, 0.0021d, 0.73f, 1.0f, 0.91f, 0.75f);
            }
        }
        BufferUploader.m_231202_(lines.m_231175_());
    }

    private static void edge(BufferBuilder lines, Point a, Point b, double nx, double ny,
            double width, float red, float green, float blue, float alpha) {
        Point a2 = new Point(a.x + nx * width, a.y + ny * width);
        Point b2 = new Point(b.x + nx * width, b.y + ny * width);
        // Builds the band quad from two triangles, (a, b, a2) and (a2, b, b2).
        for (Point point : new Point[] {a, b, a2, a2, b, b2}) {
            lines.m_5483_(point.x, point.y, 0d).m_85950_(red, green, blue, alpha).m_5752_();
        }
    }
}

/*
 * Holds one active cut at a time in static state and draws its volume cells as translucent faces
 * that open, drift and fall over about three seconds. begin captures or takes a GalesWakeCutEvent,
 * reads its preview planes and the cells of its GalesWakeWorldFragmentPlan, and records each
 * cell's region in regionIds; reset clears all of it. render, called with the time since the cut,
 * sorts the cells far to near. It moves each face by the event's opening offset plus a per-region
 * fall and tumble, fills it, and from 1.10 s also outlines its edges. GalesWakeCutVolumePreview
 * reads event() to reuse the same planes.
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

final class GalesWakeCutVolumeCells {
    /**
     * Null until begin runs; render draws nothing while it is null.
     */
    private static Vec3 origin;
    private static GalesWakeCutEvent cutEvent;
    private static GalesWakeWorldFragmentPlan fragmentPlan;
    /**
     * render indexes this list by each face's cut number, so it must come from the same event as
     * cells.
     */
    private static List<GalesWakeCutVolumePreview.Plane> planes = List.of();
    private static List<GalesWakeCutVolumeCellGeometry.Cell> cells = List.of();
    /**
     * One slot per fragment cell holding that cell's region, with -1 in unused slots; the array is
     * 48 long.
     */
    private static float[] regionIds = emptyRegions();

    private GalesWakeCutVolumeCells() {
    }

    /**
     * Requires both this property and the preview's property to be absent or "true".
     */
    static boolean enabled() {
        return GalesWakeCutVolumePreview.enabled()
                && Boolean.parseBoolean(System.getProperty("goeticlegacy.galeswakeVolumeCells", "true"));
    }

    static void begin(Vec3 eye, Vec3 look) {
        begin(GalesWakeCutEvent.capture(eye, look));
    }

    static void begin(GalesWakeCutEvent event) {
        // State is cleared first, so a null event leaves everything empty rather than half
        // replaced.
        reset();
        cutEvent = Objects.requireNonNull(event, "event");
        origin = cutEvent.origin();
        planes = cutEvent.previewPlanes();
        fragmentPlan = GalesWakeWorldFragmentPlan.capture(cutEvent);
        // Only the cells that the fragment plan kept are drawn, and their order fixes the
        // regionIds slots.
        cells = fragmentPlan.fragments().stream()
                .map(GalesWakeWorldFragmentPlan.Fragment::cell)
                .toList();
        // The full cell set is built here only to report its size in the log line.
        List<GalesWakeCutVolumeCellGeometry.Cell> all = GalesWakeCutVolumeCellGeometry.build(cutEvent);
        regionIds = emptyRegions();
        // Slot i receives the region of cell i, stored as a float; slots past the cell count keep
        // -1.
        for (int i = 0; i < cells.size(); i++) {
            regionIds[i] = cells.get(i).region();
        }
        LoggerFactory.getLogger(GalesWakeCutVolumeCells.class).info(
                "A6 world cut cells: {} visible of {} volumes from {} planes",
                cells.size(), all.size(), planes.size());
    }

    static void reset() {
        origin = null;
        cutEvent = null;
        fragmentPlan = null;
        planes = List.of();
        cells = List.of();
        regionIds = emptyRegions();
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    static float[] regionIds() {
        return regionIds;
    }

    static GalesWakeCutEvent event() {
        return cutEvent;
    }

    static GalesWakeWorldFragmentPlan fragmentPlan() {
        return fragmentPlan;
    }

    private static float[] emptyRegions() {
        float[] ids = new float[48];
        Arrays.fill(ids, -1.0F);
        return ids;
    }

    static void render(RenderLevelStageEvent event, double time) {
        // Draws only between 0.10 and 3.30 s after a begin, and not on frames where
        // GalesWakeCutVolumeScreen.appliedThisFrame() is true.
        if (origin == null || time < 0.10 || time > 3.30 || GalesWakeCutVolumeScreen.appliedThisFrame()) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        try (EffectRenderState state = new EffectRenderState()) {
            // Same camera setup as the preview: only rotation goes in the model-view, and vertex
            // makes the points camera-relative.
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.getModelViewMatrix().set(new Matrix4f()
                    .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F)));
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder out = Tesselator.m_85913_().m_85915_();
            out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            // Sorts back to front by squared distance from the camera to each cell center, since
            // depth writes are off and the blended result depends on draw order.
            List<GalesWakeCutVolumeCellGeometry.Cell> ordered = new ArrayList<>(cells);
            ordered.sort(Comparator.comparingDouble((GalesWakeCutVolumeCellGeometry.Cell cell) ->
                    cell.center().m_82557_(camera)).reversed());
            for (GalesWakeCutVolumeCellGeometry.Cell cell : ordered) {
                for (GalesWakeCutVolumeCellGeometry.Face face : cell.faces()) {
                    // Faces with a negative cut index belong to no plane and are not drawn.
                    if (face.cut() < 0) {
                        continue;
                    }
                    GalesWakeCutVolumePreview.Plane cut = planes.get(face.cut());
                    // A face appears only once its plane's onset has passed.
                    if (time < cut.onset()) {
                        continue;
                    }
                    // Fades in over 0.20 s from onset and out from 2.55 to 3.30 s; 0.10 s after
                    // onset, presence is 0.5.
                    double presence = smooth(cut.onset(), cut.onset() + 0.20, time) * (1.0 - smooth(2.55, 3.30, time));
                    List<Vec3> polygon = moved(face.vertices(), cell, time);
                    // Each unit of power adds 0.055 to the base opacity of 0.15, so power 1.0
                    // gives 0.205 at full presence.
                    float alpha = (float)(presence * (0.15 + cut.power() * 0.055));
                    fill(out, polygon, camera, 0.035F, 0.17F, 0.145F, alpha);
                    // Edges are added only from 1.10 s on, after the face fill.
                    if (time < 1.10) {
                        continue;
                    }
                    // Outlines the closed polygon, wrapping from the last vertex back to the
                    // first.
                    for (int i = 0; i < polygon.size(); i++) {
                        edge(out, polygon.get(i), polygon.get((i + 1) % polygon.size()),
                                camera, 0.009, (float)(presence * 0.035));
                    }
                }
            }
            BufferUploader.m_231202_(out.m_231175_());
        }
    }

    private static List<Vec3> moved(List<Vec3> polygon, GalesWakeCutVolumeCellGeometry.Cell cell, double time) {
        int region = cell.region();
        Vec3 displacement;
        // Without an event the cell does not open, and only the fall and tumble apply.
        if (cutEvent == null) {
            displacement = Vec3.f_82478_;
        } else {
            displacement = cutEvent.openingOffset(region, time);
        }
        double fall = Math.max(0.0, time - 1.15);
        // Multiplying the region by a constant and masking with 255 gives a per-region value in
        // 0..255. Region 5 gives 365 & 255 = 109, so sideways is (109/255 − 0.5) × fall × 0.70,
        // about −0.05 at fall 1.0. The drop is 1.55 × fall².
        double sideways = (((region * 73L) & 255L) / 255.0 - 0.5) * fall * 0.70;
        displacement = displacement.m_82520_(sideways, -1.55 * fall * fall, 0.0);
        // A per-region tilted tumble axis: x and z in -1..1, y fixed at 0.35, then normalized.
        Vec3 axis = new Vec3((((region * 37L) & 255L) / 127.5) - 1.0, 0.35, (((region * 91L) & 255L) / 127.5) - 1.0)
                .m_82541_();
        // The angle grows with fall until fall reaches 1.5 s, at a per-region rate between 0.28
        // and 0.70 radians per second.
        double angle = Math.min(fall, 1.5) * (0.28 + (((region * 53L) & 255L) / 255.0) * 0.42);
        List<Vec3> result = new ArrayList<>(polygon.size());
        for (Vec3 point : polygon) {
            Vec3 relative = point.m_82546_(cell.center());
            // Rotates each vertex about the cell center around the unit axis (Rodrigues' formula),
            // then adds the displacement, so the whole face moves rigidly with its cell.
            Vec3 rotated = relative.m_82490_(Math.cos(angle))
                    .m_82549_(axis.m_82537_(relative).m_82490_(Math.sin(angle)))
                    .m_82549_(axis.m_82490_(axis.m_82526_(relative) * (1.0 - Math.cos(angle))));
            result.add(cell.center().m_82549_(rotated).m_82549_(displacement));
        }
        return result;
    }

    private static void fill(BufferBuilder out, List<Vec3> polygon, Vec3 camera,
            float red, float green, float blue, float alpha) {
        // Builds a triangle fan from vertex 0. Polygons with fewer than three vertices emit
        // nothing, and the fan covers the polygon exactly only when the polygon is convex.
        for (int i = 1; i + 1 < polygon.size(); i++) {
            vertex(out, polygon.get(0), camera, red, green, blue, alpha);
            vertex(out, polygon.get(i), camera, red, green, blue, alpha);
            vertex(out, polygon.get(i + 1), camera, red, green, blue, alpha);
        }
    }

    private static void edge(BufferBuilder out, Vec3 a, Vec3 b, Vec3 camera, double width, float alpha) {
        Vec3 direction = b.m_82546_(a);
        // The width direction is perpendicular to the edge and to the line from its midpoint to
        // the camera, so the ribbon faces the viewer; an edge seen end-on is skipped.
        Vec3 across = direction.m_82537_(camera.m_82546_(a.m_82549_(b).m_82490_(0.5)));
        if (across.m_82556_() < 1.0e-8) {
            return;
        }
        across = across.m_82541_().m_82490_(width);
        // Two triangles forming a ribbon 0.018 blocks wide in total.
        vertex(out, a.m_82549_(across), camera, 0.70F, 1.0F, 0.88F, alpha);
        vertex(out, a.m_82546_(across), camera, 0.70F, 1.0F, 0.88F, alpha);
        vertex(out, b.m_82549_(across), camera, 0.70F, 1.0F, 0.88F, alpha);
        vertex(out, b.m_82549_(across), camera, 0.70F, 1.0F, 0.88F, alpha);
        vertex(out, a.m_82546_(across), camera, 0.70F, 1.0F, 0.88F, alpha);
        vertex(out, b.m_82546_(across), camera, 0.70F, 1.0F, 0.88F, alpha);
    }

    private static void vertex(BufferBuilder out, Vec3 point, Vec3 camera,
            float red, float green, float blue, float alpha) {
        Vec3 relative = point.m_82546_(camera);
        out.m_5483_(relative.f_82479_, relative.f_82480_, relative.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    /**
     * Same smoothstep as in GalesWakeCutVolumePreview: clamped linear progress eased by 3t² − 2t³.
     */
    private static double smooth(double start, double end, double time) {
        double t = Math.max(0.0, Math.min(1.0, (time - start) / (end - start)));
        return t * t * (3.0 - 2.0 * t);
    }
}

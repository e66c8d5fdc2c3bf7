/*
 * Used by GalesWakeSpaceBreak.drawMask once begin has stored a cut event and its visible cells.
 * For each face tied to a cut whose onset has passed, maskTriangles moves the polygon by the
 * event's opening offset plus a per-cell fall and tumble, then fans it into triangles. Each
 * triangle carries its normal projected onto the camera's left and up axes and mapped into 0..1.
 * Outside SHOW_FROM..HIDE_AFTER, or before begin, the list is empty.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Holds the cut cells of the current space break and produces the moving mask triangles,
 * including the fall and tumble of each cell over time.
 */
public final class GalesWakeSpaceBreakGeometry {
    /**
     * Time window of visible triangles; after 3.65 the list is empty even though the space-break
     * pass runs until 4.25.
     */
    private static final double SHOW_FROM = 0.18D;
    private static final double FALL_FROM = 1.28D;
    private static final double HIDE_AFTER = 3.65D;
    /**
     * Shared by begin, maskTriangles and moved; moved assumes it is non-null, which maskTriangles
     * guarantees through active().
     */
    private static GalesWakeCutEvent event;
    private static List<GalesWakeCutVolumeCellGeometry.Cell> cells = List.of();

    /**
     * offsetX and offsetY are the 0..1 projected normal components written into the vertex green
     * and blue channels.
     */
    record MaskTriangle(Vec3 a, Vec3 b, Vec3 c, float offsetX, float offsetY) {
    }

    private GalesWakeSpaceBreakGeometry() {
    }

    /**
     * The seed is derived from the event's origin and look, so the same cut always gets the same
     * value.
     */
    public static void begin(GalesWakeCutEvent cutEvent) {
        begin(cutEvent, seed(cutEvent));
    }

    /**
     * Rejects a null event before any state changes; cells keep only those
     * GalesWakeCutVolumeCellGeometry.visible returns for the event's origin.
     */
    public static void begin(GalesWakeCutEvent cutEvent, long layoutSeed) {
        event = Objects.requireNonNull(cutEvent, "cutEvent");
        cells = GalesWakeCutVolumeCellGeometry.visible(
                GalesWakeCutVolumeCellGeometry.build(cutEvent),
                cutEvent.origin());
    }

    public static void reset() {
        event = null;
        cells = List.of();
    }

    /**
     * False after reset or when no cell is visible.
     */
    public static boolean active() {
        return event != null && !cells.isEmpty();
    }

    public static void renderWorld(RenderLevelStageEvent ignoredEvent, double ignoredTime) {
    }

    static List<MaskTriangle> maskTriangles(RenderLevelStageEvent renderEvent, double time) {
        if (!active() || renderEvent == null || time < SHOW_FROM || time > HIDE_AFTER) {
            return List.of();
        }
        Vector3f left = renderEvent.getCamera().m_252775_();
        Vector3f up = renderEvent.getCamera().m_253028_();
        var result = new ArrayList<MaskTriangle>();
        for (var cell : cells) {
            for (var face : cell.faces()) {
                // A negative cut index marks a face that lies on no cut, and fewer than three
                // vertices cannot form a triangle.
                if (face.cut() < 0 || face.vertices().size() < 3) {
                    continue;
                }
                var cut = event.cut(face.cut());
                // Each cut has its own onset, so faces appear in stages and not all at once.
                if (time < cut.onset()) {
                    continue;
                }
                var points = moved(face.vertices(), cell, time);
                // Fan triangulation from point 0: a five-point polygon gives (0,1,2), (0,2,3) and
                // (0,3,4).
                for (int index = 1; index + 1 < points.size(); index++) {
                    var a = points.get(0);
                    var b = points.get(index);
                    var c = points.get(index + 1);
                    // Cross product of two edges; when it is nearly zero the triangle is
                    // degenerate and has no usable normal.
                    var geometricNormal = b.m_82546_(a).m_82537_(c.m_82546_(a));
                    if (geometricNormal.m_82556_() < 1.0e-8D) {
                        continue;
                    }
                    geometricNormal = geometricNormal.m_82541_();
                    // Project the face normal onto the camera's left and up axes, mapped to 0..1.
                    var ox = (float) (geometricNormal.f_82479_ * left.x()
                            + geometricNormal.f_82480_ * left.y()
                            + geometricNormal.f_82481_ * left.z()) * 0.5F + 0.5F;
                    var oy = (float) (geometricNormal.f_82479_ * up.x()
                            + geometricNormal.f_82480_ * up.y()
                            + geometricNormal.f_82481_ * up.z()) * 0.5F + 0.5F;
                    result.add(new MaskTriangle(a, b, c, ox, oy));
                }
            }
        }
        // Returned unmodifiable, and the empty-result paths also return immutable lists.
        return List.copyOf(result);
    }

    private static List<Vec3> moved(List<Vec3> polygon, GalesWakeCutVolumeCellGeometry.Cell cell,
                                    double time) {
        // The region's opening offset applies from the start; fall and tumble are added only after
        // FALL_FROM.
        var base = event.openingOffset(cell.region(), time);
        var elapsed = Math.max(0.0D, time - FALL_FROM);
        // Multiplication binds before ^, so the key is (region × 73) XOR (face count × 19), and
        // cells with the same pair get the same motion.
        var key = cell.region() * 73L ^ cell.faces().size() * 19L;
        // The low 8 bits pick a drift heading; for example 64 gives 64/255 × 2π ≈ 1.58 rad.
        var a = (key & 0xffL) / 255.0D * Math.PI * 2.0D;
        // Horizontal drift grows linearly at 0.24 per unit of time and the drop quadratically; one
        // unit after FALL_FROM a cell has moved 0.24 sideways and 1.10 down.
        var fall = base.m_82520_(Math.cos(a) * elapsed * 0.24D,
                -1.10D * elapsed * elapsed,
                Math.sin(a) * elapsed * 0.24D);
        // The axis's y part ranges from 0.35 to 0.85 using bits 8 to 11, and it is normalised
        // because rotate needs a unit axis.
        var axis = new Vec3(Math.cos(a), 0.35D + (key >>> 8 & 0xf) / 30.0D,
                Math.sin(a)).m_82541_();
        // The spin rate ranges from 0.24 to 0.615 using bits 12 to 15, and the total angle is
        // capped at 1.45 rad.
        var angle = Math.min(1.45D, elapsed * (0.24D + (key >>> 12 & 0xf) / 40.0D));
        var center = cell.center();
        var result = new ArrayList<Vec3>(polygon.size());
        for (var vertex : polygon) {
            // Rotates about the cell's center and then translates, so the tumble does not shift
            // the cell's position.
            result.add(rotate(vertex.m_82546_(center), axis, angle).m_82549_(center).m_82549_(fall));
        }
        return result;
    }

    /**
     * Each of the six origin and look components is XORed in as raw double bits and mixed.
     */
    static long seed(GalesWakeCutEvent value) {
        Objects.requireNonNull(value, "value");
        var seed = 0x9e3779b97f4a7c15L;
        seed = mix(seed ^ Double.doubleToLongBits(value.origin().f_82479_));
        seed = mix(seed ^ Double.doubleToLongBits(value.origin().f_82480_));
        seed = mix(seed ^ Double.doubleToLongBits(value.origin().f_82481_));
        seed = mix(seed ^ Double.doubleToLongBits(value.look().f_82479_));
        seed = mix(seed ^ Double.doubleToLongBits(value.look().f_82480_));
        return mix(seed ^ Double.doubleToLongBits(value.look().f_82481_));
    }

    /**
     * SplitMix64 finalizer: shift-XOR and multiply rounds that spread every input bit across the
     * result.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ value >>> 31;
    }

    /**
     * Rodrigues' rotation formula; the result is only a pure rotation when the axis has unit
     * length.
     */
    private static Vec3 rotate(Vec3 vector, Vec3 axis, double angle) {
        var cosine = Math.cos(angle);
        var sine = Math.sin(angle);
        return vector.m_82490_(cosine)
                .m_82549_(axis.m_82537_(vector).m_82490_(sine))
                .m_82549_(axis.m_82490_(axis.m_82526_(vector) * (1.0D - cosine)));
    }
}

/*
 * Builds deterministic floating-terrain megastructures from a union of signed-distance fields,
 * with positive values inside solid. The world is split into 2048-block cells, and each cell gets
 * an instance list from a Random seeded by the world seed and the cell coordinates. Separate
 * constellation sets are built for cells that contain plots. forChunk and forArea gather instances
 * from nearby cells and from plot constellations, and sample returns the largest field value over
 * the selected instances. Noise, composition and web-field caches are static concurrent maps
 * shared by all callers, and generation keeps instances spaced apart and away from a safe volume
 * around the nearest plot.
 */
package com.renvivel.goeticlegacy.common.megastructure;

import com.renvivel.goeticlegacy.common.megastructure.field.DirectionalWebField;
import com.renvivel.goeticlegacy.common.megastructure.field.ExplorationIslandField;
import com.renvivel.goeticlegacy.common.megastructure.field.FieldNode;
import com.renvivel.goeticlegacy.common.megastructure.field.OctahedronField;
import com.renvivel.goeticlegacy.common.megastructure.field.OrganicStructureField;
import com.renvivel.goeticlegacy.common.megastructure.field.SpireField;
import com.renvivel.goeticlegacy.common.megastructure.field.StretchedOctahedronField;
import com.renvivel.goeticlegacy.common.megastructure.field.TorusField;
import com.renvivel.goeticlegacy.common.megastructure.field.WebField;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * Megastructure terrain. Field = best (union) over per-instance signed distance.
 * All geometry is deterministic per world seed + cell.
 */
public final class MegastructureField {

    public enum Type { CORE, SHARD, STONE, SHEET, SPIRE, WEB }

    public enum Variant { DEFAULT, STARDUST_WEB, WORLD_ROOTS, LEVIATHAN_SPINE, NEURAL_REEF, WORLD_PILLARS, WITHERED_FOREST, MECHANICAL_ARRAY }

    public enum Role { DETAIL, SUPPORT, ANCHOR }

    public enum ProxyKind { OCTAHEDRON, SPHERE, DEAD_STAR_RING, FRACTURED_CONTINENT }

    /**
     * radius is a horizontal half-extent in blocks, from radiusOf; the chunk and column tests,
     * overlap spacing and safe-volume rejection all use it. maxGradient bounds how fast the field
     * can change, and groupId is shared by a parent and its attached fragments.
     */
    public record Instance(Type type, Variant variant, double x, double y, double z, double scale,
                           double ax, double ay, double az, double angle, double warpAmp,
                           int radius, double maxGradient, Role role, long groupId,
                           ProxyKind proxyKind, double importance) { }

    /**
     * Part of every composition cache key, so lists built under another layout number are never
     * reused.
     */
    public static final int LAYOUT_VERSION = 31;

    /**
     * Side length in blocks of the square grid cells that each get their own composition.
     */
    public static final int CELL = 2048;
    /**
     * Safe volume around a plot: instances whose footprint comes within this many blocks of the
     * nearest plot are dropped when they also reach into the SAFE_MIN_Y..SAFE_MAX_Y band.
     */
    public static final int SAFE_RADIUS = 300;
    public static final int SAFE_MIN_Y = 32;
    public static final int SAFE_MAX_Y = 160;
    /**
     * Horizontal distance bounds for constellation pieces, measured from the constellation centre.
     */
    public static final int CONSTELLATION_MIN_DIST = 320;
    public static final int CONSTELLATION_MAX_DIST = 700;
    /**
     * Reference height from which constellation elevation angles are measured; y = PLATFORM_EYE_Y
     * + dist * tan(elevation).
     */
    public static final double PLATFORM_EYE_Y = 65.62;

    public static final int COARSE = 8;
    public static final int CRUST = 12;

    public static final int ROCK_W = 8;

    public static final double WARP_FREQ = 0.05;
    public static final double WARP_AMP_SHARD = 2.5;

    /**
     * One noise generator per world seed, shared by all threads.
     */
    private static final Map<Long, ImprovedNoise> NOISE_CACHE = new ConcurrentHashMap<>();
    /**
     * Web fields are keyed by webKey only, so an instance's web structure is built once and reused
     * by later samples.
     */
    private static final Map<Long, FieldNode> WEB_CACHE = new ConcurrentHashMap<>();

    private static final int COMPOSITION_CACHE_CAP = 4096;

    /**
     * Drops every static cache; later calls rebuild compositions and noise from the seed, so
     * results stay the same.
     */
    public static void clearCaches() {
        NOISE_CACHE.clear();
        COMPOSITION_CACHE.clear();
        CONSTELLATION_CACHE.clear();
        WEB_CACHE.clear();
    }

    /**
     * Cell coordinates for cell compositions, or the coordinates of a plot's cell for
     * constellations; the two kinds live in separate maps, so equal keys never collide.
     */
    public record CompKey(long seed, int version, int cellX, int cellZ) { }

    private static final Map<CompKey, List<Instance>> COMPOSITION_CACHE = new ConcurrentHashMap<>();
    private static final Map<CompKey, List<Instance>> CONSTELLATION_CACHE = new ConcurrentHashMap<>();

    private final long worldSeed;
    private final List<Instance> instances;
    private final double maxGradient;

    /**
     * The instance list is kept as given, so forChunk's list is owned by this field from here on.
     */
    private MegastructureField(long worldSeed, List<Instance> instances) {
        this.worldSeed = worldSeed;
        this.instances = instances;
        double g = 1.0;
        // The field gradient is at least 1.0 even when every instance reports less or the list is
        // empty.
        for (Instance i : instances) if (i.maxGradient() > g) g = i.maxGradient();
        this.maxGradient = g;
    }

    public boolean isEmpty() { return instances.isEmpty(); }

    public int instanceCount() { return instances.size(); }

    /**
     * Each host instance may yield a pod. Pods with the same id are kept once, and the first host
     * seen wins. Result order follows the HashMap, not the instance order.
     */
    public List<AnomalyPodLayout.Pod> anomalyPods() {
        Map<Long, AnomalyPodLayout.Pod> unique = new HashMap<>();
        for (Instance inst : instances) {
            AnomalyPodLayout.forHost(worldSeed, inst).ifPresent(pod -> unique.putIfAbsent(pod.id(), pod));
        }
        return new ArrayList<>(unique.values());
    }

    public double maxGradient() { return maxGradient; }

    /**
     * Scans the 3x3 block of cells around the chunk's minimum corner, plus constellations near the
     * chunk centre, and keeps every instance whose square footprint touches the 16x16 column.
     */
    public static MegastructureField forChunk(long worldSeed, int chunkX, int chunkZ) {
        int chunkMinX = chunkX << 4, chunkMinZ = chunkZ << 4;
        int chunkMaxX = chunkMinX + 15, chunkMaxZ = chunkMinZ + 15;
        // floorDiv rounds toward negative infinity, so chunk -1 (minX -16) lands in cell -1 rather
        // than cell 0.
        int cellX = Math.floorDiv(chunkMinX, CELL);
        int cellZ = Math.floorDiv(chunkMinZ, CELL);
        List<Instance> selected = new ArrayList<>();
        for (int gx = cellX - 1; gx <= cellX + 1; gx++) {
            for (int gz = cellZ - 1; gz <= cellZ + 1; gz++) {
                for (Instance inst : cellComposition(worldSeed, gx, gz)) {
                    if (aabbHitsChunk(inst, chunkMinX, chunkMaxX, chunkMinZ, chunkMaxZ)) selected.add(inst);
                }
            }
        }
        // Constellations hang off plot cells rather than grid cells, so any plot within
        // CONSTELLATION_MAX_DIST plus the largest constellation radius (a scale-180 shard) and a
        // 32-block margin of the chunk center can put instances here; this pass is independent
        // of the 3x3 cell scan above.
        PersonalCourtSavedData.forEachPlotCellNear(chunkMinX + 8, chunkMinZ + 8,
                CONSTELLATION_MAX_DIST + radiusOf(Type.SHARD, 180.0) + 32, (px, pz) -> {
            // The constellation for a plot is built from the cell containing that plot, so two
            // plots in one cell share one constellation list.
            int gx = Math.floorDiv(px, CELL), gz = Math.floorDiv(pz, CELL);
            for (Instance inst : constellationComposition(worldSeed, gx, gz)) {
                if (aabbHitsChunk(inst, chunkMinX, chunkMaxX, chunkMinZ, chunkMaxZ)) selected.add(inst);
            }
        });
        // An instance can be added once per pass; unlike forArea there is no dedupe here.
        return new MegastructureField(worldSeed, selected);
    }

    /**
     * Content identity of an instance, used by forArea() to dedupe instances found
     * both in cell compositions and in plot constellations.
     */
    private record InstanceKey(Type type, Variant variant, double x, double y, double z, double scale) {
        /**
         * Keys on type, variant, position and scale only, so identical pieces from a cell and a
         * constellation count as one.
         */
        private InstanceKey(Instance i) { this(i.type(), i.variant(), i.x(), i.y(), i.z(), i.scale()); }
    }

    /**
     * Returns instances whose centre lies within radius of (cx, cz). Only the centre is tested,
     * not the instance's own radius. Cells are scanned over the square bounds: cx = 0, radius 3000
     * covers cells -2..1.
     */
    public static List<Instance> forArea(long worldSeed, int cx, int cz, int radius) {
        Map<InstanceKey, Instance> unique = new HashMap<>();
        int minCellX = Math.floorDiv(cx - radius, CELL), maxCellX = Math.floorDiv(cx + radius, CELL);
        int minCellZ = Math.floorDiv(cz - radius, CELL), maxCellZ = Math.floorDiv(cz + radius, CELL);
        // Compared with squared distances, which avoids a square root per instance.
        double r2 = (double) radius * radius;
        for (int gx = minCellX; gx <= maxCellX; gx++) {
            for (int gz = minCellZ; gz <= maxCellZ; gz++) {
                for (Instance i : cellComposition(worldSeed, gx, gz)) {
                    if (horizontalDist2(i.x(), i.z(), cx, cz) <= r2) unique.putIfAbsent(new InstanceKey(i), i);
                }
            }
        }
        // Constellation pieces can sit up to CONSTELLATION_MAX_DIST from their centre, so plots
        // are searched that much further out.
        PersonalCourtSavedData.forEachPlotCellNear(cx, cz, radius + CONSTELLATION_MAX_DIST, (px, pz) -> {
            int gx = Math.floorDiv(px, CELL), gz = Math.floorDiv(pz, CELL);
            for (Instance i : constellationComposition(worldSeed, gx, gz)) {
                if (horizontalDist2(i.x(), i.z(), cx, cz) <= r2) unique.putIfAbsent(new InstanceKey(i), i);
            }
        });
        return new ArrayList<>(unique.values());
    }

    private static double horizontalDist2(double x, double z, double cx, double cz) {
        double dx = x - cx, dz = z - cz;
        return dx * dx + dz * dz;
    }

    /** Keep instances whose role is at or above the given importance tier. */
    public static List<Instance> filterByRole(List<Instance> list, Role minRole) {
        // Relies on declaration order DETAIL < SUPPORT < ANCHOR; reordering the Role enum changes
        // what passes.
        int min = minRole.ordinal();
        return list.stream().filter(i -> i.role().ordinal() >= min).toList();
    }

    /** Return the most prominent instances by importance, capped at maxCount. */
    public static List<Instance> topByImportance(List<Instance> list, int maxCount) {
        // Stream sorting is stable, so instances with equal importance keep their input order.
        return list.stream()
                .sorted(Comparator.comparingDouble(Instance::importance).reversed())
                .limit(maxCount).toList();
    }

    /** Angular diameter of an instance as seen from a distance (radians). */
    public static double angularDiameter(Instance inst, double dist) {
        // Uses the small-angle form 2*scale/dist, and distances below 1 are clamped to 1: scale
        // 100 at 1000 blocks gives 0.2 rad.
        return (2.0 * inst.scale()) / Math.max(dist, 1.0);
    }

    private static boolean aabbHitsChunk(Instance inst, int chunkMinX, int chunkMaxX, int chunkMinZ, int chunkMaxZ) {
        // Per axis this is the gap between the chunk span and the instance's [c - radius, c +
        // radius] span, or 0 when they overlap. For x=100 and radius 20 against chunk x 128..143,
        // the gap is 128 - 120 = 8, so it misses. The long casts truncate the bounds toward zero.
        long ix = Math.max(0L, Math.max((long) chunkMinX - (long) (inst.x() + inst.radius()), (long) (inst.x() - inst.radius()) - chunkMaxX));
        long iz = Math.max(0L, Math.max((long) chunkMinZ - (long) (inst.z() + inst.radius()), (long) (inst.z() - inst.radius()) - chunkMaxZ));
        return ix == 0 && iz == 0;
    }

    /**
     * Square footprint test: true if any instance's radius box covers the block column.
     */
    public boolean hitsColumn(int bx, int bz) {
        for (Instance i : instances)
            if (Math.abs(bx - i.x()) <= i.radius() && Math.abs(bz - i.z()) <= i.radius()) return true;
        return false;
    }

    /**
     * Union of all instances by taking the maximum. Returns -Double.MAX_VALUE when the list is
     * empty or every instance is skipped.
     */
    public double sample(double x, double y, double z) {
        ImprovedNoise noise = noise(worldSeed);
        double best = -Double.MAX_VALUE;
        for (Instance i : instances) {
            // Instances other than SPIRE and WEB are skipped outside y ± radius. SPIRE and WEB are
            // always evaluated, since their vertical extent is not bounded by radius.
            if (i.type() != Type.SPIRE && i.type() != Type.WEB && (y < i.y() - i.radius() || y > i.y() + i.radius())) continue;
            double g = compute(i, x, y, z, noise);
            if (g > best) best = g;
        }
        return best;
    }

    public static double sampleInstance(long worldSeed, Instance inst, double x, double y, double z) {
        return compute(inst, x, y, z, noise(worldSeed));
    }

    /**
     * Only SHEET instances have an island surface; any other type gives NaN.
     */
    public static double explorationTop(long worldSeed, Instance inst, double x, double z) {
        if (inst.type() != Type.SHEET) return Double.NaN;
        return new ExplorationIslandField(inst.x(), inst.y(), inst.z(), inst.scale(), noise(worldSeed))
                .terrainTop(x, z);
    }

    /**
     * Returns null for instances that are not SHEET.
     */
    public static ExplorationIslandField.Variant explorationVariant(long worldSeed, Instance inst) {
        if (inst.type() != Type.SHEET) return null;
        return new ExplorationIslandField(inst.x(), inst.y(), inst.z(), inst.scale(), noise(worldSeed)).variant();
    }

    /**
     * fieldValue is meant to be the sample() result at this point. An island qualifies only if its
     * own value reaches it within 1e-6, that is, the island wins the union here, and its own
     * surface test passes.
     */
    public boolean isExplorationSurface(double x, double y, double z, double fieldValue) {
        ImprovedNoise noise = noise(worldSeed);
        for (Instance inst : instances) {
            if (inst.type() != Type.SHEET || y < inst.y() - inst.radius() || y > inst.y() + inst.radius()) continue;
            ExplorationIslandField island = new ExplorationIslandField(inst.x(), inst.y(), inst.z(), inst.scale(), noise);
            double g = island.sample(x, y, z);
            if (g + 1e-6 >= fieldValue && island.isTerrainSurface(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on type. Large cores get an octahedron body plus a ring. SHARD and small CORE use
     * an inline warped, rotated octahedron unless the shard is stretched. STONE uses
     * OctahedronField.
     */
    private static double compute(Instance i, double x, double y, double z, ImprovedNoise noise) {
        if (i.type() == Type.SHEET) {
            return new ExplorationIslandField(i.x(), i.y(), i.z(), i.scale(), noise).sample(x, y, z);
        }
        // Cores of scale 120 or more are the ones proxyKindOf tags DEAD_STAR_RING. Taking the max
        // unions the body and the ring.
        if (i.type() == Type.CORE && i.scale() >= 120.0) {
            OctahedronField body = new OctahedronField(i.x(), i.y(), i.z(), i.scale(),
                    i.ax(), i.ay(), i.az(), i.angle(), i.warpAmp(), noise);
            TorusField ring = deadStarRing(i);
            return Math.max(body.sample(x, y, z), ring.sample(x, y, z));
        }
        if (i.type() == Type.SPIRE) {
            return new SpireField(i.x(), i.y(), i.z(), i.scale(), i.variant()).sample(x, y, z);
        }
        if (i.type() == Type.WEB) {
            // computeIfAbsent makes sure only one field per key is stored, even with concurrent
            // samplers. Variants not listed, including STARDUST_WEB, fall to DirectionalWebField.
            FieldNode web = WEB_CACHE.computeIfAbsent(webKey(i), k -> {
                return switch (i.variant()) {
                    case WORLD_ROOTS -> new OrganicStructureField(i.x(), i.y(), i.z(), i.scale(), false);
                    case LEVIATHAN_SPINE -> new OrganicStructureField(i.x(), i.y(), i.z(), i.scale(), true);
                    case NEURAL_REEF -> new WebField(i.x(), i.y(), i.z(), i.scale());
                    default -> new DirectionalWebField(i.x(), i.y(), i.z(), i.scale());
                };
            });
            return web.sample(x, y, z);
        }
        double dx = x - i.x(), dy = y - i.y(), dz = z - i.z();
        if (i.type() == Type.CORE || i.type() == Type.SHARD) {
            if (i.type() == Type.SHARD) {
                // Stretch depends only on the cell that holds the shard's centre, so all shards
                // whose centres fall in one cell share it.
                double stretch = shardStretchOf(i.x(), i.y(), i.z(), i.scale());
                if (stretch > 1.0) {
                    return new StretchedOctahedronField(i.x(), i.y(), i.z(), i.scale(),
                            stretch, i.warpAmp(), noise).sample(x, y, z);
                }
            }
            // Three noise reads at offset positions displace the local point by up to warpAmp per
            // axis before the shape test.
            double f = WARP_FREQ;
            double n1 = noise.m_164308_(dx * f + 100, dy * f, dz * f);
            double n2 = noise.m_164308_(dx * f, dy * f + 100, dz * f);
            double n3 = noise.m_164308_(dx * f, dy * f, dz * f + 100);
            dx += n1 * i.warpAmp(); dy += n2 * i.warpAmp(); dz += n3 * i.warpAmp();
            // Applies the rotation matrix for angle a about the unit axis (qx, qy, qz). For angle
            // 0 it reduces to the identity, since c = 1 and s = t = 0.
            double qx = i.ax(), qy = i.ay(), qz = i.az();
            double a = i.angle(), c = Math.cos(a), s = Math.sin(a), t = 1 - c;
            double rx = (t * qx * qx + c) * dx + (t * qx * qy - s * qz) * dy + (t * qx * qz + s * qy) * dz;
            double ry = (t * qx * qy + s * qz) * dx + (t * qy * qy + c) * dy + (t * qy * qz - s * qx) * dz;
            double rz = (t * qx * qz - s * qy) * dx + (t * qy * qz + s * qx) * dy + (t * qz * qz + c) * dz;
            // L1 distance gives an octahedron: positive inside, zero at the faces. Scale 50 at
            // offset (20, 10, 5) gives 15.
            return i.scale() - (Math.abs(rx) + Math.abs(ry) + Math.abs(rz));
        }
        if (i.type() == Type.STONE) {
            return new OctahedronField(i.x(), i.y(), i.z(), i.scale(),
                    i.ax(), i.ay(), i.az(), i.angle(), i.warpAmp(), noise).sample(x, y, z);
        }
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return i.scale() - dist;
    }

    /**
     * Padding on top of each type's scale. A scale-100 CORE or STONE gets 175 + 12 + 8 + 2 = 197.
     * A scale-180 SHARD gets 495 + 22 = 517, and a scale-10 SPIRE gets 18 + 20 = 38.
     */
    private static int radiusOf(Type type, double scale) {
        if (type == Type.SPIRE) return (int) (scale * 1.8 + CRUST + 8);
        if (type == Type.WEB) return (int) (scale + 10);
        if (type == Type.SHARD) return (int) (scale * 2.75 + CRUST + 10);
        return (int) (scale * 1.75 + CRUST + ROCK_W + 2);
    }

    /**
     * Max gradient magnitude of an instance's SDF.
     */
    private static double gradientOf(Type type, double warpAmp) {
        if (type == Type.SHEET) return 3.0;

        if (type == Type.WEB) return 1.5;

        // Warp adds to the slope, so a shard with warpAmp 2.5 gives 1.75 + 6.25 = 8.0, and a stone
        // with 0.5 gives 3.0.
        return 1.75 + warpAmp * 2.5;
    }

    /**
     * Ring size, tilt and axis come from hashes of the core's position, so a given core always
     * gets the same ring.
     */
    private static TorusField deadStarRing(Instance i) {
        // Scale 150 gives a ring radius of 232.5 and a tube radius of 24.
        double ringR = i.scale() * 1.55;
        double tubeR = i.scale() * 0.16;
        // hash01 lies in [0, 1), so tilt lies in [0.21, 0.61).
        double hTilt = hash01(i.x() * 7.31 + i.z() * 3.17 + i.y() * 5.91 + 101);
        double tilt = 0.21 + hTilt * 0.40;
        double hx = hash01(i.x() * 11.7 + i.z() * 2.3 + i.y() * 8.9 + 303) - 0.5;
        double hy = hash01(i.x() * 5.1 + i.z() * 13.7 + i.y() * 4.3 + 707) - 0.5;
        double hz = hash01(i.x() * 9.9 + i.z() * 6.1 + i.y() * 12.7 + 909) - 0.5;
        double al = Math.sqrt(hx*hx + hy*hy + hz*hz);
        if (al < 1e-6) { hy = 1; }
        double nx = hx / al, ny = hy / al, nz = hz / al;
        return new TorusField(i.x(), i.y(), i.z(), ringR, tubeR, nx, ny, nz, tilt, 4.586725274241098);
    }

    /**
     * Fractional part of a scaled sine, giving a value in [0, 1) that stays the same for the same
     * input.
     */
    private static double hash01(double x) {
        double s = Math.sin(x) * 43758.5453123;
        return s - Math.floor(s);
    }

    /**
     * Folds the variant into the top bits of the position-and-scale hash, then mixes, so the same
     * spot with a different variant gets a different cache entry.
     */
    private static long webKey(Instance i) {
        long h = Double.doubleToLongBits(i.x() * 1.3 + i.y() * 7.7 + i.z() * 3.1 + i.scale() * 5.9);
        h ^= ((long) i.variant().ordinal()) << 56;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return h;
    }

    /**
     * The salted seed gives this roll its own Random, so it draws nothing from the cell generator
     * in buildCell. For WEB_REALM cells the split is 55% STARDUST_WEB, 20% WORLD_ROOTS, 15%
     * LEVIATHAN_SPINE and 10% NEURAL_REEF.
     */
    private static Variant variantOf(MegastructureLayout.Archetype archetype, long seed, int cellX, int cellZ) {
        Random rng = new Random(seed ^ mix(cellX, cellZ) ^ 0x4a91c72e5d3bL);
        double roll = rng.nextDouble();
        if (archetype == MegastructureLayout.Archetype.WEB_REALM) {
            if (roll < 0.55) return Variant.STARDUST_WEB;
            if (roll < 0.75) return Variant.WORLD_ROOTS;
            if (roll < 0.90) return Variant.LEVIATHAN_SPINE;
            return Variant.NEURAL_REEF;
        }
        // ABYSS_FOREST cells split 60% WORLD_PILLARS, 25% WITHERED_FOREST and 15%
        // MECHANICAL_ARRAY. Every other archetype is DEFAULT.
        if (archetype == MegastructureLayout.Archetype.ABYSS_FOREST) {
            if (roll < 0.60) return Variant.WORLD_PILLARS;
            if (roll < 0.85) return Variant.WITHERED_FOREST;
            return Variant.MECHANICAL_ARRAY;
        }
        return Variant.DEFAULT;
    }

    private static double shardStretchOf(double x, double y, double z, double scale) {
        int cellX = (int) Math.floor(x / CELL);
        int cellZ = (int) Math.floor(z / CELL);
        // When the cell hash is below 0.25, the stretch is 1.8 plus up to 1.2, giving [1.8, 3.0);
        // otherwise 1.0 leaves the plain octahedron path in use.
        if (hash01(cellX * 3.3 + cellZ * 5.7 + 11.3) < 0.25) {
            return 1.8 + hash01(cellX * 9.1 + cellZ * 4.7 + 37.9) * 1.2;
        }
        return 1.0;
    }

    /**
     * Check, build, then putIfAbsent: two threads may both build, but all callers end up with the
     * first stored list. Past 4096 entries the whole map is cleared; lists already handed out stay
     * usable.
     */
    private static List<Instance> cellComposition(long seed, int cellX, int cellZ) {
        CompKey key = new CompKey(seed, LAYOUT_VERSION, cellX, cellZ);
        List<Instance> cached = COMPOSITION_CACHE.get(key);
        if (cached != null) return cached;
        List<Instance> built = buildCell(seed, cellX, cellZ);
        List<Instance> prev = COMPOSITION_CACHE.putIfAbsent(key, built);
        if (prev != null) return prev;
        if (COMPOSITION_CACHE.size() > COMPOSITION_CACHE_CAP) COMPOSITION_CACHE.clear();
        return built;
    }

    /**
     * Every draw comes from one Random seeded by the seed and the cell, in a fixed order. Adding,
     * removing or reordering a draw changes every later instance in the cell.
     */
    private static List<Instance> buildCell(long seed, int cellX, int cellZ) {
        Random rng = new Random(seed ^ mix(cellX, cellZ));
        List<Instance> list = new ArrayList<>();
        double cellWorldX = cellX * (double) CELL;
        double cellWorldZ = cellZ * (double) CELL;
        MegastructureLayout.Archetype archetype = MegastructureLayout.archetypeOf(seed, cellX, cellZ);
        MegastructureLayout.CellProfile prof = MegastructureLayout.profileOf(archetype);
        Variant cellVariant = variantOf(archetype, seed, cellX, cellZ);
        // Withered forests get 3 to 6 spire cluster centres, placed between 12% and 88% across the
        // cell on each axis. Other variants draw nothing here.
        int clusterCount = cellVariant == Variant.WITHERED_FOREST ? 3 + rng.nextInt(4) : 0;
        double[] clusterX = new double[clusterCount];
        double[] clusterZ = new double[clusterCount];
        for (int c = 0; c < clusterCount; c++) {
            clusterX[c] = cellWorldX + (0.12 + rng.nextDouble() * 0.76) * CELL;
            clusterZ[c] = cellWorldZ + (0.12 + rng.nextDouble() * 0.76) * CELL;
        }

        // The count is drawn from the profile before the variant overrides, so the draw is always
        // made: pillars give 60..110 tries, and arrays give 45..80.
        int count = prof.minCount() + rng.nextInt(prof.maxCount() - prof.minCount() + 1);
        if (cellVariant == Variant.WORLD_PILLARS) count = 60 + rng.nextInt(51);
        if (cellVariant == Variant.MECHANICAL_ARRAY) count = 45 + rng.nextInt(36);
        // About three in ten cells, chosen by hash, are clean: STONE tries are dropped there.
        boolean clean = hash01(cellX * 7.1 + cellZ * 3.7 + 0.517) < 0.3;
        for (int i = 0; i < count; i++) {
            // Picks the first spec whose cumulative weight exceeds a 0..100 roll; if none does,
            // the last spec is used.
            double roll = rng.nextDouble() * 100.0;
            MegastructureLayout.TypeSpec spec = null;
            for (MegastructureLayout.TypeSpec s : prof.specs()) {
                if (roll < s.cumWeight()) { spec = s; break; }
            }
            if (spec == null) spec = prof.specs()[prof.specs().length - 1];
            Type type = spec.type();
            double scale = spec.scaleMin() + rng.nextDouble() * (spec.scaleMax() - spec.scaleMin());
            if (type == Type.SPIRE) {
                double tier = rng.nextDouble();
                // Spire scales come from three tiers: 12% at 32..55, 56% at 14..30 and 32% at
                // 5..14, replacing the spec's range.
                scale = tier < 0.12 ? 32.0 + rng.nextDouble() * 23.0
                        : tier < 0.68 ? 14.0 + rng.nextDouble() * 16.0
                        : 5.0 + rng.nextDouble() * 9.0;
            }
            double y = spec.yMin() + rng.nextDouble() * (spec.yMax() - spec.yMin());
            int radius = radiusOf(type, scale);
            // The skip comes after scale and y are drawn, so clean and non-clean cells keep the
            // same draw sequence up to this point.
            if (type == Type.STONE && clean) continue;
            double x, z;
            // Sheets are kept within 0.20 * CELL (409.6 blocks) of the cell centre.
            if (type == Type.SHEET) {
                double ang = rng.nextDouble() * Math.PI * 2;
                double dist = rng.nextDouble() * CELL * 0.20;
                x = cellWorldX + CELL * 0.5 + Math.cos(ang) * dist;
                z = cellWorldZ + CELL * 0.5 + Math.sin(ang) * dist;
            } else if (type == Type.SPIRE && clusterCount > 0) {
                int cluster = rng.nextInt(clusterCount);
                double angle = rng.nextDouble() * Math.PI * 2;
                // The square root of a uniform draw spreads points evenly over the disk area, with
                // a cluster radius of 90..260.
                double distance = Math.sqrt(rng.nextDouble()) * (90.0 + rng.nextDouble() * 170.0);
                x = clusterX[cluster] + Math.cos(angle) * distance;
                z = clusterZ[cluster] + Math.sin(angle) * distance;
            } else {
                x = cellWorldX + rng.nextDouble() * CELL;
                z = cellWorldZ + rng.nextDouble() * CELL;
            }
            // Up to ten re-draws of position with the same rules; y, scale and radius stay fixed.
            for (int attempt = 0; attempt < 10 && overlapsExisting(list, x, z, radius); attempt++) {
                if (type == Type.SHEET) {
                    double ang = rng.nextDouble() * Math.PI * 2;
                    double dist = rng.nextDouble() * CELL * 0.20;
                    x = cellWorldX + CELL * 0.5 + Math.cos(ang) * dist;
                    z = cellWorldZ + CELL * 0.5 + Math.sin(ang) * dist;
                } else if (type == Type.SPIRE && clusterCount > 0) {
                    int cluster = rng.nextInt(clusterCount);
                    double a = rng.nextDouble() * Math.PI * 2;
                    double d = Math.sqrt(rng.nextDouble()) * (90.0 + rng.nextDouble() * 170.0);
                    x = clusterX[cluster] + Math.cos(a) * d;
                    z = clusterZ[cluster] + Math.sin(a) * d;
                } else {
                    x = cellWorldX + rng.nextDouble() * CELL;
                    z = cellWorldZ + rng.nextDouble() * CELL;
                }
            }
            // Tries still overlapping after the retries, or reaching the safe volume, are dropped,
            // so a cell may end up with fewer instances than count.
            if (overlapsExisting(list, x, z, radius)) continue;
            if (hitsSafeVolume(x, y, z, radius, type)) continue;
            double warpAmp = type == Type.STONE ? 0.5 : WARP_AMP_SHARD;
            double[] axis = randomAxis(rng);
            double ang = rng.nextDouble() * Math.PI;
            // Only WEB and SPIRE carry the cell variant; every other type is DEFAULT.
            Variant variant = (type == Type.WEB || type == Type.SPIRE) ? cellVariant : Variant.DEFAULT;
                    list.add(new Instance(type, variant, x, y, z, scale, axis[0], axis[1], axis[2], ang, warpAmp,
                            radius, gradientOf(type, warpAmp), roleOf(type, scale),
                            groupIdOf(x, y, z), proxyKindOf(type, scale), importanceOf(roleOf(type, scale), scale)));
        }
        // Runs after all primary placement, so fragments draw from the same Random and only after
        // all primary placement is done.
        addAttachedFragments(rng, list);
        return list;
    }

    /**
     * Fragments are not checked with overlapsExisting, so they can sit beside their parent or
     * other instances; they still avoid the safe volume.
     */
    private static void addAttachedFragments(Random rng, List<Instance> list) {
        // Parents are the first eight SUPPORT or ANCHOR instances in placement order that are not
        // STONE or WEB.
        List<Instance> parents = list.stream()
                .filter(i -> i.type() != Type.STONE && i.type() != Type.WEB && i.role() != Role.DETAIL)
                .limit(8)
                .toList();
        for (Instance parent : parents) {
            // Each parent gets 1 to 3 stones of scale 2..11.
            int fragments = 1 + rng.nextInt(3);
            for (int i = 0; i < fragments; i++) {
                double scale = 2.0 + rng.nextDouble() * 9.0;
                double angle = rng.nextDouble() * Math.PI * 2;
                // Placed just outside the parent: 0.80 to 1.55 of its scale plus CRUST. A
                // scale-100 parent puts them 92..167 blocks out.
                double distance = parent.scale() * (0.80 + rng.nextDouble() * 0.75) + CRUST;
                double x = parent.x() + Math.cos(angle) * distance;
                double z = parent.z() + Math.sin(angle) * distance;
                // The -0.62 offset biases fragments downward: the offset spans -0.558 to +0.342 of
                // the parent's scale.
                double y = parent.y() + (rng.nextDouble() - 0.62) * parent.scale() * 0.90;
                int radius = radiusOf(Type.STONE, scale);
                if (hitsSafeVolume(x, y, z, radius, Type.STONE)) continue;
                double[] axis = randomAxis(rng);
                list.add(new Instance(Type.STONE, Variant.DEFAULT, x, y, z, scale,
                        axis[0], axis[1], axis[2], rng.nextDouble() * Math.PI, 0.5,
                        radius, gradientOf(Type.STONE, 0.5), Role.DETAIL, parent.groupId(),
                        ProxyKind.OCTAHEDRON, importanceOf(Role.DETAIL, scale)));
            }
        }
    }

    /**
     * Centres must be at least 1.15 times the summed radii apart, so radii 100 and 50 need 172.5
     * blocks.
     */
    private static boolean overlapsExisting(List<Instance> placed, double x, double z, int radius) {
        for (Instance p : placed) {
            double dx = x - p.x(), dz = z - p.z();
            double min = (radius + p.radius()) * 1.15;
            if (dx * dx + dz * dz < min * min) return true;
        }
        return false;
    }

    /**
     * Same caching and clearing rule as cellComposition, but in its own map.
     */
    private static List<Instance> constellationComposition(long seed, int gx, int gz) {
        CompKey key = new CompKey(seed, LAYOUT_VERSION, gx, gz);
        List<Instance> cached = CONSTELLATION_CACHE.get(key);
        if (cached != null) return cached;
        List<Instance> built = buildConstellation(seed, gx, gz);
        List<Instance> prev = CONSTELLATION_CACHE.putIfAbsent(key, built);
        if (prev != null) return prev;
        if (CONSTELLATION_CACHE.size() > COMPOSITION_CACHE_CAP) CONSTELLATION_CACHE.clear();
        return built;
    }

    /**
     * Builds 2 or 3 main ANCHOR shards in one direction, then 2 to 4 side directions of SUPPORT
     * pieces, then one distant ANCHOR landmark. Placements that reach the safe volume are dropped.
     */
    private static List<Instance> buildConstellation(long seed, int gx, int gz) {
        // Extra salt makes this Random's sequence differ from buildCell's for the same cell.
        Random rng = new Random(seed ^ mix(gx, gz) ^ 0x9e3779b97f4a7c15L);
        List<Instance> list = new ArrayList<>();
        // The centre is the cell's minimum corner, not the plot's own position.
        double px = gx * (double) CELL, pz = gz * (double) CELL;

        double mainAngle = rng.nextDouble() * Math.PI * 2;
        int mainCount = 2 + rng.nextInt(2);
        for (int i = 0; i < mainCount; i++) {
            double ang = mainAngle + (rng.nextDouble() - 0.5) * 0.5;
            double dist = CONSTELLATION_MIN_DIST + 30 + rng.nextDouble() * 170;
            // Main shards lie 350..520 out at -8°..+12° elevation. At 400 blocks and 10°, y =
            // 65.62 + 400 * 0.1763 ≈ 136.2.
            double y = PLATFORM_EYE_Y + dist * Math.tan(toRad(-8 + rng.nextDouble() * 20));
            Instance inst = makeInstance(rng, px + Math.cos(ang) * dist, pz + Math.sin(ang) * dist, y,
                    100 + rng.nextDouble() * 80, Type.SHARD, Role.ANCHOR);
            if (inst != null) list.add(inst);
        }

        // Directions of the high side pieces, kept so the landmark can be turned away from them.
        List<Double> highAngles = new ArrayList<>();
        int subDirs = 2 + rng.nextInt(3);
        for (int i = 0; i < subDirs; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            // A side direction within 0.6 rad of the main direction is rotated by 1.2 rad, which
            // keeps it off the main group.
            if (Math.abs(angleDelta(ang, mainAngle)) < 0.6) ang += 1.2;
            int count = 1 + rng.nextInt(2);
            for (int j = 0; j < count; j++) {
                double a2 = ang + (rng.nextDouble() - 0.5) * 0.4;
                double dist = CONSTELLATION_MIN_DIST + 80 + rng.nextDouble() * 220;
                // A quarter of side pieces sit high, at 18°..35°; the rest sit at -8°..+12°,
                // between 400 and 620 blocks out.
                boolean high = rng.nextDouble() < 0.25;
                double elev = high ? toRad(18 + rng.nextDouble() * 17) : toRad(-8 + rng.nextDouble() * 20);
                if (high) highAngles.add(a2);
                double y = PLATFORM_EYE_Y + dist * Math.tan(elev);
                Type t = rng.nextDouble() < 0.7 ? Type.SHARD : Type.CORE;
                Instance inst = makeInstance(rng, px + Math.cos(a2) * dist, pz + Math.sin(a2) * dist, y,
                        30 + rng.nextDouble() * 50, t, Role.SUPPORT);
                if (inst != null) list.add(inst);
            }
        }

        // Single distant landmark, nudged away from the first high direction it collides with
        double vAng = rng.nextDouble() * Math.PI * 2;
        // Only the first high direction within 0.6 rad moves the landmark, by 0.8 rad. It is not
        // checked again afterward.
        for (double ha : highAngles) {
            if (Math.abs(angleDelta(vAng, ha)) < 0.6) { vAng += 0.8; break; }
        }
        double vDist = CONSTELLATION_MIN_DIST + rng.nextDouble() * 280;
        boolean high = rng.nextDouble() < 0.6;
        double vElev = high ? toRad(18 + rng.nextDouble() * 17) : toRad(-15 - rng.nextDouble() * 25);
        // Low landmarks look down at -15° to -40°, and y is clamped at -40: at 500 blocks and
        // -40°, 65.62 - 419.5 gives -354, which becomes -40.
        double vy = Math.max(PLATFORM_EYE_Y + vDist * Math.tan(vElev), -40);
        // High landmarks are cores and low ones shards, both of scale 70..160.
        Instance vInst = makeInstance(rng, px + Math.cos(vAng) * vDist, pz + Math.sin(vAng) * vDist, vy,
                70 + rng.nextDouble() * 90, high ? Type.CORE : Type.SHARD, Role.ANCHOR);
        if (vInst != null) list.add(vInst);

        return list;
    }

    /**
     * Returns null before drawing the axis and angle when the spot reaches the safe volume, so a
     * rejection shifts every later draw in the constellation.
     */
    private static Instance makeInstance(Random rng, double x, double z, double y, double scale, Type type, Role role) {
        int radius = radiusOf(type, scale);
        if (hitsSafeVolume(x, y, z, radius, type)) return null;
        double warpAmp = type == Type.STONE ? 0.5 : WARP_AMP_SHARD;
        double[] axis = randomAxis(rng);
        double ang = rng.nextDouble() * Math.PI;
        return new Instance(type, Variant.DEFAULT, x, y, z, scale, axis[0], axis[1], axis[2], ang, warpAmp,
                radius, gradientOf(type, warpAmp), role, groupIdOf(x, y, z), proxyKindOf(type, scale),
                importanceOf(role, scale));
    }

    /**
     * Proxy kind mirrors compute's branching: sheets become continents, and cores of scale 120 or
     * more become ringed.
     */
    private static ProxyKind proxyKindOf(Type type, double scale) {
        if (type == Type.SHEET) return ProxyKind.FRACTURED_CONTINENT;
        if (type == Type.CORE && scale >= 120.0) return ProxyKind.DEAD_STAR_RING;
        return ProxyKind.OCTAHEDRON;
    }

    /**
     * Sheets and all cores are ANCHOR, and STONE and WEB are DETAIL. Any other type is ANCHOR from
     * scale 90, so a scale-95 shard is ANCHOR and a scale-60 shard is SUPPORT.
     */
    private static Role roleOf(Type type, double scale) {
        if (type == Type.SHEET) return Role.ANCHOR;
        if (type == Type.STONE || type == Type.WEB) return Role.DETAIL;
        if (type == Type.CORE || scale >= 90) return Role.ANCHOR;
        return Role.SUPPORT;
    }

    /**
     * Role weight times scale: an ANCHOR of 100 scores 300, a SUPPORT of 50 scores 50, and a
     * DETAIL of 10 scores 3.
     */
    private static double importanceOf(Role role, double scale) {
        double w = switch (role) { case ANCHOR -> 3.0; case SUPPORT -> 1.0; case DETAIL -> 0.3; };
        return w * scale;
    }

    /**
     * Depends only on position, so instances at the same spot share an id; fragments copy their
     * parent's id instead.
     */
    private static long groupIdOf(double x, double y, double z) {
        long h = Double.doubleToLongBits(x * 1.3 + y * 7.7 + z * 3.1);
        return h * 0x9e3779b97f4a7c15L;
    }

    private static double toRad(double deg) { return deg * Math.PI / 180; }

    private static double angleDelta(double a, double b) {
        // Java's % keeps the sign of a - b, so d starts in (-2π, 2π) and the two steps fold it
        // into [-π, π].
        double d = (a - b) % (2 * Math.PI);
        if (d > Math.PI) d -= 2 * Math.PI;
        if (d < -Math.PI) d += 2 * Math.PI;
        return d;
    }

    /**
     * Searches plots within 1008 blocks of the truncated block position. With none found, the
     * result is sqrt(Double.MAX_VALUE), far beyond SAFE_RADIUS.
     */
    private static double nearestPlotDist(double bx, double bz) {
        double[] best2 = {Double.MAX_VALUE};
        PersonalCourtSavedData.forEachPlotCellNear((int) bx, (int) bz, 1008, (px, pz) -> {
            double dx = bx - px, dz = bz - pz;
            double d2 = dx * dx + dz * dz;
            if (d2 < best2[0]) best2[0] = d2;
        });
        return Math.sqrt(best2[0]);
    }

    /**
     * Whether an instance's occupied volume hits the safe volume around the nearest plot.
     */
    private static boolean hitsSafeVolume(double x, double y, double z, int radius, Type type) {
        // WEB instances are never rejected here.
        if (type == Type.WEB) return false;
        double d = nearestPlotDist(x, z);
        double lowY = y - radius, highY = y + radius;
        // SPIRE always counts as overlapping vertically. Other types count only if y ± radius
        // meets the 32..160 band.
        boolean verticalOverlap = type == Type.SPIRE
                || (highY >= SAFE_MIN_Y && lowY <= SAFE_MAX_Y);
        // Compares the footprint edge, not the centre: radius 197 at 450 blocks gives 253 ≤ 300,
        // so the instance is rejected.
        return verticalOverlap && (d - radius) <= SAFE_RADIUS;
    }

    /**
     * Combines two coordinates into one seed salt, using a different multiplier for each so
     * swapping them usually changes the result.
     */
    private static long mix(long a, long b) {
        return a * 0x9e3779b97f4a7c15L ^ b * 0xbf58476d1ce4e5b9L;
    }

    /**
     * Draws a point in the [-1, 1] cube and normalises it; a near-zero vector falls back to +Y.
     */
    private static double[] randomAxis(Random rng) {
        double x = rng.nextDouble() * 2 - 1, y = rng.nextDouble() * 2 - 1, z = rng.nextDouble() * 2 - 1;
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len < 1e-6) return new double[]{0, 1, 0};
        return new double[]{x / len, y / len, z / len};
    }

    /**
     * Built once per seed and then shared; ImprovedNoise is only read after construction here.
     */
    private static ImprovedNoise noise(long worldSeed) {
        return NOISE_CACHE.computeIfAbsent(worldSeed, seed ->
                new ImprovedNoise(RandomSource.m_216335_(seed)));
    }

}

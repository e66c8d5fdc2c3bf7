/*
 * Builds a deterministic volume field of large floating structures from a world seed on a grid of
 * 2048-block cells. For each cell, buildCell places seeded instances and buildConstellation places
 * a ring of instances around the cell origin, and both reject anything that would enter the
 * protected volume around an origin. The results live in process-wide caches keyed by seed, layout
 * version and cell. forChunk collects the instances whose horizontal square touches a chunk.
 * sample then takes the maximum over lazily built FieldNodes, and scanColumnRanges uses gradient
 * bounds to report the y ranges of a column that may hold a surface. Calls made before
 * bindLayoutVersion for a seed use the latest layout.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * {@link MegastructureLayout} 的体积场：按 2048 格点装配实例（格内主体 + 星座），
 * 采样值为各实例场的最大值，纯函数于 (worldSeed, layout 版本, x, y, z)。
 */
public final class MegastructureField {
    /** 旧版 layout 版本号；缺键且已有旧遗址的世界沿用此版。 */
    public static final int LEGACY_LAYOUT_VERSION = 31;
    /** 新世界采用的 layout 版本号。 */
    public static final int LATEST_LAYOUT_VERSION = 32;
    /** 兼容旧 API 名，等同 {@link #LATEST_LAYOUT_VERSION}。 */
    public static final int LAYOUT_VERSION = LATEST_LAYOUT_VERSION;
    /** 格点间距。 */
    public static final int CELL = 2048;
    /** 安全区水平半径：实例脚印进入格点原点此范围内即被剔除。 */
    public static final int SAFE_RADIUS = 300;
    /** 安全区竖直下限。 */
    public static final int SAFE_MIN_Y = 32;
    /** 安全区竖直上限。 */
    public static final int SAFE_MAX_Y = 160;
    /** 星座实例的最近水平距离。 */
    public static final int CONSTELLATION_MIN_DIST = 320;
    /** 星座实例的最远水平距离。 */
    public static final int CONSTELLATION_MAX_DIST = 700;
    /** 平台视点高度，星座仰角以此为基准。 */
    public static final double PLATFORM_EYE_Y = 65.62;
    public static final int COARSE = 8;
    public static final int CRUST = 12;
    public static final int ROCK_W = 8;
    /** 扰动噪声频率。 */
    public static final double WARP_FREQ = 0.05;
    /** 山体/星座实例的扰动幅度。 */
    public static final double WARP_AMP_SHARD = 2.5;
    /** 装配缓存上限，超出后整表清空。 */
    private static final int COMPOSITION_CACHE_CAP = 4096;

    /**
     * Chooses which FieldNode prepare builds and which envelope rules radiusOf, gradientOf,
     * columnYRange and sample apply.
     */
    public enum Type {
        CORE, SHARD, STONE, SHEET, SPIRE, WEB
    }

    /**
     * buildCell gives the cell variant only to WEB and SPIRE instances and DEFAULT to every other
     * type; constellation instances are always DEFAULT. For WEB it picks the field class in
     * prepare, and for SPIRE it feeds SpireField's height.
     */
    public enum Variant {
        DEFAULT, STARDUST_WEB, WORLD_ROOTS, LEVIATHAN_SPINE, NEURAL_REEF,
        WORLD_PILLARS, WITHERED_FOREST, MECHANICAL_ARRAY
    }

    /** 体积语义角色，按序数由低到高。 */
    public enum Role { DETAIL, SUPPORT, ANCHOR }

    public enum ProxyKind {
        OCTAHEDRON, SPHERE, DEAD_STAR_RING, FRACTURED_CONTINENT
    }

    /** 一个实例 = 类型 + 变体 + 中心 + 旋转轴角 + 包络。 */
    public record Instance(Type type, Variant variant, double x, double y, double z, double scale,
                           double ax, double ay, double az, double angle, double warpAmp,
                           int radius, double maxGradient, Role role, long groupId,
                           ProxyKind proxyKind, double importance) {
    }

    /** 装配结果缓存键：世界种子 + layout 版本 + 格点。 */
    public record CompKey(long seed, int version, int cellX, int cellZ) {
    }

    /**
     * One ImprovedNoise per world seed, shared by every field, prepare call and compute call for
     * that seed.
     */
    private static final Map<Long, ImprovedNoise> NOISE_CACHE = new ConcurrentHashMap<>();
    /**
     * Cell layouts keyed by seed, version and cell; like the constellation cache below, it is
     * emptied wholesale once it grows past COMPOSITION_CACHE_CAP.
     */
    private static final Map<CompKey, List<Instance>> COMPOSITION_CACHE = new ConcurrentHashMap<>();
    private static final Map<CompKey, List<Instance>> CONSTELLATION_CACHE = new ConcurrentHashMap<>();
    /**
     * Web nodes keyed by webKey, so every chunk field that contains the same web instance shares
     * one node; emptied only by clearCaches.
     */
    private static final Map<Long, FieldNode> WEB_CACHE = new ConcurrentHashMap<>();
    /** 各世界种子绑定的 layout 版本；未绑定时取最新版。 */
    private static final Map<Long, Integer> WORLD_LAYOUT_VERSIONS = new ConcurrentHashMap<>();
    private final long worldSeed;
    private final int layoutVersion;
    private final List<Instance> instances;
    /**
     * Index-aligned with instances and filled once by nodes(); volatile so the fully built array
     * is visible to other threads.
     */
    private volatile FieldNode[] nodes;
    /**
     * Passed to prepare, which gives SHEET nodes coordinates derived from this chunk.
     */
    private final int chunkX;
    private final int chunkZ;
    /**
     * Largest gradient bound among the selected instances, never below 1.0; scanColumnRanges
     * divides by it to size its safe steps.
     */
    private final double maxGradient;

    /**
     * Takes ownership of the instance list; the FieldNodes are not built here but on the first
     * sample call.
     */
    private MegastructureField(long worldSeed, int layoutVersion, List<Instance> instances, int chunkX, int chunkZ) {
        this.worldSeed = worldSeed;
        this.layoutVersion = layoutVersion;
        this.instances = instances;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        // Starting at 1.0 means an empty field still yields a usable divisor, and a field of WEB
        // instances only (1.5) reports 1.5.
        double g = 1.0;
        for (Instance inst : instances) {
            if (inst.maxGradient() > g) g = inst.maxGradient();
        }
        this.maxGradient = g;
    }

    /**
     * Rebinding a seed replaces its earlier version. Cached compositions are keyed by version, so
     * entries built under the old binding are simply no longer looked up.
     */
    public static void bindLayoutVersion(long worldSeed, int version) {
        // 不高于旧版的一律归为旧版，其余归为最新版
        int normalized = version <= LEGACY_LAYOUT_VERSION ? LEGACY_LAYOUT_VERSION : LATEST_LAYOUT_VERSION;
        WORLD_LAYOUT_VERSIONS.put(worldSeed, normalized);
    }

    /** 只有旧版与最新版视为受支持。 */
    public static boolean isSupportedLayoutVersion(int version) {
        return version == LEGACY_LAYOUT_VERSION || version == LATEST_LAYOUT_VERSION;
    }

    /**
     * 存档 layout 版本决议：有键则校验后沿用，不受支持即抛出；缺键时已有旧遗址取旧版，
     * 否则取最新版。
     */
    public static int resolveSavedLayoutVersion(boolean hasTag, int savedVersion, boolean hasExistingCourt) {
        // A saved tag wins but must name an exact supported version, so 30 throws here even though
        // bindLayoutVersion would round it to 31.
        if (hasTag) {
            if (!isSupportedLayoutVersion(savedVersion)) {
                throw new IllegalArgumentException("Unsupported megastructure layout " + savedVersion);
            }
            return savedVersion;
        }
        return hasExistingCourt ? LEGACY_LAYOUT_VERSION : LATEST_LAYOUT_VERSION;
    }

    public static int layoutVersionFor(long worldSeed) {
        // Unbound seeds, including those unbound again by clearCaches, fall back to the latest
        // layout.
        return WORLD_LAYOUT_VERSIONS.getOrDefault(worldSeed, LATEST_LAYOUT_VERSION);
    }

    /**
     * Lower edge of the web band: 40 for the legacy layout and 60 for the latest; webMaxY gives
     * 600 and 420 for the upper edge.
     */
    public static double webMinY(int layoutVersion) {
        return layoutVersion <= LEGACY_LAYOUT_VERSION ? 40.0 : 60.0;
    }

    public static double webMaxY(int layoutVersion) {
        return layoutVersion <= LEGACY_LAYOUT_VERSION ? 600.0 : 420.0;
    }

    /**
     * Double-checked lazy build. The local copy avoids a second volatile read on the fast path,
     * and the re-read inside the lock stops a second thread from building the array again.
     */
    private FieldNode[] nodes() {
        FieldNode[] prepared = nodes;
        if (prepared == null) {
            synchronized (this) {
                prepared = nodes;
                if (prepared == null) {
                    prepared = new FieldNode[instances.size()];
                    ImprovedNoise noise = noise(worldSeed);
                    for (int i = 0; i < prepared.length; i++) {
                        prepared[i] = prepare(instances.get(i), noise, chunkX, chunkZ, layoutVersion);
                    }
                    // Assigned only after every slot is filled, so a thread that sees a non-null
                    // array never sees empty entries.
                    nodes = prepared;
                }
            }
        }
        return prepared;
    }

    /** 没有实例触及该区块。 */
    public boolean isEmpty() {
        return instances.isEmpty();
    }

    public int instanceCount() {
        return instances.size();
    }

    /** 返回实例的不可变副本。 */
    public List<Instance> instances() {
        // Returns a copy so callers cannot change the list the FieldNodes are aligned with.
        return List.copyOf(instances);
    }

    /** 各实例宿主的异态点，按 id 去重。 */
    public List<AnomalyPodLayout.Pod> anomalyPods() {
        // Hosts that yield the same pod id keep the first pod seen. The result is in hash-map
        // order, not instance order.
        Map<Long, AnomalyPodLayout.Pod> unique = new HashMap<>();
        for (Instance inst : instances) {
            AnomalyPodLayout.forHost(worldSeed, inst)
                    .ifPresent(pod -> unique.putIfAbsent(pod.id(), pod));
        }
        return new ArrayList<>(unique.values());
    }

    public double maxGradient() {
        return maxGradient;
    }

    /** 清空所有进程级缓存与 layout 版本绑定。 */
    public static void clearCaches() {
        // Also drops every version binding, so later calls for any seed use the latest layout
        // until it is bound again. Fields that already exist keep their prepared nodes.
        NOISE_CACHE.clear();
        COMPOSITION_CACHE.clear();
        CONSTELLATION_CACHE.clear();
        WEB_CACHE.clear();
        WORLD_LAYOUT_VERSIONS.clear();
    }

    /**
     * 取覆盖 chunk (chunkX, chunkZ) 的场实例：3×3 相邻格点装配中包围盒交该区块的实例，
     * 再加附近格点星座中包围盒交该区块的实例。
     */
    public static MegastructureField forChunk(long worldSeed, int chunkX, int chunkZ) {
        // Example: chunk (-1, 0) spans x from -16 to -1, and floorDiv(-16, 2048) puts it in cell
        // -1, whereas plain division would give cell 0.
        int layoutVersion = layoutVersionFor(worldSeed);
        int chunkMinX = chunkX << 4;
        int chunkMinZ = chunkZ << 4;
        int chunkMaxX = chunkMinX + 15;
        int chunkMaxZ = chunkMinZ + 15;
        int cellX = Math.floorDiv(chunkMinX, CELL);
        int cellZ = Math.floorDiv(chunkMinZ, CELL);
        List<Instance> selected = new ArrayList<>();
        // The 3×3 neighbourhood is enough because the widest cell envelope from radiusOf (a legacy
        // SHEET near scale 480, about 862) is under one cell width, so no instance reaches past
        // the adjacent cell.
        for (int gx = cellX - 1; gx <= cellX + 1; gx++) {
            for (int gz = cellZ - 1; gz <= cellZ + 1; gz++) {
                for (Instance inst : cellComposition(worldSeed, layoutVersion, gx, gz)) {
                    if (aabbHitsChunk(inst, chunkMinX, chunkMaxX, chunkMinZ, chunkMaxZ))
                        selected.add(inst);
                }
            }
        }
        // The reach is 700 plus the radius of a scale-180 SHARD ((int)(180*2.75+22) = 517 in both
        // layouts) plus 8 from the chunk centre. Constellation centres lie at most 620 blocks from
        // their origin with scales up to 180, so every origin whose instances could touch the
        // chunk is visited.
        forEachPlotCellNear(chunkMinX + 8, chunkMinZ + 8,
                CONSTELLATION_MAX_DIST + radiusOf(Type.SHARD, 180, layoutVersion) + 8, (px, pz) -> {
            // The callback receives origin world coordinates (gx*CELL), and floorDiv turns them
            // back into exactly gx.
            int gx = Math.floorDiv(px, CELL);
            int gz = Math.floorDiv(pz, CELL);
            for (Instance inst : constellationComposition(worldSeed, layoutVersion, gx, gz)) {
                if (aabbHitsChunk(inst, chunkMinX, chunkMaxX, chunkMinZ, chunkMaxZ))
                    selected.add(inst);
            }
        });
        return new MegastructureField(worldSeed, layoutVersion, selected, chunkX, chunkZ);
    }

    /**
     * Value key used by forArea: two instances that match on these six fields count once.
     */
    private record InstanceKey(Type type, Variant variant, double x, double y, double z, double scale) {
        private InstanceKey(Instance inst) {
            this(inst.type(), inst.variant(), inst.x(), inst.y(), inst.z(), inst.scale());
        }
    }

    @FunctionalInterface
    public interface ColumnRangeConsumer {
        void accept(int lo, int hi);
    }

    /**
     * 世界坐标 (cx, cz) 为圆心、水平 radius 内的全部实例（格点装配 + 星座），按类型、
     * 变体、中心与尺度去重。
     */
    public static List<Instance> forArea(long worldSeed, int cx, int cz, int radius) {
        return forArea(worldSeed, cx, cz, radius, layoutVersionFor(worldSeed));
    }

    /**
     * Membership is decided by the instance centre lying within radius, not by its envelope, so a
     * large instance whose body reaches the circle but whose centre lies outside it is left out.
     * Cell instances are inserted before constellation ones and win key ties.
     */
    public static List<Instance> forArea(long worldSeed, int cx, int cz, int radius, int layoutVersion) {
        Map<InstanceKey, Instance> unique = new HashMap<>();
        int minCellX = Math.floorDiv(cx - radius, CELL);
        int maxCellX = Math.floorDiv(cx + radius, CELL);
        int minCellZ = Math.floorDiv(cz - radius, CELL);
        int maxCellZ = Math.floorDiv(cz + radius, CELL);
        // Squared in double because an int product overflows once radius passes 46340.
        double r2 = (double) radius * radius;
        for (int gx = minCellX; gx <= maxCellX; gx++) {
            for (int gz = minCellZ; gz <= maxCellZ; gz++) {
                for (Instance inst : cellComposition(worldSeed, layoutVersion, gx, gz)) {
                    if (horizontalDist2(inst.x(), inst.z(), cx, cz) <= r2)
                        unique.putIfAbsent(new InstanceKey(inst), inst);
                }
            }
        }
        // Constellation centres sit up to 620 from their origin, so origins up to radius + 700
        // away can still hold centres inside the circle.
        forEachPlotCellNear(cx, cz, radius + CONSTELLATION_MAX_DIST, (px, pz) -> {
            int gx = Math.floorDiv(px, CELL);
            int gz = Math.floorDiv(pz, CELL);
            for (Instance inst : constellationComposition(worldSeed, layoutVersion, gx, gz)) {
                if (horizontalDist2(inst.x(), inst.z(), cx, cz) <= r2)
                    unique.putIfAbsent(new InstanceKey(inst), inst);
            }
        });
        return new ArrayList<>(unique.values());
    }

    private static double horizontalDist2(double x, double z, double cx, double cz) {
        double dx = x - cx;
        double dz = z - cz;
        return dx * dx + dz * dz;
    }

    /** 只保留角色不低于 minRole 的实例。 */
    public static List<Instance> filterByRole(List<Instance> list, Role minRole) {
        // Ordinals run DETAIL < SUPPORT < ANCHOR, so a minRole of SUPPORT keeps SUPPORT and ANCHOR
        // instances.
        int min = minRole.ordinal();
        return list.stream().filter(i -> i.role().ordinal() >= min).toList();
    }

    /** 按重要度降序截前 maxCount 个。 */
    public static List<Instance> topByImportance(List<Instance> list, int maxCount) {
        // The sort is stable, so instances of equal importance keep their input order; a negative
        // maxCount makes Stream.limit throw IllegalArgumentException.
        return list.stream()
                .sorted(Comparator.comparingDouble(Instance::importance).reversed())
                .limit(maxCount).toList();
    }

    /** 角径粗算。 */
    public static double angularDiameter(Instance inst, double dist) {
        // Small-angle estimate in radians: scale 90 seen from 450 blocks gives 2*90/450 = 0.4.
        // Distances below 1 are treated as 1.
        return 2.0 * inst.scale() / Math.max(dist, 1.0);
    }

    private static boolean aabbHitsChunk(Instance inst, int chunkMinX, int chunkMaxX, int chunkMinZ, int chunkMaxZ) {
        // Each axis measures the gap between the instance's square [c-r, c+r] and the chunk span,
        // and zero means they overlap or touch. Example: x=100, r=50 against chunk 160..175 gives
        // 160-150 = 10, so it misses. The long casts truncate fractional edges toward zero.
        long ix = Math.max(0, Math.max((long) chunkMinX - (long) (inst.x() + inst.radius()), (long) (inst.x() - inst.radius()) - chunkMaxX));
        long iz = Math.max(0, Math.max((long) chunkMinZ - (long) (inst.z() + inst.radius()), (long) (inst.z() - inst.radius()) - chunkMaxZ));
        return ix == 0 && iz == 0;
    }

    /** 该块列是否落在某实例的水平包围盒内。 */
    public boolean hitsColumn(int bx, int bz) {
        // Uses the same square envelope as aabbHitsChunk, but for a single column, and stops at
        // the first instance that covers it.
        for (Instance inst : instances) {
            if (Math.abs(bx - inst.x()) > inst.radius()) continue;
            if (Math.abs(bz - inst.z()) > inst.radius()) continue;
            return true;
        }
        return false;
    }

    /**
     * 覆盖该列的各实例竖直范围的并集，写入 {@code out[0..1]}（clamp 到
     * [worldMinY, worldMaxY]），返回是否非空。
     */
    public boolean columnYRange(int bx, int bz, int worldMinY, int worldMaxY, int[] out) {
        // The sentinels stay crossed when no instance covers the column, so the method returns
        // false before writing to out.
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (Instance inst : instances) {
            if (Math.abs(bx - inst.x()) > inst.radius()) continue;
            if (Math.abs(bz - inst.z()) > inst.radius()) continue;
            int instLo, instHi;
            // radius is a horizontal envelope, so WEB, SPIRE and SHEET get their own vertical
            // spans, and only the remaining types reuse the radius.
            if (inst.type() == Type.WEB) {
                // WORLD_ROOTS 与 LEVIATHAN_SPINE 围绕中心取 ±(0.75×scale+160)，其余 WEB 取整条 web 带
                if (inst.variant() == Variant.WORLD_ROOTS || inst.variant() == Variant.LEVIATHAN_SPINE) {
                    // Example: scale 100 gives a half-span of ceil(75 + 160) = 235 around the
                    // centre.
                    int span = (int) Math.ceil(0.75 * inst.scale() + 160);
                    instLo = (int) Math.floor(inst.y()) - span;
                    instHi = (int) Math.ceil(inst.y()) + span;
                } else {
                    instLo = (int) Math.ceil(webMinY(layoutVersion));
                    instHi = (int) Math.floor(webMaxY(layoutVersion));
                }
            } else if (inst.type() == Type.SPIRE) {
                int half = (int) Math.ceil(SpireField.maxHalfHeight(inst.variant(), layoutVersion) + 16);
                instLo = (int) Math.floor(inst.y()) - half;
                instHi = (int) Math.ceil(inst.y()) + half;
            } else if (inst.type() == Type.SHEET) {
                // 浮岛向下延伸多于向上
                instLo = (int) Math.floor(inst.y() - 0.45 * inst.scale() - 48);
                instHi = (int) Math.ceil(inst.y() + 0.65 * inst.scale() + 24);
            } else {
                // Envelope for the octahedron types: the horizontal radius used as a vertical
                // half-extent, plus 2.
                instLo = (int) Math.floor(inst.y() - inst.radius() - 2);
                instHi = (int) Math.ceil(inst.y() + inst.radius() + 2);
            }
            if (instLo < lo) lo = instLo;
            if (instHi > hi) hi = instHi;
        }
        if (lo > hi) return false;
        out[0] = Math.max(worldMinY, lo);
        out[1] = Math.min(worldMaxY, hi);
        // Even when some instance covers the column, clamping can empty the range, for example
        // when the whole union lies above worldMaxY.
        return out[0] <= out[1];
    }

    /**
     * 自上而下扫描一列，把可能含表面的 y 段交给 consumer。远离表面（远在外部或深在内部）
     * 时按梯度上限跳步；web 带边界处截断步长，避免跳过不连续处。
     */
    public void scanColumnRanges(int bx, int bz, int minY, int maxY, ColumnRangeConsumer consumer) {
        // Uses the convention that field values are positive inside. At or below bandLow the value
        // is so negative that, with gradient at most gField, eight blocks down it is still at most
        // -2, so an 8-block jump skips no surface. Above bandHigh the step is chosen so the value
        // stays at least 13. Samples in between are emitted with the 8 blocks below them.
        if (minY > maxY) return;
        double gField = maxGradient();
        double bandLow = -(gField * 8 + 2), bandHigh = 14;
        boolean hasWebBand = false;
        // Only the web variants bounded by the web band count here. WORLD_ROOTS and
        // LEVIATHAN_SPINE use their own span around the centre, so their steps are not clamped.
        for (Instance inst : instances) {
            if (inst.type() != Type.WEB) continue;
            if (inst.variant() == Variant.WORLD_ROOTS || inst.variant() == Variant.LEVIATHAN_SPINE) continue;
            if (Math.abs(bx - inst.x()) <= inst.radius() && Math.abs(bz - inst.z()) <= inst.radius()) {
                hasWebBand = true;
                break;
            }
        }
        int webBandMax = (int) Math.floor(webMaxY(layoutVersion)), webBandMin = (int) Math.ceil(webMinY(layoutVersion));
        int stateNone = 0, stateOutside = 1, stateInterior = 2;
        // prevState records whether the last move skipped blocks from a far-outside or deep-inside
        // sample. prevY is that sample, and lastCoveredLo is the lowest y already emitted, which
        // keeps new ranges from overlapping it.
        int prevState = stateNone, prevY = maxY + 1, lastCoveredLo = maxY + 1, y = maxY;
        while (y >= minY) {
            double g = sample(bx, y, bz);
            if (g <= bandLow) {
                // Going from deep inside to far outside means the surface lies somewhere in the
                // skipped blocks, so those blocks are emitted.
                if (prevState == stateInterior) {
                    int hi = Math.min(lastCoveredLo - 1, prevY - 1);
                    int lo = y + 1;
                    if (hi >= lo) {
                        consumer.accept(lo, hi);
                        lastCoveredLo = lo;
                    }
                }
                int nextY = clampDiscontinuityStep(y, y - 8, hasWebBand, webBandMax, webBandMin);
                // A step of exactly one block, for example when clamped onto a band edge, leaves
                // no gap, so the state resets instead of claiming skipped blocks.
                prevState = (y - nextY) > 1 ? stateOutside : stateNone;
                prevY = y;
                y = nextY;
                continue;
            }
            if (g > bandHigh) {
                if (prevState == stateOutside) {
                    int hi = Math.min(lastCoveredLo - 1, prevY - 1);
                    int lo = y + 1;
                    if (hi >= lo) {
                        consumer.accept(lo, hi);
                        lastCoveredLo = lo;
                    }
                }
                // Example: gField 1.75 and g = 70 give (70-13)/1.75 = 32.57, a step of 32. With g
                // = 20 the step is 4, which still leaves the value at least 13 at the landing
                // point.
                int safeJump = (int) ((g - 12 - 1) / gField);
                int step = Math.max(1, Math.min(safeJump, 32));
                int nextY = clampDiscontinuityStep(y, y - step, hasWebBand, webBandMax, webBandMin);
                prevState = (y - nextY) > 1 ? stateInterior : stateNone;
                prevY = y;
                y = nextY;
                continue;
            }
            // Landing in the middle band after a jump also covers the skipped blocks above,
            // because the surface may lie anywhere in them.
            int hi = (prevState != stateNone) ? Math.min(lastCoveredLo - 1, prevY - 1) : y;
            int lo = Math.max(minY, y - 8);
            if (hi >= lo) {
                consumer.accept(lo, hi);
                lastCoveredLo = lo;
            }
            prevState = stateNone;
            // The next sample starts just below the emitted range, so no block is sampled twice.
            prevY = lo;
            y = lo - 1;
        }
        // The last jump may have overshot minY. If the value at minY is not in the same extreme as
        // the sample before the jump, a surface may lie between them, so the blocks down to minY
        // are emitted.
        if (prevState != stateNone && minY < lastCoveredLo) {
            double gMin = sample(bx, minY, bz);
            boolean needsTail = (prevState == stateOutside && gMin > bandLow)
                    || (prevState == stateInterior && gMin <= bandHigh);
            if (needsTail) {
                int hi = Math.min(lastCoveredLo - 1, prevY - 1);
                if (hi >= minY) consumer.accept(minY, hi);
            }
        }
    }

    /**
     * Shortens a step so the next sample lands exactly on a band edge. Example: web top 420, y =
     * 425, planned 417, returns 420. A jump that starts exactly on an edge is not clamped at that
     * edge.
     */
    private static int clampDiscontinuityStep(int y, int nextY, boolean hasWebBand, int webBandMax, int webBandMin) {
        if (!hasWebBand) return nextY;
        if (y > webBandMax && nextY < webBandMax) return webBandMax;
        if (y > webBandMin && nextY < webBandMin) return webBandMin;
        return nextY;
    }

    /** 取各实例场值的最大值；包围盒外的实例跳过。 */
    public double sample(double x, double y, double z) {
        // Builds the nodes on the first call. With no instance in range the result is
        // -Double.MAX_VALUE, which scanColumnRanges treats as far outside.
        FieldNode[] nodes = nodes();
        double best = -Double.MAX_VALUE;
        for (int i = 0; i < instances.size(); i++) {
            Instance inst = instances.get(i);
            double pad = inst.radius() + 2;
            if (Math.abs(x - inst.x()) > pad || Math.abs(z - inst.z()) > pad) continue;
            // SPIRE and WEB skip the vertical cull because their vertical extent is not limited by
            // radius (see columnYRange).
            if (inst.type() != Type.SPIRE && inst.type() != Type.WEB
                    && (y < inst.y() - inst.radius() || y > inst.y() + inst.radius())) continue;
            double g = nodes[i].sample(x, y, z);
            if (g > best) best = g;
        }
        return best;
    }

    /** 单独求一个实例的场值，使用该世界绑定的 layout 版本。 */
    public static double sampleInstance(long worldSeed, Instance inst, double x, double y, double z) {
        // Builds a fresh node on every call, except WEB nodes, which come from WEB_CACHE. SHEET
        // nodes here are built without the chunk arguments that prepare passes.
        return compute(inst, x, y, z, noise(worldSeed), layoutVersionFor(worldSeed));
    }

    /**
     * NaN marks a non-SHEET instance; otherwise it asks a freshly built island for its terrain top
     * at (x, z).
     */
    public static double explorationTop(long worldSeed, Instance inst, double x, double z) {
        if (inst.type() != Type.SHEET) return Double.NaN;
        return new ExplorationIslandField(inst.x(), inst.y(), inst.z(), inst.scale(), noise(worldSeed)).terrainTop(x, z);
    }

    public static ExplorationIslandField.Variant explorationVariant(long worldSeed, Instance inst) {
        if (inst.type() != Type.SHEET) return null;
        return new ExplorationIslandField(inst.x(), inst.y(), inst.z(), inst.scale(), noise(worldSeed)).variant();
    }

    /** 该点是否是某浮岛决定场值的地表面。 */
    public boolean isExplorationSurface(double x, double y, double z, double fieldValue) {
        // The cast is valid because prepare builds every SHEET node as an ExplorationIslandField.
        // The 1e-6 tolerance lets the island whose value equals the sampled maximum count despite
        // rounding.
        FieldNode[] nodes = nodes();
        for (int i = 0; i < instances.size(); i++) {
            Instance inst = instances.get(i);
            if (inst.type() == Type.SHEET && !(y < inst.y() - inst.radius()) && !(y > inst.y() + inst.radius())) {
                ExplorationIslandField island = (ExplorationIslandField) nodes[i];
                double g = island.sample(x, y, z);
                if (g + 1.0e-6 >= fieldValue && island.isTerrainSurface(x, y, z)) return true;
            }
        }
        return false;
    }

    /**
     * Must build the same shape as compute for each type. SHEET nodes also receive the block
     * coordinates one below this chunk's minimum corner.
     */
    private static FieldNode prepare(Instance inst, ImprovedNoise noise, int chunkX, int chunkZ, int layoutVersion) {
        if (inst.type() == Type.SHEET) {
            return new ExplorationIslandField(inst.x(), inst.y(), inst.z(), inst.scale(), noise,
                    (chunkX << 4) - 1, (chunkZ << 4) - 1);
        }
        if (inst.type() == Type.SPIRE) {
            return new SpireField(inst.x(), inst.y(), inst.z(), inst.scale(), inst.variant(), layoutVersion);
        }
        if (inst.type() == Type.WEB) {
            double wMin = webMinY(layoutVersion), wMax = webMaxY(layoutVersion);
            // The shared node is built from the first instance that produces this key.
            return WEB_CACHE.computeIfAbsent(webKey(inst, layoutVersion), k -> switch (inst.variant()) {
                case WORLD_ROOTS -> new OrganicStructureField(inst.x(), inst.y(), inst.z(), inst.scale(), false);
                case LEVIATHAN_SPINE -> new OrganicStructureField(inst.x(), inst.y(), inst.z(), inst.scale(), true);
                case NEURAL_REEF -> new WebField(inst.x(), inst.y(), inst.z(), inst.scale(), wMin, wMax);
                default -> new DirectionalWebField(inst.x(), inst.y(), inst.z(), inst.scale(), wMin, wMax);
            });
        }
        if (inst.type() == Type.SHARD) {
            // A stretched SHARD ignores its rotation axis and angle, because
            // StretchedOctahedronField is given neither.
            double stretch = shardStretchOf(inst.x(), inst.y(), inst.z(), inst.scale());
            if (stretch > 1.0) {
                return new StretchedOctahedronField(inst.x(), inst.y(), inst.z(), inst.scale(),
                        stretch, inst.warpAmp(), noise);
            }
        }
        FieldNode body = new OctahedronField(inst.x(), inst.y(), inst.z(),
                inst.scale(), inst.ax(), inst.ay(), inst.az(), inst.angle(), inst.warpAmp(), noise);
        // The larger of body and ring joins the two into one solid. The combined node reports the
        // instance's gradient bound, not one derived from the ring.
        if (inst.type() == Type.CORE && inst.scale() >= 120.0) {
            TorusField ring = deadStarRing(inst);
            return new FieldNode() {
                @Override
                public double sample(double x, double y, double z) {
                    return Math.max(body.sample(x, y, z), ring.sample(x, y, z));
                }

                @Override
                public double maxGradient() {
                    return inst.maxGradient();
                }
            };
        }
        return body;
    }

    /** 按实例类型求单个实例的场值，与 {@link #prepare} 的节点一致。 */
    private static double compute(Instance inst, double x, double y, double z,
                                  ImprovedNoise noise, int layoutVersion) {
        if (inst.type() == Type.SHEET) {
            return new ExplorationIslandField(inst.x(), inst.y(), inst.z(), inst.scale(), noise).sample(x, y, z);
        }
        if (inst.type() == Type.CORE && inst.scale() >= 120.0) {
            FieldNode body = new OctahedronField(inst.x(), inst.y(), inst.z(),
                    inst.scale(), inst.ax(), inst.ay(), inst.az(), inst.angle(), inst.warpAmp(), noise);
            TorusField ring = deadStarRing(inst);
            return Math.max(body.sample(x, y, z), ring.sample(x, y, z));
        }
        if (inst.type() == Type.SPIRE) {
            return new SpireField(inst.x(), inst.y(), inst.z(), inst.scale(), inst.variant(), layoutVersion).sample(x, y, z);
        }
        if (inst.type() == Type.WEB) {
            double wMin = webMinY(layoutVersion), wMax = webMaxY(layoutVersion);
            FieldNode web = WEB_CACHE.computeIfAbsent(webKey(inst, layoutVersion), k -> switch (inst.variant()) {
                case WORLD_ROOTS -> new OrganicStructureField(inst.x(), inst.y(), inst.z(), inst.scale(), false);
                case LEVIATHAN_SPINE -> new OrganicStructureField(inst.x(), inst.y(), inst.z(), inst.scale(), true);
                case NEURAL_REEF -> new WebField(inst.x(), inst.y(), inst.z(), inst.scale(), wMin, wMax);
                default -> new DirectionalWebField(inst.x(), inst.y(), inst.z(), inst.scale(), wMin, wMax);
            });
            return web.sample(x, y, z);
        }
        double dx = x - inst.x(), dy = y - inst.y(), dz = z - inst.z();
        if (inst.type() == Type.CORE || inst.type() == Type.SHARD) {
            if (inst.type() == Type.SHARD) {
                double stretch = shardStretchOf(inst.x(), inst.y(), inst.z(), inst.scale());
                if (stretch > 1.0) {
                    return new StretchedOctahedronField(inst.x(), inst.y(), inst.z(), inst.scale(),
                            stretch, inst.warpAmp(), noise).sample(x, y, z);
                }
            }
            // 噪声扰动后按轴角旋转，取 L1 八面体距离
            double f = WARP_FREQ;
            // Three calls to m_164308_ with the offset 100 placed on a different axis each time
            // give each displacement component its own noise value.
            double n1 = noise.m_164308_(dx * f + 100.0, dy * f, dz * f);
            double n2 = noise.m_164308_(dx * f, dy * f + 100.0, dz * f);
            double n3 = noise.m_164308_(dx * f, dy * f, dz * f + 100.0);
            dx += n1 * inst.warpAmp();
            dy += n2 * inst.warpAmp();
            dz += n3 * inst.warpAmp();
            double qx = inst.ax(), qy = inst.ay(), qz = inst.az(), a = inst.angle();
            double c = Math.cos(a), s = Math.sin(a), t = 1.0 - c;
            // Rotation about the unit axis (qx, qy, qz) by angle a, written out as the Rodrigues
            // matrix; randomAxis always returns a unit vector.
            double rx = (t * qx * qx + c) * dx + (t * qx * qy - s * qz) * dy + (t * qx * qz + s * qy) * dz;
            double ry = (t * qx * qy + s * qz) * dx + (t * qy * qy + c) * dy + (t * qy * qz - s * qx) * dz;
            double rz = (t * qx * qz - s * qy) * dx + (t * qy * qz + s * qx) * dy + (t * qz * qz + c) * dz;
            // Scale minus the L1 norm is positive inside the octahedron. Example: scale 50 and
            // rotated offset (10, 20, 5) give 15.
            return inst.scale() - (Math.abs(rx) + Math.abs(ry) + Math.abs(rz));
        }
        if (inst.type() == Type.STONE) {
            return new OctahedronField(inst.x(), inst.y(), inst.z(),
                    inst.scale(), inst.ax(), inst.ay(), inst.az(), inst.angle(), inst.warpAmp(), noise).sample(x, y, z);
        }
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return inst.scale() - dist;
    }

    /** 各类型实例的水平包络半径。 */
    private static int radiusOf(Type type, double scale, int layoutVersion) {
        // Example: a new-layout SHEET of scale 400 gets (int)(408+24) = 432. A legacy SHEET falls
        // through to the default, giving 400*1.75+22 = 722. A SPIRE of scale 20 gets 56 and a
        // SHARD of scale 100 gets 297.
        if (type == Type.SHEET && layoutVersion > LEGACY_LAYOUT_VERSION) {
            return (int) (scale * 1.02 + 12 + 12);
        }
        if (type == Type.SPIRE) return (int) (scale * 1.8 + 12 + 8);
        if (type == Type.WEB) return (int) (scale + 10);
        if (type == Type.SHARD) {
            return (int) (scale * 2.75 + 12 + 10);
        }
        return (int) (scale * 1.75 + 12 + 10);
    }

    /** 各类型场值梯度上限，扫描跳步用。 */
    private static double gradientOf(Type type, double warpAmp) {
        // For the octahedron types the bound grows with warp: warpAmp 2.5 gives 1.75*1.3125 =
        // 2.296875, and 0.5 gives 1.859375.
        if (type == Type.SHEET) return 3.5;
        if (type == Type.SPIRE) return 2.5;
        if (type == Type.WEB) return 1.5;
        return 1.75 * (1.0 + warpAmp * 0.05 * 2.5);
    }

    /**
     * Ring radius 1.55×scale and tube 0.16×scale (scale 120 gives 186 and 19.2), with tilt in
     * [0.21, 0.61). Every value is hashed from the instance centre, so the same instance always
     * gets the same ring.
     */
    private static TorusField deadStarRing(Instance inst) {
        double ringR = inst.scale() * 1.55;
        double tubeR = inst.scale() * 0.16;
        double hTilt = hash01(inst.x() * 7.31 + inst.z() * 3.17 + inst.y() * 5.91 + 101.0);
        double tilt = 0.21 + hTilt * 0.40;
        // Each component is in [-0.5, 0.5); dividing by their length gives the ring's normal
        // direction.
        double hx = hash01(inst.x() * 11.7 + inst.z() * 2.3 + inst.y() * 8.9 + 303.0) - 0.5;
        double hy = hash01(inst.x() * 5.1 + inst.z() * 13.7 + inst.y() * 4.3 + 707.0) - 0.5;
        double hz = hash01(inst.x() * 9.9 + inst.z() * 6.1 + inst.y() * 12.7 + 909.0) - 0.5;
        double al = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (al < 1.0e-6) hy = 1.0;
        double nx = hx / al, ny = hy / al, nz = hz / al;
        return new TorusField(inst.x(), inst.y(), inst.z(), ringR, tubeR, nx, ny, nz, tilt, 4.586725274241098);
    }

    private static double hash01(double x) {
        // Keeps the fractional part, so the result is in [0, 1) and depends only on x.
        double s = Math.sin(x) * 43758.5453123;
        return s - Math.floor(s);
    }

    /**
     * Mixes the centre and scale bits, puts the variant ordinal into the top byte and adds the
     * layout version, so the same web under another layout gets a separate node.
     */
    private static long webKey(Instance inst, int layoutVersion) {
        long h = Double.doubleToLongBits(inst.x() * 1.3 + inst.y() * 7.7 + inst.z() * 3.1 + inst.scale() * 5.9);
        h ^= ((long) inst.variant().ordinal()) << 56;
        h ^= layoutVersion * -7046029254386353131L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return h;
    }

    private static Variant variantOf(MegastructureLayout.Archetype archetype, long seed, int cellX, int cellZ) {
        // The extra XOR makes this Random stream independent of buildCell's, so choosing a variant
        // does not use up buildCell's draws.
        Random rng = new Random(seed ^ mix(cellX, cellZ) ^ 0x4a91c72e5d3bL);
        double roll = rng.nextDouble();
        if (archetype == MegastructureLayout.Archetype.WEB_REALM) {
            // WEB_REALM odds: 55% STARDUST_WEB, 20% WORLD_ROOTS, 15% LEVIATHAN_SPINE, 10%
            // NEURAL_REEF. ABYSS_FOREST: 60% WORLD_PILLARS, 25% WITHERED_FOREST, 15%
            // MECHANICAL_ARRAY.
            if (roll < 0.55) return Variant.STARDUST_WEB;
            if (roll < 0.75) return Variant.WORLD_ROOTS;
            if (roll < 0.90) return Variant.LEVIATHAN_SPINE;
            return Variant.NEURAL_REEF;
        }
        if (archetype == MegastructureLayout.Archetype.ABYSS_FOREST) {
            if (roll < 0.60) return Variant.WORLD_PILLARS;
            if (roll < 0.85) return Variant.WITHERED_FOREST;
            return Variant.MECHANICAL_ARRAY;
        }
        return Variant.DEFAULT;
    }

    // 约四分之一的格点把其中的 SHARD 拉长，拉伸系数只取决于所在格点
    private static double shardStretchOf(double x, double y, double z, double scale) {
        // The cell comes from the instance centre, so a constellation instance uses the cell it
        // lands in, not its origin's. A stretched cell gives a factor in [1.8, 3.0).
        int cellX = (int) Math.floor(x / 2048.0), cellZ = (int) Math.floor(z / 2048.0);
        if (hash01(cellX * 3.3 + cellZ * 5.7 + 11.3) < 0.25) {
            return 1.8 + hash01(cellX * 9.1 + cellZ * 4.7 + 37.9) * 1.2;
        }
        return 1.0;
    }

    /**
     * Lock-free. Two threads may both build, but putIfAbsent keeps the first list and the other
     * thread returns it, so callers share one list per key. Building is deterministic, so after a
     * clear the same content is rebuilt.
     */
    private static List<Instance> cellComposition(long seed, int layoutVersion, int cellX, int cellZ) {
        CompKey key = new CompKey(seed, layoutVersion, cellX, cellZ);
        List<Instance> cached = COMPOSITION_CACHE.get(key);
        if (cached != null) return cached;
        List<Instance> built = buildCell(seed, layoutVersion, cellX, cellZ);
        List<Instance> prev = COMPOSITION_CACHE.putIfAbsent(key, built);
        if (prev != null) return prev;
        // 上限驱逐：超出上限即整表清空
        if (COMPOSITION_CACHE.size() > COMPOSITION_CACHE_CAP) COMPOSITION_CACHE.clear();
        return built;
    }

    /**
     * Everything is drawn from one seeded Random in a fixed order. Adding, removing or reordering
     * any draw shifts every later instance in the cell, which is why layout changes are gated
     * behind legacy checks.
     */
    private static List<Instance> buildCell(long seed, int layoutVersion, int cellX, int cellZ) {
        boolean legacy = layoutVersion <= LEGACY_LAYOUT_VERSION;
        Random rng = new Random(seed ^ mix(cellX, cellZ));
        List<Instance> list = new ArrayList<>();
        double cellWorldX = cellX * (double) CELL, cellWorldZ = cellZ * (double) CELL;
        MegastructureLayout.Archetype archetype = MegastructureLayout.archetypeOf(seed, cellX, cellZ);
        MegastructureLayout.CellProfile prof = MegastructureLayout.profileOf(archetype, layoutVersion);
        Variant cellVariant = variantOf(archetype, seed, cellX, cellZ);
        // WITHERED_FOREST cells get 3 to 6 spire clusters with centres in the middle 76% of the
        // cell on each axis.
        int clusterCount = cellVariant == Variant.WITHERED_FOREST ? 3 + rng.nextInt(4) : 0;
        double[] clusterX = new double[clusterCount], clusterZ = new double[clusterCount];
        for (int c = 0; c < clusterCount; c++) {
            clusterX[c] = cellWorldX + (0.12 + rng.nextDouble() * 0.76) * CELL;
            clusterZ[c] = cellWorldZ + (0.12 + rng.nextDouble() * 0.76) * CELL;
        }
        int count = prof.minCount() + rng.nextInt(prof.maxCount() - prof.minCount() + 1);
        // WORLD_PILLARS count: 60–110 legacy, 22–40 latest. MECHANICAL_ARRAY: 45–80 legacy, 18–32
        // latest.
        if (cellVariant == Variant.WORLD_PILLARS) count = legacy ? 60 + rng.nextInt(51) : 22 + rng.nextInt(19);
        if (cellVariant == Variant.MECHANICAL_ARRAY) count = legacy ? 45 + rng.nextInt(36) : 18 + rng.nextInt(15);
        // 新 layout：CONTINENT 格点（及 30% 的 VOID 格点）在格心附近放一座浮岛，最多尝试 8 次
        if (!legacy && (archetype == MegastructureLayout.Archetype.CONTINENT
                || (archetype == MegastructureLayout.Archetype.VOID && rng.nextDouble() < 0.3))) {
            // CONTINENT islands have scale 340–480 and VOID islands 320–460, at y 80–380 and
            // within 0.16×2048 ≈ 328 blocks of the cell centre.
            double scale = archetype == MegastructureLayout.Archetype.CONTINENT
                    ? 340 + rng.nextDouble() * 140 : 320 + rng.nextDouble() * 140;
            double y = 80 + rng.nextDouble() * 300;
            int radius = radiusOf(Type.SHEET, scale, layoutVersion);
            for (int attempt = 0; attempt < 8; attempt++) {
                double ang = rng.nextDouble() * Math.PI * 2.0;
                double dist = rng.nextDouble() * CELL * 0.16;
                double x = cellWorldX + CELL / 2.0 + Math.cos(ang) * dist;
                double z = cellWorldZ + CELL / 2.0 + Math.sin(ang) * dist;
                if (hitsSafeVolume(x, y, z, radius, Type.SHEET)) continue;
                double[] axis = randomAxis(rng);
                double rot = rng.nextDouble() * Math.PI;
                Role role = roleOf(Type.SHEET, scale);
                list.add(new Instance(Type.SHEET, Variant.DEFAULT, x, y, z, scale,
                        axis[0], axis[1], axis[2], rot, 2.5, radius, gradientOf(Type.SHEET, 2.5),
                        role, groupIdOf(x, y, z), proxyKindOf(Type.SHEET, scale), importanceOf(role, scale)));
                break;
            }
        }
        // Hashed rather than drawn, so about 30% of cells lose their STONE instances without
        // shifting the Random stream.
        boolean clean = hash01(cellX * 7.1 + cellZ * 3.7 + 0.517) < 0.30;
        for (int i = 0; i < count; i++) {
            double roll = rng.nextDouble() * 100.0;
            MegastructureLayout.TypeSpec spec = null;
            for (MegastructureLayout.TypeSpec s : prof.specs()) {
                // roll lies in [0, 100), and the first spec whose cumulative weight exceeds it is
                // chosen. If the weights stop short of 100, the last spec is used.
                if (roll < s.cumWeight()) {
                    spec = s;
                    break;
                }
            }
            if (spec == null) spec = prof.specs()[prof.specs().length - 1];
            Type type = spec.type();
            double scale = spec.scaleMin() + rng.nextDouble() * (spec.scaleMax() - spec.scaleMin());
            // SPIRE 尺度分三档：少量大型、多数中型、其余小型
            if (type == Type.SPIRE) {
                double tier = rng.nextDouble();
                // The scale drawn above is still consumed and then replaced: 12% of spires get
                // 32–55, 56% get 14–30 and the rest 5–14.
                scale = tier < 0.12 ? 32.0 + rng.nextDouble() * 23.0
                        : (tier < 0.68 ? 14.0 + rng.nextDouble() * 16.0 : 5.0 + rng.nextDouble() * 9.0);
            }
            double y = spec.yMin() + rng.nextDouble() * (spec.yMax() - spec.yMin());
            int radius = radiusOf(type, scale, layoutVersion);
            // The skip comes after roll, scale and y are drawn, so the stream moves the same way
            // whether or not the STONE is kept.
            if (type == Type.STONE && clean) continue;
            // 确定性取位，与已放实例过近时最多换位 10 次；仍重叠或侵入安全区则放弃
            double x, z;
            if (type == Type.SHEET) {
                double ang = rng.nextDouble() * Math.PI * 2.0;
                double dist = rng.nextDouble() * CELL * 0.20;
                x = cellWorldX + CELL / 2.0 + Math.cos(ang) * dist;
                z = cellWorldZ + CELL / 2.0 + Math.sin(ang) * dist;
            } else if (type == Type.SPIRE && clusterCount > 0) {
                int cluster = rng.nextInt(clusterCount);
                double angle = rng.nextDouble() * Math.PI * 2.0;
                // The square root spreads points evenly over the disc area instead of crowding
                // them at the cluster centre. Disc radii run from 90 to 260.
                double distance = Math.sqrt(rng.nextDouble()) * (90 + rng.nextDouble() * 170);
                x = clusterX[cluster] + Math.cos(angle) * distance;
                z = clusterZ[cluster] + Math.sin(angle) * distance;
            } else {
                x = cellWorldX + rng.nextDouble() * CELL;
                z = cellWorldZ + rng.nextDouble() * CELL;
            }
            // Up to 10 redraws, each made only while the current spot overlaps an instance already
            // placed; each redraw uses the same rule as the first placement.
            for (int attempt = 0; attempt < 10 && overlapsExisting(list, x, z, radius); attempt++) {
                if (type == Type.SHEET) {
                    double ang = rng.nextDouble() * Math.PI * 2.0;
                    double dist = rng.nextDouble() * CELL * 0.20;
                    x = cellWorldX + CELL / 2.0 + Math.cos(ang) * dist;
                    z = cellWorldZ + CELL / 2.0 + Math.sin(ang) * dist;
                } else if (type == Type.SPIRE && clusterCount > 0) {
                    int cluster = rng.nextInt(clusterCount);
                    double a = rng.nextDouble() * Math.PI * 2.0;
                    double d = Math.sqrt(rng.nextDouble()) * (90 + rng.nextDouble() * 170);
                    x = clusterX[cluster] + Math.cos(a) * d;
                    z = clusterZ[cluster] + Math.sin(a) * d;
                } else {
                    x = cellWorldX + rng.nextDouble() * CELL;
                    z = cellWorldZ + rng.nextDouble() * CELL;
                }
            }
            // A candidate that still fails is dropped rather than retried, so a cell can end up
            // with fewer instances than count.
            if (overlapsExisting(list, x, z, radius) || hitsSafeVolume(x, y, z, radius, type)) continue;
            double warpAmp = type == Type.STONE ? 0.5 : 2.5;
            double[] axis = randomAxis(rng);
            double ang = rng.nextDouble() * Math.PI;
            Variant variant = (type == Type.WEB || type == Type.SPIRE) ? cellVariant : Variant.DEFAULT;
            list.add(new Instance(type, variant, x, y, z, scale,
                    axis[0], axis[1], axis[2], ang, warpAmp, radius, gradientOf(type, warpAmp),
                    roleOf(type, scale), groupIdOf(x, y, z), proxyKindOf(type, scale),
                    importanceOf(roleOf(type, scale), scale)));
        }
        // Runs after all main placements and continues the same Random stream.
        addAttachedFragments(rng, list, layoutVersion);
        return list;
    }

    /**
     * Parents are the first 8 (legacy) or 4 (latest) instances in list order that are not STONE,
     * WEB or DETAIL. Each gets 1–3 or 1–2 small STONE fragments of scale 2–11.
     */
    private static void addAttachedFragments(Random rng, List<Instance> list, int layoutVersion) {
        boolean legacy = layoutVersion <= LEGACY_LAYOUT_VERSION;
        List<Instance> parents = list.stream()
                .filter(inst -> inst.type() != Type.STONE && inst.type() != Type.WEB && inst.role() != Role.DETAIL)
                .limit(legacy ? 8 : 4).toList();
        for (Instance parent : parents) {
            int fragments = 1 + rng.nextInt(legacy ? 3 : 2);
            for (int i = 0; i < fragments; i++) {
                double scale = 2.0 + rng.nextDouble() * 9.0;
                double angle = rng.nextDouble() * Math.PI * 2.0;
                // Fragments sit 0.80–1.55 parent scales plus 12 blocks out. The -0.62 offset makes
                // the vertical spread of -0.558 to +0.342 scales lean downward.
                double distance = parent.scale() * (0.80 + rng.nextDouble() * 0.75) + 12.0;
                double x = parent.x() + Math.cos(angle) * distance;
                double z = parent.z() + Math.sin(angle) * distance;
                double y = parent.y() + (rng.nextDouble() - 0.62) * parent.scale() * 0.90;
                int radius = radiusOf(Type.STONE, scale, layoutVersion);
                // Fragments skip the overlap test and only avoid the safe volume.
                if (hitsSafeVolume(x, y, z, radius, Type.STONE)) continue;
                double[] axis = randomAxis(rng);
                // 碎块沿用母体的 groupId，与母体同组
                list.add(new Instance(Type.STONE, Variant.DEFAULT, x, y, z, scale,
                        axis[0], axis[1], axis[2], rng.nextDouble() * Math.PI, 0.5,
                        radius, gradientOf(Type.STONE, 0.5), Role.DETAIL,
                        parent.groupId(), ProxyKind.OCTAHEDRON, importanceOf(Role.DETAIL, scale)));
            }
        }
    }

    /**
     * Horizontal test only, with a 15% margin: radii 100 and 200 need centres at least 345 blocks
     * apart.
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
     * Same lock-free, first-wins caching as cellComposition, with its own table and the same cap.
     */
    private static List<Instance> constellationComposition(long seed, int layoutVersion, int gx, int gz) {
        CompKey key = new CompKey(seed, layoutVersion, gx, gz);
        List<Instance> cached = CONSTELLATION_CACHE.get(key);
        if (cached != null) return cached;
        List<Instance> built = buildConstellation(seed, layoutVersion, gx, gz);
        List<Instance> prev = CONSTELLATION_CACHE.putIfAbsent(key, built);
        if (prev != null) return prev;
        if (CONSTELLATION_CACHE.size() > COMPOSITION_CACHE_CAP) CONSTELLATION_CACHE.clear();
        return built;
    }

    /** 格点原点周围的星座：主方向上的锚点、若干副方向实例，以及一个远景锚点。 */
    private static List<Instance> buildConstellation(long seed, int layoutVersion, int gx, int gz) {
        boolean legacy = layoutVersion <= LEGACY_LAYOUT_VERSION;
        Random rng = new Random(seed ^ mix(gx, gz) ^ 0x9e3779b97f4a7c15L);
        List<Instance> list = new ArrayList<>();
        double px = gx * (double) CELL, pz = gz * (double) CELL;
        double mainAngle = rng.nextDouble() * Math.PI * 2.0;
        // Main anchors: 2–3 legacy or 1–2 latest, within ±0.25 rad of mainAngle, 350–520 blocks
        // out, at -8° to +12°.
        int mainCount = (legacy ? 2 : 1) + rng.nextInt(2);
        for (int i = 0; i < mainCount; i++) {
            double ang = mainAngle + (rng.nextDouble() - 0.5) * 0.50;
            double dist = 350 + rng.nextDouble() * 170;
            double y = 65.62 + dist * Math.tan(toRad(-8 + rng.nextDouble() * 20));
            double scale = legacy ? 100 + rng.nextDouble() * 80 : 90 + rng.nextDouble() * 75;
            Instance inst = makeInstance(rng, px + Math.cos(ang) * dist, pz + Math.sin(ang) * dist,
                    y, scale, Type.SHARD, Role.ANCHOR, layoutVersion);
            if (inst != null) list.add(inst);
        }
        List<Double> highAngles = new ArrayList<>();
        int subDirs = legacy ? 2 + rng.nextInt(3) : 1 + rng.nextInt(2);
        for (int i = 0; i < subDirs; i++) {
            double ang = rng.nextDouble() * Math.PI * 2.0;
            // A sub-direction within 0.6 rad of the main direction is pushed 1.2 rad away, once,
            // so supports do not stack behind the anchors.
            if (Math.abs(angleDelta(ang, mainAngle)) < 0.60) ang += 1.20;
            int subCount = legacy ? 1 + rng.nextInt(2) : 1;
            for (int j = 0; j < subCount; j++) {
                double a2 = ang + (rng.nextDouble() - 0.5) * 0.40;
                double dist = 400 + rng.nextDouble() * 220;
                boolean high = rng.nextDouble() < 0.25;
                double elev = high ? toRad(18 + rng.nextDouble() * 17) : toRad(-8 + rng.nextDouble() * 20);
                if (high) highAngles.add(a2);
                double y = 65.62 + dist * Math.tan(elev);
                // Supports are 70% SHARD and 30% CORE. A quarter of them are raised to 18°–35° and
                // remembered so the vista anchor can avoid them.
                Type t = rng.nextDouble() < 0.7 ? Type.SHARD : Type.CORE;
                double scale = legacy ? 30 + rng.nextDouble() * 50 : 30 + rng.nextDouble() * 45;
                Instance inst = makeInstance(rng, px + Math.cos(a2) * dist, pz + Math.sin(a2) * dist,
                        y, scale, t, Role.SUPPORT, layoutVersion);
                if (inst != null) list.add(inst);
            }
        }
        double vAng = rng.nextDouble() * Math.PI * 2.0;
        for (double ha : highAngles) {
            // The vista direction shifts once by 0.8 rad away from the first raised support it is
            // close to, without checking the others again.
            if (Math.abs(angleDelta(vAng, ha)) < 0.60) {
                vAng += 0.80;
                break;
            }
        }
        double vDist = 320 + rng.nextDouble() * 280;
        boolean high = rng.nextDouble() < 0.6;
        double vElev = high ? toRad(18 + rng.nextDouble() * 17) : toRad(-15 - rng.nextDouble() * 25);
        // Low vistas aim 15°–40° below eye level. The floor of -40 keeps them from going deep: 500
        // blocks at -40° would otherwise give about -354.
        double vy = Math.max(65.62 + vDist * Math.tan(vElev), -40);
        Instance vInst = makeInstance(rng, px + Math.cos(vAng) * vDist, pz + Math.sin(vAng) * vDist,
                vy, 70 + rng.nextDouble() * 90, high ? Type.CORE : Type.SHARD, Role.ANCHOR, layoutVersion);
        if (vInst != null) list.add(vInst);
        return list;
    }

    /**
     * Returns null when the safe volume is hit. The axis and angle draws happen only after that
     * check, so a rejection shifts every later draw in the stream.
     */
    private static Instance makeInstance(Random rng, double x, double z, double y, double scale,
                                         Type type, Role role, int layoutVersion) {
        int radius = radiusOf(type, scale, layoutVersion);
        if (hitsSafeVolume(x, y, z, radius, type)) return null;
        double warpAmp = type == Type.STONE ? 0.5 : 2.5;
        double[] axis = randomAxis(rng);
        double ang = rng.nextDouble() * Math.PI;
        return new Instance(type, Variant.DEFAULT, x, y, z, scale,
                axis[0], axis[1], axis[2], ang, warpAmp, radius, gradientOf(type, warpAmp),
                role, groupIdOf(x, y, z), proxyKindOf(type, scale), importanceOf(role, scale));
    }

    /**
     * SHEET maps to FRACTURED_CONTINENT, CORE of scale 120 or more to DEAD_STAR_RING (matching the
     * ring added in prepare), and everything else to OCTAHEDRON.
     */
    private static ProxyKind proxyKindOf(Type type, double scale) {
        if (type == Type.SHEET) return ProxyKind.FRACTURED_CONTINENT;
        return type == Type.CORE && scale >= 120.0 ? ProxyKind.DEAD_STAR_RING : ProxyKind.OCTAHEDRON;
    }

    /**
     * CORE is always ANCHOR, while SHARD and SPIRE become ANCHOR only at scale 90 or more.
     * makeInstance ignores this method and takes its role from the caller.
     */
    private static Role roleOf(Type type, double scale) {
        if (type == Type.SHEET) return Role.ANCHOR;
        if (type == Type.STONE || type == Type.WEB) return Role.DETAIL;
        return type == Type.CORE || scale >= 90.0 ? Role.ANCHOR : Role.SUPPORT;
    }

    /**
     * Role weight times scale: an ANCHOR of scale 100 scores 300 and a DETAIL of scale 10 scores
     * 3.
     */
    private static double importanceOf(Role role, double scale) {
        double w = switch (role) {
            case ANCHOR -> 3.0;
            case SUPPORT -> 1.0;
            case DETAIL -> 0.3;
        };
        return w * scale;
    }

    /**
     * Hashed from the centre, so distinct centres almost always differ; fragments copy their
     * parent's id instead of calling this.
     */
    private static long groupIdOf(double x, double y, double z) {
        long h = Double.doubleToLongBits(x * 1.3 + y * 7.7 + z * 3.1);
        return h * -7046029254386353131L;
    }

    private static double toRad(double deg) {
        return deg * Math.PI / 180.0;
    }

    private static double angleDelta(double a, double b) {
        // Java's % keeps the dividend's sign, so d starts in (-2π, 2π) and is folded into [-π, π].
        // Example: a = 0.1, b = 6.2 gives -6.1 + 2π ≈ 0.183.
        double d = (a - b) % (2.0 * Math.PI);
        if (d > Math.PI) d -= 2.0 * Math.PI;
        if (d < -Math.PI) d += 2.0 * Math.PI;
        return d;
    }

    /** 对 (bx, bz) 周围 range 内的每个格点原点调用 consumer（传世界坐标）。 */
    private static void forEachPlotCellNear(int bx, int bz, int range, BiConsumer<Integer, Integer> consumer) {
        // Visits the origins of every cell whose index lies in the floorDiv range of the square,
        // which covers every origin within range on both axes and sometimes a few farther ones.
        // Example: bx = 100, range 1008 gives x origins -2048 and 0.
        int minGX = Math.floorDiv(bx - range, CELL);
        int maxGX = Math.floorDiv(bx + range, CELL);
        int minGZ = Math.floorDiv(bz - range, CELL);
        int maxGZ = Math.floorDiv(bz + range, CELL);
        for (int gx = minGX; gx <= maxGX; gx++) {
            for (int gz = minGZ; gz <= maxGZ; gz++) {
                consumer.accept(gx * CELL, gz * CELL);
            }
        }
    }

    /** 到附近最近格点原点的水平距离。 */
    private static double nearestPlotDist(double bx, double bz) {
        double[] best2 = {Double.MAX_VALUE};
        // The origin of the cell containing the point is always visited, so the minimum found is
        // finite.
        forEachPlotCellNear((int) bx, (int) bz, 1008, (px, pz) -> {
            double dx = bx - px, dz = bz - pz;
            double d2 = dx * dx + dz * dz;
            if (d2 < best2[0]) best2[0] = d2;
        });
        return Math.sqrt(best2[0]);
    }

    /**
     * 实例是否侵入格点原点的安全区：水平距离减半径不超过 {@link #SAFE_RADIUS}，且竖直范围
     * 与 [{@link #SAFE_MIN_Y}, {@link #SAFE_MAX_Y}] 相交（SPIRE 不看竖直范围，WEB 从不算侵入）。
     */
    private static boolean hitsSafeVolume(double x, double y, double z, int radius, Type type) {
        // Example: a SHARD of radius 297 whose nearest origin is 500 blocks away gives 203 <= 300.
        // At y = 400 its span 103..697 meets [32, 160], so it is rejected.
        if (type == Type.WEB) return false;
        double d = nearestPlotDist(x, z);
        double lowY = y - radius, highY = y + radius;
        return ((type == Type.SPIRE) || (highY >= SAFE_MIN_Y && lowY <= SAFE_MAX_Y))
                && d - radius <= SAFE_RADIUS;
    }

    private static long mix(long a, long b) {
        // Folds both cell indices into one value that callers XOR into the seed. Each caller adds
        // its own constant to keep streams apart.
        return a * -7046029254386353131L ^ b * -4658895280553007687L;
    }

    private static double[] randomAxis(Random rng) {
        // All three draws happen even when the fallback is used, so the stream always advances by
        // exactly three.
        double x = rng.nextDouble() * 2.0 - 1.0, y = rng.nextDouble() * 2.0 - 1.0, z = rng.nextDouble() * 2.0 - 1.0;
        double len = Math.sqrt(x * x + y * y + z * z);
        // A point at the cube's centre has no direction, so +Y is used instead.
        if (len < 1.0e-6) return new double[]{0.0, 1.0, 0.0};
        return new double[]{x / len, y / len, z / len};
    }

    private static ImprovedNoise noise(long worldSeed) {
        // Built once per seed from RandomSource.m_216335_ and reused, so every sample for a seed
        // sees the same noise.
        return NOISE_CACHE.computeIfAbsent(worldSeed, seed -> new ImprovedNoise(RandomSource.m_216335_(seed)));
    }
}

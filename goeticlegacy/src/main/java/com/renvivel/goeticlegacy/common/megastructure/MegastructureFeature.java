/*
 * Turns the megastructure density field of the personal-court dimension into blocks, one chunk at
 * a time. placeInto checks the dimension and builds the field for the chunk. For each of the 256
 * columns it asks the field which y spans are worth scanning, then gives every voxel with density
 * in (0, 12] a material based on its density and its six neighbours. Surface blocks may get a
 * flower, and anomaly pods are written last, so they overwrite terrain. DensitySamples caches
 * field samples so that neighbour checks reuse values. Two static flags make the diagnostic log
 * lines fire once per process.
 */
package com.renvivel.goeticlegacy.common.megastructure;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在个人场维度中按解析式 {@link MegastructureField} 的密度场逐区块落块，
 * 并放置异常容器（{@link AnomalyPodLayout.Pod}）与表面上的花。
 */
public class MegastructureFeature extends Feature<NoneFeatureConfiguration> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MegastructureFeature.class);

    /** 实心体素的默认材料。 */
    private static final BlockState ROCK = Blocks.f_152550_.m_49966_();
    /** 密度高于 8 且不与空处相邻的内部体素材料。 */
    private static final BlockState GLOW = Blocks.f_152490_.m_49966_();
    /** 异常容器的外壳材料。 */
    private static final BlockState POD_SHELL = Blocks.f_152497_.m_49966_();
    /**
     * Shared by every logFirst call, so only the first message of any kind is logged, not the
     * first of each kind.
     */
    private static boolean loggedFirst = false;       // 关键路径首次命中只打印一次
    private static boolean loggedOnce = false;        // 首次非空场落块只打印一次

    public MegastructureFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        if (level instanceof WorldGenRegion region) {
            logFirst("place 首次被调用（维度=" + region.m_6018_().m_46472_().m_135782_() + "）");
            return placeInto(region, context.m_159777_().m_123341_() >> 4, context.m_159777_().m_123343_() >> 4);
        }
        logFirst("place 被调用但 level 非 WorldGenRegion（类型=" + level.getClass().getName() + "）");
        return false;
    }

    /**
     * 按区块扫描密度场并落块，供 {@code place} 与 {@code PersonalCourtGenerator} 共用。
     * 非个人场维度或场为空时返回 false。
     */
    public static boolean placeInto(WorldGenRegion region, int chunkX, int chunkZ) {
        // This repeats the generator's dimension check, so the feature path also does nothing
        // outside the personal court.
        if (!region.m_6018_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            logFirst("placeInto 跳过非个人维度：" + region.m_6018_().m_46472_().m_135782_());
            return false;
        }
        logFirst("placeInto 首次在 personal_court 被调用 @ chunk (" + chunkX + ", " + chunkZ + ")");
        // The field is built from the level seed and the chunk position, so the same seed and
        // chunk give the same field.
        MegastructureField field = MegastructureField.forChunk(region.m_7328_(), chunkX, chunkZ);
        if (field.isEmpty()) {
            logFirst("场为空（chunk 无实例）");
            return false;
        }
        int minY = region.m_141937_();
        // maxY is inclusive, so the topmost usable block is one below the reported height limit.
        int maxY = region.m_151558_() - 1;
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        // The cache box covers the chunk plus a one-block border, so the neighbour lookups of edge
        // voxels stay inside it.
        DensitySamples samples = new DensitySamples(field, baseX, baseZ, minY, maxY);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // A reusable two-slot output that columnYRange fills with the low and high y when it
        // returns true.
        int[] yRange = new int[2];

        logOnce(chunkX, chunkZ, field);
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int bx = baseX + dx;
                int bz = baseZ + dz;
                if (field.columnYRange(bx, bz, minY, maxY, yRange)) {
                    placeColumn(region, samples, cursor, bx, bz, yRange[0], yRange[1]);
                }
            }
        }
        // Pods come after all terrain, so their shell, core and air blocks replace whatever the
        // columns wrote.
        placeAnomalyPods(region, field, cursor, baseX, baseZ, minY, maxY);
        return true;
    }

    /**
     * 区块及其外一圈的密度采样缓存：按 {@code floorMod(x, 3)} 分三个 x 平面轮换，
     * 每个 (z, y) 用位图记录是否已缓存。仅当场中存在星尘网/神经礁之外的实例时启用。
     */
    private static final class DensitySamples {
        private final MegastructureField field;
        private final int minX;
        private final int minZ;
        private final int minY;
        private final int height;
        private final boolean enabled;
        private final int[] planeX;
        private final double[][][] values;
        private final long[][][] valid;

        /**
         * The box spans x and z from base-1 to base+16 (18 values) and y from minY-1 to maxY+1.
         * For minY -64 and maxY 319, height is 385, and each bitmap row needs (385+63)>>>6 = 7
         * longs.
         */
        private DensitySamples(MegastructureField field, int baseX, int baseZ, int minY, int maxY) {
            this.field = field;
            this.minX = baseX - 1;
            this.minZ = baseZ - 1;
            this.minY = minY - 1;
            this.height = maxY - minY + 3;
            boolean reuse = false;
            // Caching is on as soon as one instance is not a WEB of the stardust-web or
            // neural-reef variant. If every instance is such a web, each call goes straight to
            // field.sample.
            for (MegastructureField.Instance instance : field.instances()) {
                if (instance.type() != MegastructureField.Type.WEB || (instance.variant() != MegastructureField.Variant.STARDUST_WEB
                        && instance.variant() != MegastructureField.Variant.NEURAL_REEF)) {
                    reuse = true;
                    break;
                }
            }
            this.enabled = reuse;
            // MIN_VALUE marks a plane that holds no x yet, since every cached x is at least minX.
            this.planeX = enabled ? new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE} : null;
            // Indexed [plane][z offset][y offset]; rows stay null until the first value is stored
            // in them.
            this.values = enabled ? new double[3][18][] : null;
            this.valid = enabled ? new long[3][18][] : null;
        }

        /** 采样并缓存所有结果。 */
        private double sample(int x, int y, int z) {
            return sample(x, y, z, true);
        }

        /** 采样，但只缓存落在 (8, 12] 内的结果。 */
        private double fineSample(int x, int y, int z) {
            return sample(x, y, z, false);
        }

        private double sample(int x, int y, int z, boolean retainAll) {
            if (!enabled) {
                return field.sample(x, y, z);
            }
            int iz = z - minZ;
            int iy = y - minY;
            // Coordinates outside the 18 x height x 18 box skip the cache and are sampled
            // directly.
            if (x < minX || x > minX + 17 || iz < 0 || iz >= 18 || iy < 0 || iy >= height) {
                return field.sample(x, y, z);
            }
            // Consecutive x values fall into different slots (x = -1, 0, 1 give planes 2, 0, 1),
            // so x-1, x and x+1 can be cached at the same time.
            int plane = Math.floorMod(x, 3);
            // The y offset is split into a word and a bit: iy = 70 gives word 1, bit 6.
            long bit = 1L << (iy & 63);
            int word = iy >>> 6;
            // A miss happens when the plane holds another x, when the row is unallocated, or when
            // the bit is clear.
            if (planeX[plane] != x || valid[plane][iz] == null || (valid[plane][iz][word] & bit) == 0L) {
                double value = field.sample(x, y, z);
                // In fine mode, values outside (8, 12] are returned without being stored and
                // without moving the plane to this x, so a later request samples them again.
                if (!retainAll && (value <= 8.0 || value > 12.0)) {
                    return value;
                }
                // Moving a plane to a new x only clears its valid bits. The value arrays are kept
                // and overwritten on later stores.
                if (planeX[plane] != x) {
                    for (long[] bits : valid[plane]) {
                        if (bits != null) {
                            Arrays.fill(bits, 0L);
                        }
                    }
                    planeX[plane] = x;
                }
                if (values[plane][iz] == null) {
                    values[plane][iz] = new double[height];
                    valid[plane][iz] = new long[(height + 63) >>> 6];
                }
                long[] bits = valid[plane][iz];
                values[plane][iz][iy] = value;
                bits[word] |= bit;
            }
            return values[plane][iz][iy];
        }
    }

    /**
     * Synchronized so that concurrent callers agree on one flag, and the message is logged once.
     */
    private static synchronized void logFirst(String msg) {
        if (loggedFirst) return;
        loggedFirst = true;
        LOGGER.info("[Megastructure] {}", msg);
    }

    /** 首次成功扫到非空场的块：记录区块坐标与实例数。 */
    private static synchronized void logOnce(int chunkX, int chunkZ, MegastructureField field) {
        if (loggedOnce) return;
        loggedOnce = true;
        LOGGER.info("[Megastructure] 首个非空场已落块 @ chunk ({}, {})，实例数 {}",
                chunkX, chunkZ, field.instanceCount());
    }

    /** 落一列：由场给出该列需细扫的 y 区间，逐段细扫落块。 */
    private static void placeColumn(WorldGenRegion region, DensitySamples field, BlockPos.MutableBlockPos cursor,
                                    int bx, int bz, int minY, int maxY) {
        // The field calls back once for each (lo, hi) sub-range of the column that needs a
        // voxel-by-voxel pass.
        field.field.scanColumnRanges(bx, bz, minY, maxY, (lo, hi) -> placeFineRange(region, field, cursor, bx, bz, lo, hi));
    }

    private static void placeFineRange(WorldGenRegion region, DensitySamples field, BlockPos.MutableBlockPos cursor,
                                       int bx, int bz, int lo, int hi) {
        // Going top-down means the block above a surface voxel in this range has already been
        // written when placeFlower checks it for air.
        for (int yy = hi; yy >= lo; yy--) {
            double density = field.fineSample(bx, yy, bz);
            // Void voxels (density 0 or below) and voxels denser than 12 are left as they are.
            if (density <= 0.0 || density > 12.0) continue;
            BlockState state = materialAt(field, bx, yy, bz, density);
            region.m_7731_(cursor.m_122178_(bx, yy, bz), state, 2);
            // Only a voxel that received the surface block tries to grow a flower one block above
            // it.
            if (state.m_60713_(Blocks.f_152544_)) {
                placeFlower(region, bx, yy + 1, bz);
            }
        }
    }

    /**
     * 材料：低密度的探索表面用表面方块；密度高于 8 且不与空处相邻用 {@link #GLOW}；
     * 其余用 {@link #ROCK}。
     */
    private static BlockState materialAt(DensitySamples field, int x, int y, int z, double density) {
        // The cheap density test comes first, so isExplorationSurface runs only for voxels at or
        // below 1.75.
        if (density <= 1.75 && field.field.isExplorationSurface(x, y, z, density)) {
            return Blocks.f_152544_.m_49966_();
        }
        // At density 10 with all six neighbours above 0, the voxel gets GLOW. At density 10 with
        // one neighbour at or below 0, it gets ROCK, and so does any voxel at density 8 or below.
        boolean glowInterior = !(density <= 8.0) && !touchesVoid(field, x, y, z);
        return glowInterior ? GLOW : ROCK;
    }

    /** 六个相邻体素中任一密度不大于 0 时为 true。 */
    private static boolean touchesVoid(DensitySamples field, int x, int y, int z) {
        // This uses the retain-all sample, so these neighbour values stay cached for the voxels
        // scanned next.
        return field.sample(x + 1, y, z) <= 0.0 || field.sample(x - 1, y, z) <= 0.0
                || field.sample(x, y + 1, z) <= 0.0 || field.sample(x, y - 1, z) <= 0.0
                || field.sample(x, y, z + 1) <= 0.0 || field.sample(x, y, z - 1) <= 0.0;
    }

    /**
     * Each pod's bounding box is clipped to this chunk and the world height, so a pod that crosses
     * chunks is drawn piece by piece. For example, a pod at x = 20.3 with radius 4 in the chunk at
     * base 16 covers x 16 to 25.
     */
    private static void placeAnomalyPods(WorldGenRegion region, MegastructureField field,
                                         BlockPos.MutableBlockPos cursor, int baseX, int baseZ, int minY, int maxY) {
        int chunkMaxX = baseX + 15;
        int chunkMaxZ = baseZ + 15;
        for (AnomalyPodLayout.Pod pod : field.anomalyPods()) {
            int minX = Math.max(baseX, (int) Math.floor(pod.x() - pod.radius()));
            int maxX = Math.min(chunkMaxX, (int) Math.ceil(pod.x() + pod.radius()));
            int minZ = Math.max(baseZ, (int) Math.floor(pod.z() - pod.radius()));
            int maxZ = Math.min(chunkMaxZ, (int) Math.ceil(pod.z() + pod.radius()));
            int podMinY = Math.max(minY, (int) Math.floor(pod.y() - pod.radius()));
            int podMaxY = Math.min(maxY, (int) Math.ceil(pod.y() + pod.radius()));
            if (minX > maxX || minZ > maxZ || podMinY > podMaxY) continue;
            BlockState core = pod.kind() == AnomalyPodLayout.Kind.MIRROR
                    ? ModBlocks.MIRROR_ANOMALY.get().m_49966_()
                    : ModBlocks.NEBULA_ANOMALY.get().m_49966_();
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int y = podMinY; y <= podMaxY; y++) {
                        // The pod field is evaluated at block centres; values at or below 0 lie
                        // outside the pod.
                        double g = pod.field(x + 0.5, y + 0.5, z + 0.5);
                        if (g <= 0.0) continue;
                        BlockState state;
                        // Bands: (0, 2] gives shell, (2, 4.5] gives core, and anything higher
                        // gives core only where pod.feature holds, otherwise explicit air that
                        // clears terrain inside the pod.
                        if (g <= 2.0) {
                            state = POD_SHELL;
                        } else if (g <= 4.5 || pod.feature(x + 0.5, y + 0.5, z + 0.5)) {
                            state = core;
                        } else {
                            state = Blocks.f_50016_.m_49966_();
                        }
                        region.m_7731_(cursor.m_122178_(x, y, z), state, 2);
                    }
                }
            }
        }
    }

    /** 按位置哈希约 1/23 的概率在两格空处放一株双高花。 */
    private static void placeFlower(WorldGenRegion region, int x, int y, int z) {
        // The block position and the level seed are hashed, and the high bits are folded down.
        // floorMod by 23 equal to 0 gives about a 1-in-23 chance.
        long h = x * -7046029254386353131L ^ y * 7146057691288625177L ^ z * -4417276706812531889L ^ region.m_7328_();
        h ^= h >>> 33;
        if (Math.floorMod(h, 23L) != 0L) return;
        BlockPos pos = new BlockPos(x, y, z);
        // Both the target block and the one above must be air, because a double plant takes two
        // blocks.
        if (!region.m_8055_(pos).m_60795_() || !region.m_8055_(pos.m_7494_()).m_60795_()) return;
        // Bits above the eighth pick one of four double plants, independent of the 1-in-23 test.
        DoublePlantBlock flower = switch ((int) Math.floorMod(h >>> 8, 4L)) {
            case 0 -> (DoublePlantBlock) Blocks.f_50356_;
            case 1 -> (DoublePlantBlock) Blocks.f_50358_;
            case 2 -> (DoublePlantBlock) Blocks.f_50357_;
            default -> (DoublePlantBlock) Blocks.f_50355_;
        };
        // The static helper writes both halves of the plant at pos.
        DoublePlantBlock.m_153173_(region, flower.m_49966_(), pos, 2);
    }
}

package com.renvivel.goeticlegacy.common.megastructure;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.registries.ModBlocks;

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
 * Writes the {@link MegastructureField} of a chunk into a world-gen region.
 *
 * <p>
 * The writing loop lives in the static {@link #placeInto(WorldGenRegion, int, int)} so it can be
 * invoked from {@link PersonalCourtGenerator#m_213609_} at chunk-gen time; the Feature's
 * {@link #m_142674_} delegates to it when handed a {@link WorldGenRegion}.
 *
 * <p>
 * Output: a rock shell with glowing interior mass, surface blocks with occasional 2-tall flowers
 * on thin parts of the band, and anomaly pods carved into the host structures.
 */
public class MegastructureFeature extends Feature<NoneFeatureConfiguration> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MegastructureFeature.class);
    private static final BlockState ROCK = Blocks.f_152550_.m_49966_();
    private static final BlockState GLOW = Blocks.f_152490_.m_49966_();
    // Upper edge of the solid band in field units.
    private static final double SURFACE_LEVEL = 12.0;
    /**
     * One-shot log guards shared by all generation threads; the synchronized log methods read and
     * set them.
     */
    private static boolean loggedFirst = false;
    private static boolean loggedOnce = false;

    public MegastructureFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        if (level instanceof WorldGenRegion region) {
            logFirst("place 首次被调用（维度=" + region.m_6018_().m_46472_().m_135782_() + "）");
            // Block coordinates are shifted right by 4 to get the chunk coordinate; arithmetic
            // shift keeps negative positions in the correct chunk.
            return placeInto(region, context.m_159777_().m_123341_() >> 4, context.m_159777_().m_123343_() >> 4);
        }
        logFirst("place 被调用但 level 非 WorldGenRegion（类型=" + level.getClass().getName() + "）");
        return false;
    }

    public static boolean placeInto(WorldGenRegion region, int chunkX, int chunkZ) {
        // Only the personal court dimension is written; other levels return false before sampling
        // the field.
        if (!region.m_6018_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            logFirst("placeInto 跳过非个人维度：" + region.m_6018_().m_46472_().m_135782_());
            return false;
        }
        logFirst("placeInto 首次在 personal_court 被调用 @ chunk (" + chunkX + ", " + chunkZ + ")");
        var field = MegastructureField.forChunk(region.m_7328_(), chunkX, chunkZ);
        if (field.isEmpty()) {
            logFirst("场为空（chunk 无实例）");
            return false;
        }

        int minY = region.m_141937_();
        // maxY is inclusive, one below the level's height bound.
        int maxY = region.m_151558_() - 1;
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        logOnce(chunkX, chunkZ, field);

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int bx = baseX + dx;
                int bz = baseZ + dz;
                // Columns the field reports as not hit are skipped without any vertical sampling.
                if (!field.hitsColumn(bx, bz)) continue;
                placeColumn(region, field, bx, bz, minY, maxY);
            }
        }
        // Pods run after the column pass so they overwrite rock and glow already placed.
        placeAnomalyPods(region, field, baseX, baseZ, minY, maxY);
        return true;
    }

    private static synchronized void logFirst(String msg) {
        if (loggedFirst) return;
        loggedFirst = true;
        LOGGER.info("[Megastructure] {}", msg);
    }

    private static synchronized void logOnce(int chunkX, int chunkZ, MegastructureField field) {
        if (loggedOnce) return;
        loggedOnce = true;
        LOGGER.info("[Megastructure] 首个非空场已落块 @ chunk ({}, {})，实例数 {}",
                chunkX, chunkZ, field.instanceCount());
    }

    // Vertical scan from maxY down: steps of 8 where the field is well below the band, a
    // gradient-bounded jump over deep interior, and a block-by-block fill near the band.
    private static void placeColumn(WorldGenRegion region, MegastructureField field, int bx, int bz, int minY, int maxY) {
        final double GRID = 8.0;
        double gField = field.maxGradient();
        // bandLow assumes the field changes at most gField per block, so a sample at or below it
        // cannot reach zero within an 8-block step.
        double bandLow = -(gField * GRID + 2.0);
        int y = maxY;
        while (y >= minY) {
            double g = field.sample(bx, y, bz);
            if (g <= bandLow) { y -= (int) GRID; continue; }
            // Far inside the mass, the 8 blocks above are filled only if their top sample falls
            // back to the band, catching the surface the coarse step passed over.
            if (g > SURFACE_LEVEL + 2.0) {
                int upper = Math.min(maxY, y + (int) GRID);
                if (field.sample(bx, upper, bz) <= SURFACE_LEVEL) {
                    placeFineRange(region, field, bx, bz, y, upper);
                }
                // The jump is bounded by the gradient so it stops before the field can drop to the
                // surface level, then clamped to 1..32 blocks; g=30 with gField 1 jumps 17.
                int jump = (int) ((g - SURFACE_LEVEL - 1.0) / gField);
                y -= Math.max(1, Math.min(jump, (int) (GRID * 4)));
                continue;
            }
            int lo = Math.max(minY, y - (int) GRID);
            placeFineRange(region, field, bx, bz, lo, y);
            // Continue just below the filled range so no block is sampled twice.
            y = lo - 1;
        }
    }

    private static void placeFineRange(WorldGenRegion region, MegastructureField field, int bx, int bz, int lo, int hi) {
        for (int yy = hi; yy >= lo; yy--) {
            double gg = field.sample(bx, yy, bz);
            // Only 0 < g <= SURFACE_LEVEL is solid; the void and the region above the band stay
            // untouched.
            if (gg <= 0.0) continue;
            if (gg > SURFACE_LEVEL) continue;
            boolean exposed = touchesVoid(field, bx, yy, bz);
            BlockState state = materialAt(field, bx, yy, bz, gg, exposed);
            // Flag 2 sends the change to clients without block updates during generation.
            region.m_7731_(new BlockPos(bx, yy, bz), state, 2);
            // Surface blocks may carry a 2-tall flower on the block above.
            if (state.m_60713_(Blocks.f_152544_)) placeFlower(region, bx, yy + 1, bz);
        }
    }

    private static BlockState materialAt(MegastructureField field, int x, int y, int z, double density, boolean exposed) {
        // Thin parts of the band that the field marks as exploration surface get the surface block.
        if (density <= 1.75 && field.isExplorationSurface(x, y, z, density)) return Blocks.f_152544_.m_49966_();
        // Exposed or thin shell is rock; enclosed mass deeper than 8 glows.
        if (exposed || density <= 8.0) return ROCK;
        return GLOW;
    }

    private static boolean touchesVoid(MegastructureField field, int x, int y, int z) {
        return field.sample(x + 1, y, z) <= 0.0
                || field.sample(x - 1, y, z) <= 0.0
                || field.sample(x, y + 1, z) <= 0.0
                || field.sample(x, y - 1, z) <= 0.0
                || field.sample(x, y, z + 1) <= 0.0
                || field.sample(x, y, z - 1) <= 0.0;
    }

    private static void placeAnomalyPods(WorldGenRegion region, MegastructureField field,
                                         int baseX, int baseZ, int minY, int maxY) {
        int chunkMaxX = baseX + 15;
        int chunkMaxZ = baseZ + 15;
        for (AnomalyPodLayout.Pod pod : field.anomalyPods()) {
            // Bounds are clipped to this chunk so a pod spanning several chunks is written piece
            // by piece, each chunk doing its own part.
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
                        double g = pod.field(x + 0.5, y + 0.5, z + 0.5);
                        // Blocks outside the pod field keep whatever the column pass put there.
                        if (g <= 0.0) continue;
                        BlockState state;
                        // A 2-block rock rind, then a core layer up to 4.5 deep, then air, except
                        // for feature blocks that stay core.
                        if (g <= 2.0) {
                            state = ROCK;
                        } else if (g <= 4.5 || pod.feature(x + 0.5, y + 0.5, z + 0.5)) {
                            state = core;
                        } else {
                            state = Blocks.f_50016_.m_49966_();
                        }
                        region.m_7731_(new BlockPos(x, y, z), state, 2);
                    }
                }
            }
        }
    }

    // A stateless hash selects some surface-block tops for irregular 2-tall flower
    // decorations without making every surface bloom.
    private static void placeFlower(WorldGenRegion region, int x, int y, int z) {
        // Mix world seed + block coords; roughly 1/23 of surface tops host a flower.
        long h = (long) x * 0x9E3779B97F4A7C15L ^ (long) y * 7146057691288625177L ^ (long) z * 0xC2B2AE3D27D4EB4FL ^ region.m_7328_();
        h ^= h >>> 33;
        // About 1 in 23 positions pass; the same coordinates and seed always give the same result.
        if (Math.floorMod(h, 23L) != 0L) return;
        BlockPos pos = new BlockPos(x, y, z);
        // The flower needs both this block and the one above to be air.
        if (!region.m_8055_(pos).m_60795_() || !region.m_8055_(pos.m_7494_()).m_60795_()) return;
        // Distribute across four 2-tall vanilla flowers.
        var flower = switch ((int) Math.floorMod(h >>> 8, 4L)) {
            case 0 -> Blocks.f_50356_;
            case 1 -> Blocks.f_50358_;
            case 2 -> Blocks.f_50357_;
            default -> Blocks.f_50355_;
        };
        DoublePlantBlock.m_153173_(region, flower.m_49966_(), pos, 2);
    }
}

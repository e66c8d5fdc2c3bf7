/*
 * Turns structure NBT, or a ready map of positions to block-state ids, into a Preview of visible
 * voxels that fits a voxel budget. The NBT path resolves the remapped palette, collects
 * non-skipped blocks and hands them to generateOccupied. generateOccupied keeps blocks with an
 * exposed face, drops small disconnected fragments through retainSignificantComponents and, if
 * still over budget, bins positions into cubes of a growing step. Structures with more than
 * MAX_SOURCE_BLOCKS entries skip the per-block map and go straight to binning, and every path ends
 * in createPreview, which packs dimensions and positions into shorts.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

import com.renvivel.goeticlegacy.common.block.ruins.AmethystRuinBlockMigration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Generates a compact cube voxel preview from Minecraft structure NBT.
 */
public final class EchoTooltipPreviewGenerator {
    /**
     * Default voxel budget for the overloads that take no explicit blockBudget.
     */
    public static final int MAX_VOXELS = 6000;
    /**
     * Above this many source entries the exact exposure pass is skipped and blocks are binned
     * directly, so the full position map is never built.
     */
    private static final int MAX_SOURCE_BLOCKS = 300000;

    /**
     * Coordinates are source positions on the exact path and bin indices on the coarse paths.
     */
    public record Voxel(short x, short y, short z, int blockStateId) {}

    /**
     * Dimensions equal the source size, or the ceil-divided size when binning was used.
     */
    public record Preview(short sizeX, short sizeY, short sizeZ, List<Voxel> voxels) {}

    public static Preview generate(CompoundTag structure, HolderGetter<Block> blockLookup) {
        return generate(structure, blockLookup, MAX_VOXELS);
    }

    /**
     * Palette entries are remapped by AmethystRuinBlockMigration before parsing, so the indices in
     * "blocks" resolve to migrated states.
     */
    public static Preview generate(
            CompoundTag structure, HolderGetter<Block> blockLookup, int blockBudget) {
        int[] size = readTriple(structure, "size");
        ListTag paletteTag = structure.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.m_247651_(
                    blockLookup, AmethystRuinBlockMigration.remapBlockStateTag(paletteTag.m_128728_(i))));
        }

        ListTag blocks = structure.m_128437_("blocks", 10);
        // Large structures are binned straight from the tag list; that path always tests exposure
        // with occludesNeighbourFace.
        if (blocks.size() > MAX_SOURCE_BLOCKS) {
            return generateCoarse(blocks, palette, size, blockBudget);
        }
        Map<BlockPos, Integer> occupied = new HashMap<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.m_128728_(i);
            int paletteIndex = entry.m_128451_("state");
            // Out-of-range palette indices are dropped silently rather than failing the whole
            // preview.
            if (paletteIndex < 0 || paletteIndex >= palette.size()) {
                continue;
            }

            BlockState state = palette.get(paletteIndex);
            // States for which m_60795_ holds never become voxels, so they never occlude a
            // neighbour either.
            if (state.m_60795_()) {
                continue;
            }

            int[] pos = readTriple(entry, "pos");
            // A later entry at the same position replaces an earlier one.
            occupied.put(new BlockPos(pos[0], pos[1], pos[2]), Block.m_49956_(state));
        }

        return generateOccupied(occupied, size, blockBudget, EchoTooltipPreviewGenerator::occludesNeighbourFace);
    }

    static Preview generateOccupied(Map<BlockPos, Integer> occupied, int[] size) {
        return generateOccupied(
                occupied,
                size,
                MAX_VOXELS,
                EchoTooltipPreviewGenerator::occludesNeighbourFace);
    }

    static Preview generateOccupied(
            Map<BlockPos, Integer> occupied,
            int[] size,
            IntPredicate occludesNeighbour) {
        return generateOccupied(
                occupied, size, MAX_VOXELS, occludesNeighbour);
    }

    static Preview generateOccupied(
            Map<BlockPos, Integer> occupied,
            int[] size,
            int blockBudget) {
        return generateOccupied(
                occupied,
                size,
                blockBudget,
                EchoTooltipPreviewGenerator::occludesNeighbourFace);
    }

    /**
     * A position counts as surface when at least one of its six face neighbours is absent or fails
     * occludesNeighbour, so fully enclosed blocks disappear. Fragment filtering runs before the
     * budget check, so discarded fragments do not count against the budget.
     */
    static Preview generateOccupied(
            Map<BlockPos, Integer> occupied,
            int[] size,
            int blockBudget,
            IntPredicate occludesNeighbour) {
        List<Map.Entry<BlockPos, Integer>> surface = new ArrayList<>();
        for (Map.Entry<BlockPos, Integer> entry : occupied.entrySet()) {
            BlockPos pos = entry.getKey();
            boolean exposed = false;
            for (Direction direction : Direction.values()) {
                Integer neighbour = occupied.get(pos.m_121945_(direction));
                if (neighbour == null || !occludesNeighbour.test(neighbour)) {
                    exposed = true;
                    break;
                }
            }
            if (exposed) {
                surface.add(entry);
            }
        }

        surface = retainSignificantComponents(surface);
        // Only a filtered surface still larger than the budget is binned; otherwise positions are
        // emitted unchanged at source size.
        if (surface.size() > blockBudget) {
            return generateCoarse(surface, size, blockBudget);
        }

        return createPreview(size, surface);
    }

    /**
     * Rebuilds the bins from all source blocks at each step and recomputes exposure and fragments
     * on the binned grid, raising step by one until the result fits. Example: a 64x64x64 source
     * with budget 6000 starts at step 4, giving a 16x16x16 grid.
     */
    private static Preview generateCoarse(
            ListTag blocks, List<BlockState> palette, int[] sourceSize, int blockBudget) {
        int step = coarseStep(sourceSize, blockBudget);
        Map<BlockPos, Integer> bins = new HashMap<>();
        while (true) {
            bins.clear();
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag entry = blocks.m_128728_(i);
                int paletteIndex = entry.m_128451_("state");
                if (paletteIndex < 0 || paletteIndex >= palette.size()) {
                    continue;
                }
                BlockState state = palette.get(paletteIndex);
                if (state.m_60795_()) {
                    continue;
                }
                int[] pos = readTriple(entry, "pos");
                // The first non-skipped entry in list order that lands in a bin decides that bin's
                // block-state id.
                bins.putIfAbsent(
                        new BlockPos(pos[0] / step, pos[1] / step, pos[2] / step),
                        Block.m_49956_(state));
            }
            List<Map.Entry<BlockPos, Integer>> exposed =
                    retainSignificantComponents(exposedEntries(bins));
            if (exposed.size() <= blockBudget) {
                int[] coarseSize = coarseSize(sourceSize, step);
                return createPreview(coarseSize, exposed);
            }
            step++;
        }
    }

    /**
     * Bins an already filtered surface without recomputing exposure or fragments; step grows until
     * the number of distinct bins fits the budget.
     */
    private static Preview generateCoarse(
            List<Map.Entry<BlockPos, Integer>> surface, int[] sourceSize, int blockBudget) {
        int step = coarseStep(sourceSize, blockBudget);
        Map<BlockPos, Integer> bins = new HashMap<>();
        while (true) {
            bins.clear();
            for (Map.Entry<BlockPos, Integer> entry : surface) {
                BlockPos pos = entry.getKey();
                bins.putIfAbsent(
                        new BlockPos(pos.m_123341_() / step, pos.m_123342_() / step, pos.m_123343_() / step),
                        entry.getValue());
            }
            if (bins.size() <= blockBudget) {
                return createPreview(coarseSize(sourceSize, step), new ArrayList<>(bins.entrySet()));
            }
            step++;
        }
    }

    /**
     * Same six-face exposure test as generateOccupied, fixed to occludesNeighbourFace.
     */
    private static List<Map.Entry<BlockPos, Integer>> exposedEntries(Map<BlockPos, Integer> occupied) {
        List<Map.Entry<BlockPos, Integer>> exposed = new ArrayList<>();
        for (Map.Entry<BlockPos, Integer> entry : occupied.entrySet()) {
            for (Direction direction : Direction.values()) {
                Integer neighbour = occupied.get(entry.getKey().m_121945_(direction));
                if (neighbour == null || !occludesNeighbourFace(neighbour)) {
                    exposed.add(entry);
                    break;
                }
            }
        }
        return exposed;
    }

    /**
     * True only when the state from m_49803_ satisfies m_60815_ and its m_60768_ shape, taken from
     * EmptyBlockGetter at BlockPos.f_121853_, passes Block.m_49916_, so the answer never depends
     * on the real surroundings.
     */
    private static boolean occludesNeighbourFace(int blockStateId) {
        BlockState state = Block.m_49803_(blockStateId);
        return state.m_60815_()
                && Block.m_49916_(state.m_60768_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_));
    }

    /**
     * Suppresses isolated fragments of the exposed surface.
     *
     * <p>The largest 26-connected component is always kept; any other component is kept only if it
     * contains at least 3% of the largest component's entries, with an absolute floor of four.
     */
    private static List<Map.Entry<BlockPos, Integer>> retainSignificantComponents(
            List<Map.Entry<BlockPos, Integer>> surface) {
        // Zero or one entry is already a single component, so the list is returned as is.
        if (surface.size() < 2) {
            return surface;
        }
        Map<BlockPos, Map.Entry<BlockPos, Integer>> byPosition = new HashMap<>(surface.size() * 2);
        for (Map.Entry<BlockPos, Integer> entry : surface) {
            byPosition.put(entry.getKey(), entry);
        }

        Set<BlockPos> remaining = new HashSet<>(byPosition.keySet());
        List<List<Map.Entry<BlockPos, Integer>>> components = new ArrayList<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        // Breadth-first flood fill: each seed starts a new component, and positions leave
        // "remaining" when queued, so each is visited once.
        while (!remaining.isEmpty()) {
            BlockPos seed = remaining.iterator().next();
            remaining.remove(seed);
            pending.add(seed);

            List<Map.Entry<BlockPos, Integer>> component = new ArrayList<>();
            while (!pending.isEmpty()) {
                BlockPos origin = pending.removeFirst();
                component.add(byPosition.get(origin));
                // All 26 offsets count, so blocks touching only at an edge or corner join the same
                // component.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            if (dx == 0 && dy == 0 && dz == 0) {
                                continue;
                            }
                            BlockPos neighbour = origin.m_7918_(dx, dy, dz);
                            if (remaining.remove(neighbour)) {
                                pending.addLast(neighbour);
                            }
                        }
                    }
                }
            }
            components.add(component);
        }

        components.sort(Comparator.<List<Map.Entry<BlockPos, Integer>>>comparingInt(List::size).reversed());
        // Example: a largest component of 200 gives ceil(6.0) = 6, so other components need 6
        // entries; at 50 entries 1.5 rounds up to 2 and the floor of four applies.
        int minimum = Math.max(4, (int) Math.ceil(components.get(0).size() * 0.03));
        List<Map.Entry<BlockPos, Integer>> retained = new ArrayList<>(surface.size());
        retained.addAll(components.get(0));
        for (int i = 1; i < components.size(); i++) {
            if (components.get(i).size() >= minimum) {
                retained.addAll(components.get(i));
            }
        }
        return retained;
    }

    /**
     * Dimensions pass through toShort, which throws when out of range, and the voxel list is
     * wrapped with List.copyOf.
     */
    private static Preview createPreview(int[] size, List<Map.Entry<BlockPos, Integer>> surface) {
        List<Voxel> voxels = new ArrayList<>(surface.size());
        for (Map.Entry<BlockPos, Integer> entry : surface) {
            BlockPos pos = entry.getKey();
            voxels.add(new Voxel(
                    (short) pos.m_123341_(),
                    (short) pos.m_123342_(),
                    (short) pos.m_123343_(),
                    entry.getValue()));
        }

        return new Preview(
                toShort(size[0]),
                toShort(size[1]),
                toShort(size[2]),
                List.copyOf(voxels));
    }

    /**
     * Picks a starting cube edge so the binned volume is about three quarters of the budget:
     * ceil(cbrt(volume / (0.75 * budget))), with volume and divisor floored at 1 and a result of
     * at least 1. Example: 64^3 = 262144 divided by 4500 is about 58.25, cube root about 3.88,
     * step 4.
     */
    private static int coarseStep(int[] size, int blockBudget) {
        double volume = Math.max(1.0D, (double) size[0] * size[1] * size[2]);
        return Math.max(1, (int) Math.ceil(Math.cbrt(volume / Math.max(1.0D, blockBudget * 0.75D))));
    }

    private static int[] coarseSize(int[] size, int step) {
        return new int[] {
            ceilDiv(size[0], step),
            ceilDiv(size[1], step),
            ceilDiv(size[2], step)
        };
    }

    /**
     * Ceiling division with a minimum of 1, so no dimension collapses to zero; ceilDiv(65, 4) is
     * 68 / 4 = 17.
     */
    private static int ceilDiv(int value, int divisor) {
        return Math.max(1, (value + divisor - 1) / divisor);
    }

    // Accepts either an int array tag (11) or a list of int tags (3).
    private static int[] readTriple(CompoundTag owner, String key) {
        if (owner.m_128425_(key, 11)) {
            int[] values = owner.m_128465_(key);
            // An int array of the wrong length falls through to the list form instead of failing
            // here.
            if (values.length == 3) {
                return values;
            }
        }

        ListTag list = owner.m_128437_(key, 3);
        // Throws when neither form yields exactly three values, which aborts preview generation.
        if (list.size() != 3) {
            throw new IllegalArgumentException("Missing structure " + key);
        }
        return new int[] {list.m_128763_(0), list.m_128763_(1), list.m_128763_(2)};
    }

    private static short toShort(int value) {
        // Short.MAX_VALUE, 32767, is the largest dimension the Preview record can carry.
        if (value < 0 || value > Short.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Structure dimension exceeds preview protocol: " + value);
        }
        return (short) value;
    }

    private EchoTooltipPreviewGenerator() {
    }
}

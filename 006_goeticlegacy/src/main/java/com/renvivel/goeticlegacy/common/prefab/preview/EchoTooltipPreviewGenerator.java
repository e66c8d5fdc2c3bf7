/*
 * Reduces an NBT structure to a bounded list of voxels for a tooltip preview. Blocks are resolved
 * through the palette, and entries with bad palette indices or a state passing m_60795_() are
 * dropped. Only blocks with a face not hidden by a neighbour are kept, and small disconnected
 * clusters are then discarded. If the result still exceeds the voxel budget, or the source has
 * more than MAX_SOURCE_BLOCKS entries, positions are divided into cubic bins. The bin edge grows
 * until the count fits, and the preview size shrinks to match.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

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
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class EchoTooltipPreviewGenerator {
    public static final int MAX_VOXELS = 6_000;
    // Above this source size, the structure is binned directly instead of being scanned block by block.
    private static final int MAX_SOURCE_BLOCKS = 300_000;

    /**
     * Holds a position, in source or bin coordinates, and the numeric state id from
     * Block.m_49956_.
     */
    public record Voxel(short x, short y, short z, int blockStateId) {}

    public record Preview(short sizeX, short sizeY, short sizeZ, List<Voxel> voxels) {}

    public static Preview generate(CompoundTag structure,
                                   HolderGetter<Block> blockLookup) {
        return generate(structure, blockLookup, MAX_VOXELS);
    }

    public static Preview generate(CompoundTag structure,
                                   HolderGetter<Block> blockLookup,
                                   int voxelBudget) {
        int[] size = readTriple(structure, "size");
        ListTag paletteTag = structure.m_128437_("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.m_247651_(blockLookup, paletteTag.m_128728_(i)));
        }

        ListTag blocks = structure.m_128437_("blocks", Tag.TAG_COMPOUND);
        // Large sources skip the per-block map and go straight to binning, so no full surface map
        // is built for them.
        if (blocks.size() > MAX_SOURCE_BLOCKS) return generateCoarse(blocks, palette, size, voxelBudget);
        Map<BlockPos, Integer> occupied = new HashMap<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.m_128728_(i);
            int paletteIndex = entry.m_128451_("state");
            // Entries pointing outside the palette are skipped rather than failing the whole
            // preview.
            if (paletteIndex < 0 || paletteIndex >= palette.size()) continue;
            BlockState state = palette.get(paletteIndex);
            if (state.m_60795_()) continue;
            int[] p = readTriple(entry, "pos");
            // A later entry at the same position replaces an earlier one.
            occupied.put(new BlockPos(p[0], p[1], p[2]), Block.m_49956_(state));
        }
        return generateOccupied(
                occupied,
                size,
                voxelBudget,
                EchoTooltipPreviewGenerator::occludesNeighbourFace
        );
    }

    /**
     * These overloads fall back to MAX_VOXELS and occludesNeighbourFace for whichever argument
     * they omit.
     */
    static Preview generateOccupied(Map<BlockPos, Integer> occupied, int[] size) {
        return generateOccupied(
                occupied,
                size,
                MAX_VOXELS,
                EchoTooltipPreviewGenerator::occludesNeighbourFace
        );
    }

    static Preview generateOccupied(Map<BlockPos, Integer> occupied, int[] size,
                                     IntPredicate occludesNeighbourFace) {
        return generateOccupied(occupied, size, MAX_VOXELS, occludesNeighbourFace);
    }

    static Preview generateOccupied(Map<BlockPos, Integer> occupied, int[] size,
                                     int voxelBudget) {
        return generateOccupied(
                occupied,
                size,
                voxelBudget,
                EchoTooltipPreviewGenerator::occludesNeighbourFace
        );
    }

    static Preview generateOccupied(Map<BlockPos, Integer> occupied,
                                     int[] size,
                                     int voxelBudget,
                                     IntPredicate occludesNeighbourFace) {
        List<Map.Entry<BlockPos, Integer>> surface = new ArrayList<>();
        // A block counts as surface when at least one of its six neighbours is missing or fails
        // the predicate; the check stops at the first such face.
        for (Map.Entry<BlockPos, Integer> candidate : occupied.entrySet()) {
            BlockPos pos = candidate.getKey();
            boolean exposed = false;
            for (Direction direction : Direction.values()) {
                Integer neighbour = occupied.get(pos.m_121945_(direction));
                if (neighbour == null
                        || !occludesNeighbourFace.test(neighbour)) {
                    exposed = true;
                    break;
                }
            }
            if (exposed) surface.add(candidate);
        }
        surface = retainSignificantComponents(surface);
        // The component filter runs before the budget check, so discarded clusters do not push a
        // structure into coarse mode.
        if (surface.size() > voxelBudget) {
            return generateCoarse(surface, size, voxelBudget);
        }
        return createPreview(size, surface);
    }

    private static Preview generateCoarse(ListTag blocks,
                                          List<BlockState> palette,
                                          int[] sourceSize,
                                          int voxelBudget) {
        // Each pass rebuilds the bins from scratch, and the first kept entry in list order that
        // lands in a bin decides its state.
        int step = coarseStep(sourceSize, voxelBudget);
        while (true) {
            Map<BlockPos, Integer> bins = new HashMap<>();
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag entry = blocks.m_128728_(i);
                int paletteIndex = entry.m_128451_("state");
                if (paletteIndex < 0 || paletteIndex >= palette.size()) continue;
                BlockState state = palette.get(paletteIndex);
                if (state.m_60795_()) continue;
                int[] p = readTriple(entry, "pos");
                bins.putIfAbsent(
                        new BlockPos(p[0] / step, p[1] / step, p[2] / step),
                        Block.m_49956_(state)
                );
            }
            List<Map.Entry<BlockPos, Integer>> exposed =
                    retainSignificantComponents(exposedEntries(bins));
            // The budget is compared only after bins are filtered to exposed, significant ones, so
            // interior bins do not count. If the result still does not fit, the step grows by one
            // and the whole list is scanned again.
            if (exposed.size() <= voxelBudget) {
                return createPreview(coarseSize(sourceSize, step), exposed);
            }
            step++;
        }
    }

    private static Preview generateCoarse(List<Map.Entry<BlockPos, Integer>> surface,
                                          int[] sourceSize,
                                          int voxelBudget) {
        int step = coarseStep(sourceSize, voxelBudget);
        while (true) {
            Map<BlockPos, Integer> bins = new HashMap<>();
            // The input is already a surface, so bins are compared to the budget unfiltered. The
            // first entry in surface order, which begins with the largest component, sets each
            // bin's state.
            for (Map.Entry<BlockPos, Integer> entry : surface) {
                BlockPos source = entry.getKey();
                bins.putIfAbsent(
                        new BlockPos(
                                source.m_123341_() / step,
                                source.m_123342_() / step,
                                source.m_123343_() / step
                        ),
                        entry.getValue()
                );
            }
            if (bins.size() <= voxelBudget) {
                return createPreview(coarseSize(sourceSize, step), new ArrayList<>(bins.entrySet()));
            }
            step++;
        }
    }

    private static List<Map.Entry<BlockPos, Integer>> exposedEntries(
            Map<BlockPos, Integer> occupied) {
        List<Map.Entry<BlockPos, Integer>> exposed = new ArrayList<>();
        for (Map.Entry<BlockPos, Integer> entry : occupied.entrySet()) {
            for (Direction direction : Direction.values()) {
                Integer neighbour = occupied.get(entry.getKey().m_121945_(direction));
                // Same test as in generateOccupied, but always with the default occlusion, since
                // it serves the coarse bins.
                if (neighbour == null || !occludesNeighbourFace(neighbour)) {
                    exposed.add(entry);
                    break;
                }
            }
        }
        return exposed;
    }

    private static boolean occludesNeighbourFace(int stateId) {
        var state = Block.m_49803_(stateId);
        // A neighbour hides a face only when its state passes m_60815_() and its m_60768_ shape,
        // taken against an empty block getter at the origin, passes Block.m_49916_.
        return state.m_60815_() && Block.m_49916_(state.m_60768_(
                EmptyBlockGetter.INSTANCE,
                BlockPos.f_121853_
        ));
    }

    private static List<Map.Entry<BlockPos, Integer>> retainSignificantComponents(
            List<Map.Entry<BlockPos, Integer>> surface) {
        // Zero or one entries form at most one component, so there is nothing to filter.
        if (surface.size() < 2) return surface;
        Map<BlockPos, Map.Entry<BlockPos, Integer>> byPosition =
                new HashMap<>(surface.size() * 2);
        for (Map.Entry<BlockPos, Integer> entry : surface) {
            byPosition.put(entry.getKey(), entry);
        }
        Set<BlockPos> unvisited = new HashSet<>(byPosition.keySet());
        List<List<Map.Entry<BlockPos, Integer>>> components = new ArrayList<>();
        ArrayDeque<BlockPos> stack = new ArrayDeque<>();
        while (!unvisited.isEmpty()) {
            BlockPos seed = unvisited.iterator().next();
            unvisited.remove(seed);
            stack.add(seed);
            List<Map.Entry<BlockPos, Integer>> component = new ArrayList<>();
            while (!stack.isEmpty()) {
                BlockPos position = stack.removeFirst();
                component.add(byPosition.get(position));
                // Flood fill over all 26 neighbours, so blocks touching only at an edge or corner
                // join the same component. Removing a position from unvisited before queueing it
                // keeps each position in exactly one component.
                for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++) {
                            if (dx == 0 && dy == 0 && dz == 0) continue;
                            BlockPos neighbour = position.m_7918_(dx, dy, dz);
                            if (unvisited.remove(neighbour)) stack.addLast(neighbour);
                        }
            }
            components.add(component);
        }
        components.sort(Comparator.<List<Map.Entry<BlockPos, Integer>>>comparingInt(List::size).reversed());
        // The largest component is always kept. Others stay only if they reach at least 4 entries
        // and 3% of the largest, rounded up. A largest of 500 gives a threshold of 15, while one
        // of 100 gives 3, raised to 4.
        int noiseThreshold = Math.max(4, (int) Math.ceil(components.get(0).size() * 0.03));
        List<Map.Entry<BlockPos, Integer>> retained = new ArrayList<>(surface.size());
        retained.addAll(components.get(0));
        for (int i = 1; i < components.size(); i++) {
            if (components.get(i).size() >= noiseThreshold) retained.addAll(components.get(i));
        }
        return retained;
    }

    private static Preview createPreview(int[] size,
                                         List<Map.Entry<BlockPos, Integer>> surface) {
        List<Voxel> voxels = new ArrayList<>(surface.size());
        for (Map.Entry<BlockPos, Integer> entry : surface) {
            BlockPos pos = entry.getKey();
            voxels.add(new Voxel((short) pos.m_123341_(), (short) pos.m_123342_(),
                    (short) pos.m_123343_(), entry.getValue()));
        }
        // Sizes outside 0 to Short.MAX_VALUE make toShort throw, and the voxels are copied into an
        // unmodifiable list.
        return new Preview(toShort(size[0]), toShort(size[1]), toShort(size[2]), List.copyOf(voxels));
    }

    private static int coarseStep(int[] size, int voxelBudget) {
        // The volume is computed in double so large sizes cannot overflow, and it is floored at 1
        // so an empty size still gives a step.
        double sourceVolume = Math.max(1.0D, (double) size[0] * size[1] * size[2]);
        // Aim below the budget; the step grows further if binning still exceeds it.
        double fillEstimate = Math.max(1.0D, voxelBudget * 0.75D);
        // A 100x100x100 source with budget 6000 gives cbrt(1000000 / 4500) ≈ 6.06, which rounds up
        // to step 7.
        return Math.max(1, (int) Math.ceil(Math.cbrt(sourceVolume / fillEstimate)));
    }

    private static int[] coarseSize(int[] size, int step) {
        // With step 7, a 100-wide source becomes (100 + 6) / 7 = 15 bins wide.
        return new int[] {ceilDiv(size[0], step), ceilDiv(size[1], step), ceilDiv(size[2], step)};
    }

    private static int ceilDiv(int value, int divisor) {
        // Never returns less than 1, so a zero dimension still yields one bin.
        return Math.max(1, (value + divisor - 1) / divisor);
    }

    private static int[] readTriple(CompoundTag owner, String key) {
        // Accepts the int-array form only with exactly three values, then falls back to a list of
        // three ints. Anything else throws IllegalArgumentException naming the key.
        if (owner.m_128425_(key, Tag.TAG_INT_ARRAY)) {
            int[] values = owner.m_128465_(key);
            if (values.length == 3) return values;
        }
        ListTag list = owner.m_128437_(key, Tag.TAG_INT);
        if (list.size() != 3) throw new IllegalArgumentException("Missing structure " + key);
        return new int[] {list.m_128763_(0), list.m_128763_(1), list.m_128763_(2)};
    }

    private static short toShort(int value) {
        if (value < 0 || value > Short.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Structure dimension exceeds preview protocol: " + value
            );
        }
        return (short) value;
    }

    private EchoTooltipPreviewGenerator() {}
}

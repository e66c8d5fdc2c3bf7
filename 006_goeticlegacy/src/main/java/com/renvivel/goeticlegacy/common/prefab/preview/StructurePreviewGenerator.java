/*
 * Turns a structure, given either as saved structure NBT or as a list of planned blocks, into
 * preview data. Both paths hand the blocks to EchoTooltipPreviewGenerator under the quality's
 * block budget and copy its voxels into BlockInfo entries. They flag the result as simplified when
 * the preview's size differs from the source size on any axis. Only VIEWER quality also builds
 * statistics: the two computeStats overloads count blocks per mod namespace and container contents
 * in the same way, and both pass their tallies to limitStats to be sorted and capped. The class
 * holds no state between calls.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class StructurePreviewGenerator {
    /**
     * Applied separately to loot item types and to block types summed across all namespaces, so
     * neither list in the stats can exceed this many entries.
     */
    private static final int MAX_STAT_TYPES = 1024;

    /**
     * Works on raw structure NBT; blockLookup is passed to the voxel generator and, for VIEWER,
     * used again to rebuild the palette for the stats.
     */
    public static StructurePreviewData generate(
            CompoundTag structure,
            HolderGetter<Block> blockLookup,
            StructurePreviewQuality quality) {
        EchoTooltipPreviewGenerator.Preview preview =
                EchoTooltipPreviewGenerator.generate(structure, blockLookup, quality.blockBudget());

        ArrayList<StructurePreviewData.BlockInfo> blocks = new ArrayList<>(preview.voxels().size());
        for (EchoTooltipPreviewGenerator.Voxel voxel : preview.voxels()) {
            blocks.add(new StructurePreviewData.BlockInfo(
                    voxel.x(),
                    voxel.y(),
                    voxel.z(),
                    voxel.blockStateId()));
        }

        // "size" may be stored either as an int array or as a list of ints
        int[] sourceSize = structure.m_128465_("size");
        // Any array whose length is not three is treated as absent, and the size is read from the
        // list form instead.
        if (sourceSize.length != 3) {
            ListTag list = structure.m_128437_("size", 3);
            sourceSize = new int[] {list.m_128763_(0), list.m_128763_(1), list.m_128763_(2)};
        }
        // Example: a source of 100×40×100 with a preview of 50×20×50 gives true; identical sizes
        // on all three axes give false.
        boolean simplified = preview.sizeX() != sourceSize[0]
                || preview.sizeY() != sourceSize[1]
                || preview.sizeZ() != sourceSize[2];

        // Stats are computed from the full structure, not from the preview voxels, so they count
        // every block even when the preview was simplified; THUMBNAIL leaves them null.
        StructureBlockStats stats = quality == StructurePreviewQuality.VIEWER
                ? computeStats(structure, blockLookup)
                : null;

        return new StructurePreviewData(
                preview.sizeX(),
                preview.sizeY(),
                preview.sizeZ(),
                quality,
                simplified,
                blocks,
                stats);
    }

    /**
     * Variant for an already compiled block list: positions go into an occupancy map that is
     * handed to the generator's occupied-position entry point, with sourceSize as the bounds.
     */
    public static StructurePreviewData generate(
            List<PlannedBlock> blocks,
            Vec3i sourceSize,
            StructurePreviewQuality quality) {
        Map<BlockPos, Integer> occupied = new HashMap<>();
        for (PlannedBlock block : blocks) {
            // Blocks that fail this test are left out of the map, and computeStats skips them by
            // the same test, so the preview and the stats agree on which blocks count.
            if (!block.state().m_60795_()) {
                // Keyed by worldPos, so when two planned blocks share a position the later one in
                // the list wins here, while the stats pass below still counts both.
                occupied.put(block.worldPos(), Block.m_49956_(block.state()));
            }
        }

        EchoTooltipPreviewGenerator.Preview preview = EchoTooltipPreviewGenerator.generateOccupied(
                occupied,
                new int[] {sourceSize.m_123341_(), sourceSize.m_123342_(), sourceSize.m_123343_()},
                quality.blockBudget());
        ArrayList<StructurePreviewData.BlockInfo> previewBlocks = new ArrayList<>(preview.voxels().size());
        for (EchoTooltipPreviewGenerator.Voxel voxel : preview.voxels()) {
            previewBlocks.add(new StructurePreviewData.BlockInfo(
                    voxel.x(),
                    voxel.y(),
                    voxel.z(),
                    voxel.blockStateId()));
        }
        StructureBlockStats stats = quality == StructurePreviewQuality.VIEWER
                ? computeStats(blocks)
                : null;
        boolean simplified = preview.sizeX() != sourceSize.m_123341_()
                || preview.sizeY() != sourceSize.m_123342_()
                || preview.sizeZ() != sourceSize.m_123343_();
        return new StructurePreviewData(
                preview.sizeX(),
                preview.sizeY(),
                preview.sizeZ(),
                quality,
                simplified,
                previewBlocks,
                stats);
    }

    /**
     * Rebuilds the palette so each block entry's state index can be resolved; entries with an
     * out-of-range index, a state failing the exclusion test, or a block with no registry id are
     * skipped and do not add to total.
     */
    private static StructureBlockStats computeStats(CompoundTag structure, HolderGetter<Block> blockLookup) {
        ListTag paletteTag = structure.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            // Palette order must be kept, because block entries refer to states by their position
            // in this list.
            palette.add(NbtUtils.m_247651_(blockLookup, paletteTag.m_128728_(i)));
        }

        ListTag blocks = structure.m_128437_("blocks", 10);
        Map<String, Map<ResourceLocation, Integer>> modCounts = new HashMap<>();
        Map<ResourceLocation, Integer> lootCounts = new HashMap<>();
        int lootContainerCount = 0;
        int total = 0;

        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.m_128728_(i);
            int paletteIndex = entry.m_128451_("state");
            // Example: with a three-entry palette, an entry whose state is 3 or -1 is ignored
            // instead of throwing.
            if (paletteIndex < 0 || paletteIndex >= palette.size()) continue;
            BlockState state = palette.get(paletteIndex);
            if (state.m_60795_()) continue;

            ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            if (blockId == null) continue;

            total++;
            // Two-level tally: the outer key is the id's namespace and the inner map counts each
            // block id, so three entries of one block add 3 under that id.
            modCounts.computeIfAbsent(blockId.m_135827_(), k -> new HashMap<>())
                    .merge(blockId, 1, Integer::sum);

            // A container adds one to lootContainerCount however many items it holds, and its
            // items are merged into the shared lootCounts.
            CompoundTag beNbt = entry.m_128469_("nbt");
            if (hasContainerContent(beNbt)) {
                lootContainerCount++;
                collectContainerLoot(beNbt, lootCounts);
            }
        }

        return limitStats(modCounts, lootContainerCount, lootCounts, total);
    }

    /**
     * Shared by both stats paths. Loot items are sorted by descending count and cut to
     * MAX_STAT_TYPES; namespaces are ordered by descending block total and each namespace's blocks
     * by descending count. Ties have no defined order, since the sources are hash maps.
     */
    private static StructureBlockStats limitStats(
            Map<String, Map<ResourceLocation, Integer>> modCounts,
            int lootContainerCount,
            Map<ResourceLocation, Integer> lootCounts,
            int total) {
        List<StructureBlockStats.ItemCount> lootItems = lootCounts.entrySet().stream()
                .map(e -> new StructureBlockStats.ItemCount(e.getKey(), e.getValue()))
                .sorted(Comparator.comparingInt(StructureBlockStats.ItemCount::count).reversed())
                .limit(MAX_STAT_TYPES)
                .toList();

        Map<String, List<StructureBlockStats.BlockCount>> byMod = new LinkedHashMap<>();
        modCounts.entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<String, Map<ResourceLocation, Integer>> e) ->
                        e.getValue().values().stream().mapToInt(Integer::intValue).sum()).reversed())
                .forEach(e -> {
                    // The sorted per-namespace list decides which block types survive if the cap
                    // below cuts this namespace short.
                    List<StructureBlockStats.BlockCount> counts = e.getValue().entrySet().stream()
                            .map(ee -> new StructureBlockStats.BlockCount(ee.getKey(), ee.getValue()))
                            .sorted(Comparator.comparingInt(StructureBlockStats.BlockCount::count).reversed())
                            .toList();
                    byMod.put(e.getKey(), counts);
                });

        // Cap the total number of block types across all mods
        int remaining = MAX_STAT_TYPES;
        Map<String, List<StructureBlockStats.BlockCount>> limitedByMod = new LinkedHashMap<>();
        for (Map.Entry<String, List<StructureBlockStats.BlockCount>> entry : byMod.entrySet()) {
            // Namespaces are taken in descending-total order until the budget is spent. Example:
            // with namespaces holding 1000 and 50 block types, the first keeps all 1000, the
            // second keeps its top 24, and any later namespace is dropped.
            if (remaining <= 0) break;
            List<StructureBlockStats.BlockCount> counts = entry.getValue();
            int take = Math.min(remaining, counts.size());
            // List.copyOf detaches the kept prefix from the subList view of the sorted list.
            limitedByMod.put(entry.getKey(), List.copyOf(counts.subList(0, take)));
            remaining -= take;
        }

        // total and lootContainerCount are never capped, so they still reflect every counted block
        // and container when types were dropped.
        return new StructureBlockStats(limitedByMod, lootContainerCount, lootItems, total);
    }

    /**
     * Same counting as the NBT overload, but it reads states and block entity data straight from
     * the planned blocks, so no palette or index checks are needed.
     */
    private static StructureBlockStats computeStats(List<PlannedBlock> blocks) {
        Map<String, Map<ResourceLocation, Integer>> modCounts = new HashMap<>();
        Map<ResourceLocation, Integer> lootCounts = new HashMap<>();
        int lootContainerCount = 0;
        int total = 0;

        for (PlannedBlock block : blocks) {
            BlockState state = block.state();
            if (state.m_60795_()) continue;
            ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            if (blockId == null) continue;
            total++;
            modCounts.computeIfAbsent(blockId.m_135827_(), ignored -> new HashMap<>())
                    .merge(blockId, 1, Integer::sum);

            CompoundTag blockEntity = block.blockEntityNbt();
            if (hasContainerContent(blockEntity)) {
                lootContainerCount++;
                collectContainerLoot(blockEntity, lootCounts);
            }
        }

        return limitStats(modCounts, lootContainerCount, lootCounts, total);
    }

    /**
     * True for a loot table reference, a top-level item list, a single item tag, or an item list
     * nested under inventory, each only when stored with the expected tag type. A tag holding only
     * a loot table counts as a container but adds no items, because collectContainerLoot reads
     * only the item keys.
     */
    private static boolean hasContainerContent(CompoundTag nbt) {
        if (nbt == null) return false;
        if (nbt.m_128425_("LootTable", 8)) return true;
        if (nbt.m_128425_("Items", 9)) return true;
        if (nbt.m_128425_("Item", 10)) return true;
        return nbt.m_128425_("inventory", 10)
                && nbt.m_128469_("inventory").m_128425_("Items", 9);
    }

    /**
     * Reads Items, inventory.Items and Item independently, so a tag carrying more than one of them
     * has all of them counted.
     */
    private static void collectContainerLoot(CompoundTag blockEntityTag, Map<ResourceLocation, Integer> lootCounts) {
        if (blockEntityTag == null) return;
        if (blockEntityTag.m_128425_("Items", 9)) {
            collectItemList(blockEntityTag.m_128437_("Items", 10), lootCounts);
        }
        if (blockEntityTag.m_128425_("inventory", 10)) {
            CompoundTag inv = blockEntityTag.m_128469_("inventory");
            if (inv.m_128425_("Items", 9)) {
                collectItemList(inv.m_128437_("Items", 10), lootCounts);
            }
        }
        if (blockEntityTag.m_128425_("Item", 10)) {
            collectItem(blockEntityTag.m_128469_("Item"), lootCounts);
        }
    }

    private static void collectItemList(ListTag items, Map<ResourceLocation, Integer> lootCounts) {
        for (int i = 0; i < items.size(); i++) {
            collectItem(items.m_128728_(i), lootCounts);
        }
    }

    private static void collectItem(CompoundTag item, Map<ResourceLocation, Integer> lootCounts) {
        // When the id read from the tag yields no ResourceLocation, the item is skipped.
        ResourceLocation itemId = ResourceLocation.m_135820_(item.m_128461_("id"));
        if (itemId == null) return;
        // The count is read as a byte and masked to 0–255, so a stored -1 counts as 255; a zero is
        // counted as one item.
        int count = item.m_128445_("Count") & 0xFF;
        if (count <= 0) count = 1;
        lootCounts.merge(itemId, count, Integer::sum);
    }

    private StructurePreviewGenerator() {}
}

/*
 * Converts structure NBT or a resolved list of PlannedBlock into StructurePreviewData by
 * delegating voxel selection to EchoTooltipPreviewGenerator with the quality's block budget,
 * copying voxels into BlockInfo and flagging whether the preview dimensions differ from the
 * source. Only VIEWER quality also gets block and loot statistics; other qualities carry null
 * stats. Both statistics routes tally blocks per m_135827_ group and per block id, count
 * containers through hasContainerContent and collectContainerLoot, and share limitStats to sort
 * and cap the result at MAX_STAT_TYPES entries.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

import com.renvivel.goeticlegacy.common.block.ruins.AmethystRuinBlockMigration;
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

/**
 * Builds structure preview data and block statistics.
 */
public final class StructurePreviewGenerator {
    /**
     * Caps both the loot item types and the block types summed across all groups.
     */
    private static final int MAX_STAT_TYPES = 1024;

    public static StructurePreviewData generate(
            CompoundTag structure, HolderGetter<Block> lookup, StructurePreviewQuality quality) {
        EchoTooltipPreviewGenerator.Preview preview =
                EchoTooltipPreviewGenerator.generate(structure, lookup, quality.blockBudget());
        ArrayList<StructurePreviewData.BlockInfo> blocks = new ArrayList<>(preview.voxels().size());
        for (EchoTooltipPreviewGenerator.Voxel voxel : preview.voxels()) {
            blocks.add(new StructurePreviewData.BlockInfo(
                    voxel.x(), voxel.y(), voxel.z(), voxel.blockStateId()));
        }
        // The source size is read again because the preview dimensions may be binned; an int array
        // of the wrong length falls back to the list-of-ints form.
        int[] sourceSize = structure.m_128465_("size");
        if (sourceSize.length != 3) {
            ListTag sizeList = structure.m_128437_("size", 3);
            sourceSize = new int[] {sizeList.m_128763_(0), sizeList.m_128763_(1), sizeList.m_128763_(2)};
        }
        // True whenever any preview dimension differs from the source, for example a 64-wide
        // source shown 16 wide after binning.
        boolean simplified = preview.sizeX() != sourceSize[0]
                || preview.sizeY() != sourceSize[1]
                || preview.sizeZ() != sourceSize[2];
        // Statistics come from the full source NBT rather than the reduced voxels, so totals
        // reflect every counted block.
        StructureBlockStats stats = quality == StructurePreviewQuality.VIEWER
                ? computeStats(java.util.List.of(structure), lookup)
                : null;
        return new StructurePreviewData(preview.sizeX(), preview.sizeY(), preview.sizeZ(), quality, simplified, blocks, stats);
    }

    /**
     * Generates a preview from a resolved prefab block plan and its source size.
     */
    public static StructurePreviewData generate(
            List<PlannedBlock> planned, Vec3i sourceSize, StructurePreviewQuality quality) {
        return generate(planned, sourceSize, quality, null);
    }

    /**
     * A non-null sourceStats is reused for VIEWER instead of recounting the plan; for other
     * qualities it is ignored.
     */
    static StructurePreviewData generate(
            List<PlannedBlock> planned,
            Vec3i sourceSize,
            StructurePreviewQuality quality,
            StructureBlockStats sourceStats) {
        Map<BlockPos, Integer> occupied = new HashMap<>();
        for (PlannedBlock block : planned) {
            // States for which m_60795_ holds are left out, and a later plan entry at the same
            // worldPos replaces an earlier one.
            if (!block.state().m_60795_()) {
                occupied.put(block.worldPos(), Block.m_49956_(block.state()));
            }
        }

        // Plan positions are used as given, with sourceSize as the preview dimensions.
        EchoTooltipPreviewGenerator.Preview preview =
                EchoTooltipPreviewGenerator.generateOccupied(
                        occupied,
                        new int[] {sourceSize.m_123341_(), sourceSize.m_123342_(), sourceSize.m_123343_()},
                        quality.blockBudget());
        ArrayList<StructurePreviewData.BlockInfo> blocks = new ArrayList<>(preview.voxels().size());
        for (EchoTooltipPreviewGenerator.Voxel voxel : preview.voxels()) {
            blocks.add(new StructurePreviewData.BlockInfo(
                    voxel.x(), voxel.y(), voxel.z(), voxel.blockStateId()));
        }

        StructureBlockStats stats = quality == StructurePreviewQuality.VIEWER
                ? (sourceStats != null ? sourceStats : computeStats(planned))
                : null;
        boolean simplified = preview.sizeX() != sourceSize.m_123341_()
                || preview.sizeY() != sourceSize.m_123342_()
                || preview.sizeZ() != sourceSize.m_123343_();
        return new StructurePreviewData(
                preview.sizeX(), preview.sizeY(), preview.sizeZ(), quality, simplified, blocks, stats);
    }

    /**
     * Each palette entry maps to a block id or to null, and null entries are skipped in the count;
     * this covers blank names and registered ids whose parsed state satisfies m_60795_.
     */
    static StructureBlockStats computeStats(List<CompoundTag> structures, HolderGetter<Block> lookup) {
        Map<String, Map<ResourceLocation, Integer>> modCounts = new HashMap<>();
        Map<ResourceLocation, Integer> lootCounts = new HashMap<>();
        int lootContainerCount = 0;
        int total = 0;

        for (CompoundTag structure : structures) {
            ListTag paletteTag = structure.m_128437_("palette", 10);
            List<ResourceLocation> palette = new ArrayList<>(paletteTag.size());
            for (int index = 0; index < paletteTag.size(); index++) {
                CompoundTag stateTag =
                        AmethystRuinBlockMigration.remapBlockStateTag(paletteTag.m_128728_(index));
                String stateName = stateTag.m_128461_("Name");
                ResourceLocation blockId = stateName.isBlank()
                        ? null
                        : ResourceLocation.m_135820_(stateName);
                // Ids over these limits, 64 characters for the m_135827_ part or 256 overall,
                // abort the whole computation with an exception instead of being skipped.
                if (blockId != null
                        && (blockId.m_135827_().length() > 64
                        || blockId.toString().length() > 256)) {
                    throw new IllegalArgumentException(
                            "Structure preview block ID exceeds packet limits: namespace="
                                    + blockId.m_135827_().length() + "/64"
                                    + ", id=" + blockId.toString().length() + "/256");
                }
                // Ids missing from the registry keep their id and are still counted, since the
                // state test runs only when the registry contains the id.
                if (blockId != null && BuiltInRegistries.f_256975_.m_7804_(blockId)
                        && NbtUtils.m_247651_(lookup, stateTag).m_60795_()) {
                    blockId = null;
                }
                palette.add(blockId);
            }

            ListTag blocks = structure.m_128437_("blocks", 10);
            for (int index = 0; index < blocks.size(); index++) {
                CompoundTag entry = blocks.m_128728_(index);
                int paletteIndex = entry.m_128451_("state");
                if (paletteIndex < 0 || paletteIndex >= palette.size()) {
                    continue;
                }
                ResourceLocation blockId = palette.get(paletteIndex);
                if (blockId == null) {
                    continue;
                }
                // total counts every non-skipped block, including types that limitStats later
                // cuts.
                total++;
                modCounts.computeIfAbsent(blockId.m_135827_(), ignored -> new HashMap<>())
                        .merge(blockId, 1, Integer::sum);
                CompoundTag blockEntityNbt = entry.m_128469_("nbt");
                // A container counts once per block, even when it only names a LootTable and adds
                // no items.
                if (hasContainerContent(blockEntityNbt)) {
                    lootContainerCount++;
                    collectContainerLoot(blockEntityNbt, lootCounts);
                }
            }
        }

        return limitStats(modCounts, lootContainerCount, lootCounts, total);
    }

    /**
     * Loot items are sorted by count, highest first, and cut to MAX_STAT_TYPES. Groups are ordered
     * by summed block count and blocks inside a group by count, and the shared type budget is
     * spent in that order; with groups of 1000, 50 and 10 types, the first keeps 1000, the second
     * 24 and the third is dropped.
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

        Map<String, java.util.List<StructureBlockStats.BlockCount>> byMod = new LinkedHashMap<>();
        modCounts.entrySet().stream()
                .sorted(Comparator.comparingInt(
                        (Map.Entry<String, Map<ResourceLocation, Integer>> e) ->
                                e.getValue().values().stream().mapToInt(Integer::intValue).sum())
                        .reversed())
                .forEach(e -> {
                    java.util.List<StructureBlockStats.BlockCount> blockCounts = e.getValue().entrySet().stream()
                            .map(ee -> new StructureBlockStats.BlockCount(ee.getKey(), ee.getValue()))
                            .sorted(Comparator.comparingInt(StructureBlockStats.BlockCount::count).reversed())
                            .toList();
                    byMod.put(e.getKey(), blockCounts);
                });

        int remaining = MAX_STAT_TYPES;
        Map<String, java.util.List<StructureBlockStats.BlockCount>> limitedByMod = new LinkedHashMap<>();
        for (Map.Entry<String, java.util.List<StructureBlockStats.BlockCount>> entry : byMod.entrySet()) {
            // Once the shared budget is spent, the remaining groups are omitted entirely rather
            // than listed as empty.
            if (remaining <= 0) {
                break;
            }
            java.util.List<StructureBlockStats.BlockCount> counts = entry.getValue();
            int take = Math.min(remaining, counts.size());
            limitedByMod.put(entry.getKey(), List.copyOf(counts.subList(0, take)));
            remaining -= take;
        }

        return new StructureBlockStats(limitedByMod, lootContainerCount, lootItems, total);
    }

    /**
     * Counterpart for a plan: the id comes from the registry lookup of the state's block, and
     * block entity data is read from the plan instead of an "nbt" tag.
     */
    private static StructureBlockStats computeStats(List<PlannedBlock> planned) {
        Map<String, Map<ResourceLocation, Integer>> modCounts = new HashMap<>();
        Map<ResourceLocation, Integer> lootCounts = new HashMap<>();
        int lootContainerCount = 0;
        int total = 0;

        for (PlannedBlock block : planned) {
            BlockState state = block.state();
            if (state.m_60795_()) {
                continue;
            }
            ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            if (blockId == null) {
                continue;
            }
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

    // Tag types: 8 = string, 9 = list, 10 = compound.
    private static boolean hasContainerContent(CompoundTag nbt) {
        // Any one of four shapes qualifies: a LootTable string, an Items list, a single Item
        // compound, or an Items list nested in an inventory compound.
        if (nbt == null) {
            return false;
        }
        if (nbt.m_128425_("LootTable", 8)) {
            return true;
        }
        if (nbt.m_128425_("Items", 9)) {
            return true;
        }
        if (nbt.m_128425_("Item", 10)) {
            return true;
        }
        return nbt.m_128425_("inventory", 10)
                && nbt.m_128469_("inventory").m_128425_("Items", 9);
    }

    /**
     * The three item sources are read independently, so a tag holding both Items and Item
     * contributes both.
     */
    private static void collectContainerLoot(CompoundTag blockEntityTag, Map<ResourceLocation, Integer> lootCounts) {
        if (blockEntityTag == null) {
            return;
        }

        if (blockEntityTag.m_128425_("Items", 9)) {
            collectItemList(blockEntityTag.m_128437_("Items", 10), lootCounts);
        }
        if (blockEntityTag.m_128425_("inventory", 10)) {
            CompoundTag inventory = blockEntityTag.m_128469_("inventory");
            if (inventory.m_128425_("Items", 9)) {
                collectItemList(inventory.m_128437_("Items", 10), lootCounts);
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
        ResourceLocation itemId = ResourceLocation.m_135820_(item.m_128461_("id"));
        // Item ids that fail to parse are skipped without being counted.
        if (itemId == null) {
            return;
        }
        // Count is read as an unsigned byte, so a stored -1 counts as 255; a zero is treated as
        // one item.
        int count = item.m_128445_("Count") & 0xFF;
        if (count <= 0) {
            count = 1;
        }
        lootCounts.merge(itemId, count, Integer::sum);
    }

    private StructurePreviewGenerator() {
    }
}

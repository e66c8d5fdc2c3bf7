package com.renvivel.goeticlegacy.common.prefab.preview;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Statistics for a structure preview:
 *   - block counts broken down by mod namespace (top-level key),
 *   - how many block entities carry inventory contents,
 *   - aggregated loot contents across all such containers grouped by item id.
 */
public record StructureBlockStats(
        Map<String, List<StructureBlockStats.BlockCount>> byMod,
        int lootContainerCount,
        List<StructureBlockStats.ItemCount> lootItems,
        int totalBlockCount) {

    public record BlockCount(ResourceLocation blockId, int count) {}

    public record ItemCount(ResourceLocation itemId, int count) {}

    /**
     * Both collections are copied so the record stays immutable; a null map or list throws here,
     * and Map.copyOf drops the insertion order a LinkedHashMap argument carried.
     */
    public StructureBlockStats {
        byMod = Map.copyOf(byMod);
        lootItems = List.copyOf(lootItems);
    }
}

/*
 * Removes container contents and loot-table data from block-entity NBT, and marks structure
 * preview data to match.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.preview.StructureBlockStats;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewData;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public final class PrefabContainerLootPolicy {
    private PrefabContainerLootPolicy() {
    }

    /**
     * The identity check works because strip returns the same tag when nothing needs removing, so
     * unchanged blocks are reused as they are.
     */
    public static PlannedBlock strip(PlannedBlock block) {
        CompoundTag source = block.blockEntityNbt();
        CompoundTag sanitized = strip(source);
        if (source == sanitized) return block;
        return new PlannedBlock(block.sourceIndex(), block.worldPos(), block.state(), sanitized);
    }

    @Nullable
    public static CompoundTag strip(@Nullable CompoundTag source) {
        if (source == null) return null;
        // NBT type ids: 9 = list, 8 = string, 10 = compound
        boolean topItems = source.m_128425_("Items", 9);
        boolean lootTable = source.m_128425_("LootTable", 8);
        boolean lootSeed = source.m_128441_("LootTableSeed");
        boolean nestedItems = source.m_128425_("inventory", 10)
                && source.m_128469_("inventory").m_128425_("Items", 9);
        // Keys stored with another type are not matched: an Items entry held as a compound, with
        // nothing else present, leaves the tag unchanged.
        if (!topItems && !lootTable && !lootSeed && !nestedItems) return source;
        // Edits go to the m_6426_ result, leaving the caller's tag untouched; removing a key that
        // is absent does nothing.
        CompoundTag copy = source.m_6426_();
        copy.m_128473_("Items");
        copy.m_128473_("LootTable");
        copy.m_128473_("LootTableSeed");
        if (nestedItems) {
            // The nested inventory is replaced with its own edited result, so the source's inner
            // tag stays unchanged.
            CompoundTag inventory = copy.m_128469_("inventory").m_6426_();
            inventory.m_128473_("Items");
            copy.m_128365_("inventory", inventory);
        }
        return copy;
    }

    public static StructurePreviewData markInitialLootDisabled(StructurePreviewData data) {
        StructureBlockStats stats = data.stats();
        // Null stats stay null. Otherwise byMod and the total count are kept, the second count is
        // zeroed and its list emptied, and the final flag is set to true.
        StructureBlockStats sanitized = stats == null
                ? null
                : new StructureBlockStats(stats.byMod(), 0, List.of(), stats.totalBlockCount());
        return new StructurePreviewData(
                data.sizeX(),
                data.sizeY(),
                data.sizeZ(),
                data.quality(),
                data.simplified(),
                data.blocks(),
                sanitized,
                true);
    }
}

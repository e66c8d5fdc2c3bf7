/*
 * Counts workshop markers inside the tool's selected box and judges whether that selection is
 * ready to compile. inspect turns the box into a range of chunk columns, counts each chunk that
 * comes back null as unloaded, and checks every block entity whose centre lies in the box for a
 * marker tag. Each marker is tallied under its loot tier or counted as an error. The tool's anchor
 * is then tested against the selection, and Report.ready combines the anchor, error and unloaded
 * results.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTier;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/** Server-side inspection of the tool's selection; reads loaded chunks only, never generates. */
public final class WorkshopProjectInspector {
    private WorkshopProjectInspector() { }

    public static Report inspect(ServerLevel level, ItemStack tool) {
        AABB box = WorkshopToolState.bounds(tool);
        // Without a selection the report is all zeros with anchorValid false, so ready() is false.
        if (box == null) return new Report(0, 0, 0, 0, 0, 0, false);
        // Subtraction binds before the shift, so the max edge is exclusive: a box from x=0 to x=16
        // gives (16-1)>>4 = 0, one chunk column. The arithmetic shift also floors negatives, so
        // x=-1 maps to chunk -1.
        int minChunkX = (int) Math.floor(box.f_82288_) >> 4;
        int maxChunkX = (int) Math.ceil(box.f_82291_) - 1 >> 4;
        int minChunkZ = (int) Math.floor(box.f_82290_) >> 4;
        int maxChunkZ = (int) Math.ceil(box.f_82293_) - 1 >> 4;
        // Tier value 1 is counted in slot 0, value 2 in slot 1 and value 3 in slot 2.
        int[] tiers = new int[3];
        int errors = 0;
        int unloaded = 0;
        int containers = 0;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            if (chunk == null) {
                unloaded++;
                continue;
            }
            for (Map.Entry<BlockPos, BlockEntity> entry : chunk.m_62954_().entrySet()) {
                BlockPos pos = entry.getKey();
                // A block counts only if its centre, the position plus 0.5 on each axis, lies
                // inside the box.
                if (!box.m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                        pos.m_123343_() + 0.5)) continue;
                CompoundTag marker = entry.getValue().getPersistentData()
                        .m_128469_("GoeticLegacyWorkshop");
                // Block entities with no workshop tag are not markers and are skipped without
                // being counted.
                if (marker.m_128456_()) continue;
                // Every tagged entity counts toward markers, including ones that turn out to be
                // errors.
                containers++;
                // A marker needs schema 2 and type loot_container. Anything else is counted as one
                // error, and the tier and chest checks are skipped for it.
                if (marker.m_128451_("MarkerSchema") != 2
                        || !"loot_container".equals(marker.m_128461_("MarkerType"))) {
                    errors++;
                    continue;
                }
                try {
                    // An unknown tier value is caught as IllegalArgumentException, counted as an
                    // error, and the chest check still runs.
                    tiers[LootTier.fromValue(marker.m_128451_("LootTier")).value() - 1]++;
                } catch (IllegalArgumentException exception) {
                    errors++;
                }
                BlockState state = level.m_8055_(pos);
                // If the block state has the chest-type property and it is not SINGLE, the
                // container is half of a double chest and adds an error. A marker with a bad tier
                // can therefore add two errors.
                if (state.m_61138_(ChestBlock.f_51479_)
                        && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) errors++;
            }
        }
        BlockPos anchor = WorkshopToolState.anchor(tool);
        // The anchor must exist and also lie within the tool's selection.
        boolean anchorValid = anchor != null && WorkshopToolState.contains(tool, anchor);
        return new Report(tiers[0], tiers[1], tiers[2], containers, errors, unloaded, anchorValid);
    }

    public record Report(int tier1, int tier2, int tier3, int markers, int errors,
            int unloadedChunks, boolean anchorValid) {
        /**
         * Ready requires a valid anchor, zero errors and no unloaded chunks.
         */
        public boolean ready() { return anchorValid && errors == 0 && unloadedChunks == 0; }
    }
}

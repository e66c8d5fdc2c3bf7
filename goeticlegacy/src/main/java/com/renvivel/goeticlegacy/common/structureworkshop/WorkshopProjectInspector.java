/*
 * Scans the chunks covered by the tool's selected box and examines every block entity whose block
 * centre falls inside it. Block entities carrying the workshop persistent tag are counted as
 * markers. Valid loot markers are sorted into three tier counters, and malformed markers add to an
 * error count. Chunks for which no chunk object is returned are counted instead of scanned. The
 * result is a Report, whose ready() requires the stored anchor to be inside the box, no errors and
 * no unloaded chunks.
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

/**
 * Counts marker block entities inside the selected box, by loot tier, along with marker errors
 * and unloaded chunks.
 */
public final class WorkshopProjectInspector {
    private WorkshopProjectInspector() {
    }

    /**
     * With no bounds, the report is all zeros and anchorValid is false, so ready() returns false.
     */
    public static Report inspect(ServerLevel level, ItemStack tool) {
        AABB bounds = WorkshopToolState.bounds(tool);
        if (bounds == null) {
            return new Report(0, 0, 0, 0, 0, 0, false);
        }

        // The minimum edge is floored and the maximum edge is taken as ceil minus 1, then both are
        // shifted right by 4 to get chunk coordinates. A box from x -1.5 to 32.0 covers chunk
        // columns -1 (-2 >> 4) to 1 (31 >> 4). Chunk 2 is skipped because 32.0 is the outer edge.
        int minChunkX = (int) Math.floor(bounds.f_82288_) >> 4;
        int maxChunkX = ((int) Math.ceil(bounds.f_82291_) - 1) >> 4;
        int minChunkZ = (int) Math.floor(bounds.f_82290_) >> 4;
        int maxChunkZ = ((int) Math.ceil(bounds.f_82293_) - 1) >> 4;

        int[] tiers = new int[3];
        int markers = 0;
        int errors = 0;
        int unloaded = 0;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                // Markers in a skipped chunk are not counted. Any such chunk makes ready() false.
                if (chunk == null) {
                    unloaded++;
                    continue;
                }
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.m_62954_().entrySet()) {
                    BlockPos pos = entry.getKey();
                    // The test uses the block's centre point, pos + 0.5 on each axis, so a block
                    // is included by its middle and not by its edges.
                    if (!bounds.m_82393_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D)) {
                        continue;
                    }
                    CompoundTag tag = entry.getValue()
                            .getPersistentData()
                            .m_128469_("GoeticLegacyWorkshop");
                    // Block entities whose workshop tag passes this test are skipped before the
                    // marker counter moves, so they add nothing to any total.
                    if (tag.m_128456_()) {
                        continue;
                    }
                    markers++;
                    // A marker counts toward a tier only when its schema is 2 and its type is
                    // "loot_container". Any other marker adds one error and is not checked
                    // further.
                    if (tag.m_128451_("MarkerSchema") != 2
                            || !"loot_container".equals(tag.m_128461_("MarkerType"))) {
                        errors++;
                        continue;
                    }
                    try {
                        // The tier value minus one picks the counter, so tier 2 increments
                        // tiers[1]. A tier rejected by fromValue adds an error, and the chest
                        // check below still runs.
                        tiers[LootTier.fromValue(tag.m_128451_("LootTier")).value() - 1]++;
                    } catch (IllegalArgumentException exception) {
                        errors++;
                    }
                    // Double chests are not allowed as loot markers
                    BlockState state = level.m_8055_(pos);
                    // Blocks without the chest-type property pass this check. A marker with a bad
                    // tier that is also a double chest adds two errors.
                    if (state.m_61138_(ChestBlock.f_51479_)
                            && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                        errors++;
                    }
                }
            }
        }

        BlockPos anchor = WorkshopToolState.anchor(tool);
        // The anchor counts as valid only if one is set and the tool reports it inside its own
        // box.
        boolean anchorInside = anchor != null && WorkshopToolState.contains(tool, anchor);
        return new Report(tiers[0], tiers[1], tiers[2], markers, errors, unloaded, anchorInside);
    }

    public record Report(
            int tier1,
            int tier2,
            int tier3,
            int markers,
            int errors,
            int unloadedChunks,
            boolean anchorValid
    ) {
        /**
         * All three conditions are needed. A clean scan with an unloaded chunk, or with the anchor
         * outside the box, is not ready.
         */
        public boolean ready() {
            return anchorValid && errors == 0 && unloadedChunks == 0;
        }
    }
}

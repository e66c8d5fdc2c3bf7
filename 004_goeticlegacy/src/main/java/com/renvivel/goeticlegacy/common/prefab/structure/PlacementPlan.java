/*
 * Holds a validated, unmodifiable set of block and entity placements with a bounding box, and
 * returns the blocks sorted by height.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Immutable validated placement plan. */
public record PlacementPlan(List<PlannedBlock> blocks, List<PlannedEntity> entities, BoundingBox bounds) {

    /**
     * Rejects two blocks with the same source index, two blocks at the same world position, and
     * any block outside bounds. Entities are checked only for duplicate source indexes, not
     * bounds. The lists are copied first, so later changes by the caller cannot bypass these
     * checks.
     */
    public PlacementPlan {
        blocks = List.copyOf(blocks);
        entities = List.copyOf(entities);
        Objects.requireNonNull(bounds, "bounds");
        Set<Integer> blockSources = new HashSet<>();
        Set<BlockPos> blockPositions = new HashSet<>();
        for (PlannedBlock block : blocks) {
            if (!blockSources.add(block.sourceIndex())) throw new IllegalArgumentException(
                    "Duplicate block sourceIndex: " + block.sourceIndex());
            if (!blockPositions.add(block.worldPos())) throw new IllegalArgumentException(
                    "Multiple blocks target " + block.worldPos());
            if (!bounds.m_71051_(block.worldPos())) throw new IllegalArgumentException(
                    "Block outside plan bounds: " + block.worldPos());
        }
        Set<Integer> entitySources = new HashSet<>();
        for (PlannedEntity entity : entities) {
            if (!entitySources.add(entity.sourceIndex())) throw new IllegalArgumentException(
                    "Duplicate entity sourceIndex: " + entity.sourceIndex());
        }
    }

    public List<PlannedBlock> blocksBottomUp() {
        // Builds a new list on each call; the stable sort keeps blocks of equal Y in stored order.
        return blocks.stream().sorted(Comparator.comparingInt(block -> block.worldPos().m_123342_())).toList();
    }

    /**
     * Highest Y comes first. Ties still keep stored order, because reversing the comparator does
     * not reverse equal elements.
     */
    public List<PlannedBlock> blocksTopDown() {
        return blocks.stream().sorted(Comparator.comparingInt(
                (PlannedBlock block) -> block.worldPos().m_123342_()).reversed()).toList();
    }
}

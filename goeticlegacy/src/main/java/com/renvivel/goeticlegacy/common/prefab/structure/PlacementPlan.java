/*
 * Immutable set of blocks and entities to place within a bounding box, checked when built. Block
 * source indexes and target positions must be unique, and every block must lie inside the bounds.
 * Entities need only unique source indexes and are not checked against the bounds.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record PlacementPlan(
        List<PlannedBlock> blocks,
        List<PlannedEntity> entities,
        BoundingBox bounds) {

    public PlacementPlan {
        // Copying keeps the plan unaffected by later changes to the caller's lists; List.copyOf
        // also rejects null elements.
        blocks = List.copyOf(blocks);
        entities = List.copyOf(entities);
        Objects.requireNonNull(bounds, "bounds");
        Set<Integer> blockIndexes = new HashSet<>();
        Set<BlockPos> positions = new HashSet<>();
        for (PlannedBlock block : blocks) {
            if (!blockIndexes.add(block.sourceIndex()))
                throw new IllegalArgumentException("Duplicate block sourceIndex: " + block.sourceIndex());
            if (!positions.add(block.worldPos()))
                throw new IllegalArgumentException("Multiple blocks target " + block.worldPos());
            // BoundingBox containment is inclusive at both ends, so a block on the max corner
            // still passes.
            if (!bounds.m_71051_(block.worldPos()))
                throw new IllegalArgumentException("Block outside plan bounds: " + block.worldPos());
        }
        Set<Integer> entityIndexes = new HashSet<>();
        for (PlannedEntity entity : entities) {
            if (!entityIndexes.add(entity.sourceIndex()))
                throw new IllegalArgumentException("Duplicate entity sourceIndex: " + entity.sourceIndex());
        }
    }

    /**
     * Both sorts are stable, so blocks sharing a Y keep their list order in either direction.
     */
    public List<PlannedBlock> blocksBottomUp() {
        return blocks.stream().sorted(Comparator.comparingInt(block -> block.worldPos().m_123342_())).toList();
    }

    public List<PlannedBlock> blocksTopDown() {
        return blocks.stream()
                .sorted(Comparator.comparingInt((PlannedBlock block) -> block.worldPos().m_123342_()).reversed())
                .toList();
    }
}

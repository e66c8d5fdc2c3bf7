/*
 * Describes one rectangular part of a stored structure: its index, origin, size, content blob and
 * counts of blocks, block entities and entities. The constructor rejects a negative index or
 * count, null fields, a non-positive size, and more block entities than blocks; placement within
 * the whole is checked by StructureManifest.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public record StructurePiece(int index, BlockPos origin, Vec3i size, StructureRef.Blob content,
                             int blockCount, int blockEntityCount, int entityCount) {
    public StructurePiece {
        if (index < 0) {
            throw new IllegalArgumentException("index must be non-negative");
        }
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(size, "size");
        Objects.requireNonNull(content, "content");
        if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
            throw new IllegalArgumentException("piece size must be positive");
        }
        if (blockCount < 0 || blockEntityCount < 0 || entityCount < 0) {
            throw new IllegalArgumentException("piece counts must be non-negative");
        }
        if (blockEntityCount > blockCount) {
            throw new IllegalArgumentException("blockEntityCount exceeds blockCount");
        }
    }
}

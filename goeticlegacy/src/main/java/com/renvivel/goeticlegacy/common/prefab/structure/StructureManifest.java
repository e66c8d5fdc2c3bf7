/*
 * Describes a stored structure as a format version, an overall size and a list of pieces,
 * validated at construction. Only version 1 is accepted, the size must be positive on every axis,
 * pieces are reordered by index, indexes must be unique but need not be contiguous, and each piece
 * must lie wholly within the manifest. singlePiece builds the common case of one piece at index 0
 * filling the whole size.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public record StructureManifest(int formatVersion, Vec3i size, List<StructurePiece> pieces) {
    public static final int CURRENT_VERSION = 1;

    public StructureManifest {
        if (formatVersion != CURRENT_VERSION) {
            throw new IllegalArgumentException("unsupported manifest version: " + formatVersion);
        }
        Objects.requireNonNull(size, "size");
        if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
            throw new IllegalArgumentException("manifest size must be positive");
        }
        // The sorted list replaces the given one, so the record holds pieces in ascending index
        // order.
        pieces = pieces.stream().sorted(Comparator.comparingInt(StructurePiece::index)).toList();
        Set<Integer> indexes = new HashSet<>();
        for (StructurePiece piece : pieces) {
            if (!indexes.add(piece.index())) {
                throw new IllegalArgumentException("duplicate piece index: " + piece.index());
            }
            BlockPos min = piece.origin();
            // Long sums keep origin plus size from overflowing; a piece may end exactly at the
            // edge, so with size 16, origin 8 and width 8 pass while origin 9 fails.
            long maxX = (long) min.m_123341_() + piece.size().m_123341_();
            long maxY = (long) min.m_123342_() + piece.size().m_123342_();
            long maxZ = (long) min.m_123343_() + piece.size().m_123343_();
            if (min.m_123341_() < 0 || min.m_123342_() < 0 || min.m_123343_() < 0
                    || maxX > size.m_123341_() || maxY > size.m_123342_() || maxZ > size.m_123343_()) {
                throw new IllegalArgumentException("piece outside manifest bounds: " + piece.index());
            }
        }
    }

    public static StructureManifest singlePiece(Vec3i size, StructureRef.Blob blob,
                                                int blocks, int blockEntities, int entities) {
        return new StructureManifest(CURRENT_VERSION, size, List.of(new StructurePiece(
                0, BlockPos.f_121853_, size, blob, blocks, blockEntities, entities)));
    }
}

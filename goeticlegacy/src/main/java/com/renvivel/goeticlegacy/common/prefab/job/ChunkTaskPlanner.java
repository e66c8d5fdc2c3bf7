/*
 * Splits a structure operation into per-chunk tasks by working out which chunks each piece touches
 * after the transform. plan estimates the chunks from the transformed corners of each piece's box.
 * planExact reads every block and entity position from each piece's NBT, and it can also add empty
 * tasks for every chunk in the transformed bounds. Both build a map from chunk to piece indexes,
 * then number the tasks from 0 in sorted chunk order. Every task starts PENDING with no snapshot,
 * zero cursors and zero retries.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public final class ChunkTaskPlanner {
    private ChunkTaskPlanner() {
    }

    public static List<ChunkTaskRecord> plan(UUID operationId, StructureManifest manifest,
                                             StructureTransform transform) {
        // The transform must have been built for this manifest's size, or the world positions
        // would be wrong.
        if (!manifest.size().equals(transform.sourceSize())) {
            throw new IllegalArgumentException("manifest and transform sizes differ");
        }

        Map<ChunkPos, List<Integer>> inputs = new LinkedHashMap<>();
        for (StructurePiece piece : manifest.pieces()) {
            BlockPos min = piece.origin();
            BlockPos max = min.m_7918_(
                piece.size().m_123341_() - 1,
                piece.size().m_123342_() - 1,
                piece.size().m_123343_() - 1
            );
            // Starting each extreme at the opposite int limit lets the first transformed corner
            // set all four values.
            int minChunkX = Integer.MAX_VALUE;
            int maxChunkX = Integer.MIN_VALUE;
            int minChunkZ = Integer.MAX_VALUE;
            int maxChunkZ = Integer.MIN_VALUE;
            // Chunk range spanned by the transformed corners of the piece
            for (int x : new int[]{ min.m_123341_(), max.m_123341_() }) {
                for (int z : new int[]{ min.m_123343_(), max.m_123343_() }) {
                    for (int y : new int[]{ min.m_123342_(), max.m_123342_() }) {
                        BlockPos world = transform.transformBlock(new BlockPos(x, y, z));
                        // An arithmetic shift by 4 floors division by 16, so block -1 maps to
                        // chunk -1, 15 to chunk 0 and 31 to chunk 1.
                        int cx = world.m_123341_() >> 4;
                        int cz = world.m_123343_() >> 4;
                        minChunkX = Math.min(minChunkX, cx);
                        maxChunkX = Math.max(maxChunkX, cx);
                        minChunkZ = Math.min(minChunkZ, cz);
                        maxChunkZ = Math.max(maxChunkZ, cz);
                    }
                }
            }
            // Every chunk in the rectangle between the extreme corner chunks receives this piece's
            // index; each piece adds a chunk only once here.
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                    inputs.computeIfAbsent(new ChunkPos(cx, cz), ignored -> new ArrayList<>())
                        .add(piece.index());
                }
            }
        }

        // Sorting on the first ChunkPos field and then the second gives the same set of chunks the
        // same task indexes, whatever order the pieces were visited in.
        List<Map.Entry<ChunkPos, List<Integer>>> ordered = inputs.entrySet().stream()
            .sorted(Comparator.<Map.Entry<ChunkPos, List<Integer>>>comparingInt(e -> e.getKey().f_45578_)
                .thenComparingInt(e -> e.getKey().f_45579_))
            .toList();
        List<ChunkTaskRecord> result = new ArrayList<>(ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            Map.Entry<ChunkPos, List<Integer>> entry = ordered.get(i);
            // Uses the shorthand constructor: no snapshot, cursor 0, retry count 0, empty error,
            // finalizeCursor 0 and no conflicts.
            result.add(new ChunkTaskRecord(
                operationId, i, entry.getKey(), entry.getValue(),
                ChunkTaskPhase.PENDING, null, 0, 0, ""
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Exact planning without the full-scope pass, so only chunks that actually receive a block or
     * entity get tasks.
     */
    public static List<ChunkTaskRecord> planExact(UUID operationId, StructureManifest manifest,
                                                  StructureTransform transform,
                                                  Function<StructureRef.Blob, CompoundTag> pieceLoader) {
        return planExact(operationId, manifest, transform, pieceLoader, false);
    }

    public static List<ChunkTaskRecord> planExact(UUID operationId, StructureManifest manifest,
                                                  StructureTransform transform,
                                                  Function<StructureRef.Blob, CompoundTag> pieceLoader,
                                                  boolean includeFullScope) {
        if (!manifest.size().equals(transform.sourceSize())) {
            throw new IllegalArgumentException("manifest and transform sizes differ");
        }
        Map<ChunkPos, List<Integer>> inputs = new LinkedHashMap<>();
        for (StructurePiece piece : manifest.pieces()) {
            // Each piece's content blob must load, or planning stops with that blob's id in the
            // message.
            CompoundTag nbt = pieceLoader.apply(piece.content());
            if (nbt == null) {
                throw new IllegalArgumentException("missing piece " + piece.content().blobId());
            }
            ListTag blocks = nbt.m_128437_("blocks", 10);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag block = blocks.m_128728_(i);
                // A block position is relative to its piece; it is shifted by the piece origin,
                // transformed to world space, and then mapped to its chunk.
                BlockPos piecePos = readIntPosition(block, "pos");
                int[] p = {piecePos.m_123341_(), piecePos.m_123342_(), piecePos.m_123343_()};
                BlockPos local = piece.origin().m_7918_(p[0], p[1], p[2]);
                BlockPos world = transform.transformBlock(local);
                ChunkPos chunk = new ChunkPos(world);
                List<Integer> pieces = inputs.computeIfAbsent(chunk, ignored -> new ArrayList<>());
                // Many blocks share a chunk, so the contains check records each piece only once
                // per chunk.
                if (!pieces.contains(piece.index())) {
                    pieces.add(piece.index());
                }
            }
            ListTag entities = nbt.m_128437_("entities", 10);
            for (int i = 0; i < entities.size(); i++) {
                ListTag pos = entities.m_128728_(i).m_128437_("pos", 6);
                // An entity position must have exactly three components.
                if (pos.size() != 3) {
                    throw new IllegalArgumentException("invalid piece entity pos");
                }
                // Entity positions are fractional: they are shifted by the piece origin,
                // transformed as a point, and converted to a block position before the chunk is
                // found.
                Vec3 local = new Vec3(
                    pos.m_128772_(0) + piece.origin().m_123341_(),
                    pos.m_128772_(1) + piece.origin().m_123342_(),
                    pos.m_128772_(2) + piece.origin().m_123343_()
                );
                Vec3 world = transform.transformPoint(local);
                ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(world));
                List<Integer> pieces = inputs.computeIfAbsent(chunk, ignored -> new ArrayList<>());
                if (!pieces.contains(piece.index())) {
                    pieces.add(piece.index());
                }
            }
        }
        // Adds an entry with an empty piece list for every chunk inside the transformed bounds
        // that has none yet; chunks that already have lists keep them unchanged.
        if (includeFullScope) {
            BoundingBox bounds = StructureBounds.transformed(transform);
            // The bounds' min and max coordinates are shifted to chunk coordinates, and both ends
            // of each range are included.
            for (int chunkX = bounds.m_162395_() >> 4; chunkX <= bounds.m_162399_() >> 4; chunkX++) {
                for (int chunkZ = bounds.m_162398_() >> 4; chunkZ <= bounds.m_162401_() >> 4; chunkZ++) {
                    inputs.computeIfAbsent(new ChunkPos(chunkX, chunkZ), ignored -> new ArrayList<>());
                }
            }
        }
        return records(operationId, inputs);
    }

    private static BlockPos readIntPosition(CompoundTag owner, String key) {
        // The compact three-int array form is tried first; an array of any other length falls
        // through to the list form below.
        if (owner.m_128425_(key, 11)) {
            int[] values = owner.m_128465_(key);
            if (values.length == 3) {
                return new BlockPos(values[0], values[1], values[2]);
            }
        }
        ListTag values = owner.m_128437_(key, 3);
        // The list form must hold exactly three entries, or the block entry is rejected.
        if (values.size() != 3) {
            throw new IllegalArgumentException("invalid piece block " + key);
        }
        return new BlockPos(values.m_128763_(0), values.m_128763_(1), values.m_128763_(2));
    }

    /**
     * Shared numbering step: it uses the same sort and PENDING defaults as the loop in plan.
     */
    private static List<ChunkTaskRecord> records(UUID operationId, Map<ChunkPos, List<Integer>> inputs) {
        List<Map.Entry<ChunkPos, List<Integer>>> ordered = inputs.entrySet().stream()
            .sorted(Comparator.<Map.Entry<ChunkPos, List<Integer>>>comparingInt(e -> e.getKey().f_45578_)
                .thenComparingInt(e -> e.getKey().f_45579_))
            .toList();
        List<ChunkTaskRecord> result = new ArrayList<>(ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            Map.Entry<ChunkPos, List<Integer>> entry = ordered.get(i);
            result.add(new ChunkTaskRecord(
                operationId, i, entry.getKey(), entry.getValue(),
                ChunkTaskPhase.PENDING, null, 0, 0, ""
            ));
        }
        return List.copyOf(result);
    }
}

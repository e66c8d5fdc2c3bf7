/*
 * Turns a structure manifest plus a placement transform into one pending task record per world
 * chunk the structure touches, each listing the indexes of the pieces that land in that chunk.
 * plan estimates coverage from each piece's transformed corners, while planExact loads every
 * piece's stored data and maps each block and entity position, optionally adding every chunk
 * inside the transformed structure bounds. Both collect chunks in a map, then order them by chunk
 * coordinates and number the tasks from 0 in that order, so a task's index matches its position in
 * the returned unmodifiable list.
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

    /**
     * Coarse planner: a piece is assigned to every chunk in the rectangle spanned by its
     * transformed corners, so it may be listed for chunks in that rectangle where none of its
     * blocks end up. Throws IllegalArgumentException when the manifest size and the transform's
     * source size differ.
     */
    public static List<ChunkTaskRecord> plan(UUID operationId, StructureManifest manifest,
            StructureTransform transform) {
        if (!manifest.size().equals(transform.sourceSize())) {
            throw new IllegalArgumentException("manifest and transform sizes differ");
        }
        Map<ChunkPos, List<Integer>> inputs = new LinkedHashMap<>();
        for (StructurePiece piece : manifest.pieces()) {
            BlockPos min = piece.origin();
            BlockPos max = min.m_7918_(piece.size().m_123341_() - 1, piece.size().m_123342_() - 1, piece.size().m_123343_() - 1);
            // The extremes start inverted so that the first transformed corner sets both bounds on
            // each axis.
            int minChunkX = Integer.MAX_VALUE;
            int maxChunkX = Integer.MIN_VALUE;
            int minChunkZ = Integer.MAX_VALUE;
            int maxChunkZ = Integer.MIN_VALUE;
            // Transform every corner of the piece to find the chunk range it covers
            for (int x : new int[]{min.m_123341_(), max.m_123341_()}) {
                for (int z : new int[]{min.m_123343_(), max.m_123343_()}) {
                    for (int y : new int[]{min.m_123342_(), max.m_123342_()}) {
                        BlockPos world = transform.transformBlock(new BlockPos(x, y, z));
                        // Shifting right by 4 floors to the 16-block chunk coordinate, negatives
                        // included: a coordinate of 40 gives chunk 2, and -1 gives chunk -1 rather
                        // than 0.
                        int cx = world.m_123341_() >> 4;
                        int cz = world.m_123343_() >> 4;
                        minChunkX = Math.min(minChunkX, cx);
                        maxChunkX = Math.max(maxChunkX, cx);
                        minChunkZ = Math.min(minChunkZ, cz);
                        maxChunkZ = Math.max(maxChunkZ, cz);
                    }
                }
            }
            // Every chunk in the inclusive rectangle gets this piece; corners reaching x chunks 0
            // to 2 and z chunk 1 only add it to three chunks. A piece reaches each chunk once
            // here, so the lists hold no repeats.
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                    inputs.computeIfAbsent(new ChunkPos(cx, cz), ignored -> new ArrayList<>()).add(piece.index());
                }
            }
        }
        // Sorting by the first ChunkPos coordinate field, then the second, makes task numbering
        // independent of the manifest's piece order.
        List<Map.Entry<ChunkPos, List<Integer>>> ordered = inputs.entrySet().stream()
                .sorted(Comparator.<Map.Entry<ChunkPos, List<Integer>>>comparingInt(e -> e.getKey().f_45578_)
                        .thenComparingInt(e -> e.getKey().f_45579_))
                .toList();
        List<ChunkTaskRecord> result = new ArrayList<>(ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            Map.Entry<ChunkPos, List<Integer>> entry = ordered.get(i);
            // New tasks start PENDING with no snapshot, cursor 0, retry count 0 and an empty
            // error; the record constructor replaces each piece list with a sorted, duplicate-free
            // copy.
            result.add(new ChunkTaskRecord(operationId, i, entry.getKey(), entry.getValue(), ChunkTaskPhase.PENDING,
                    null, 0, 0, ""));
        }
        return List.copyOf(result);
    }

    public static List<ChunkTaskRecord> planExact(UUID operationId, StructureManifest manifest,
            StructureTransform transform,
            Function<StructureRef.Blob, CompoundTag> pieceLoader) {
        return planExact(operationId, manifest, transform, pieceLoader, false);
    }

    /**
     * Exact planner: the loader must return stored data for every piece's content blob, or an
     * IllegalArgumentException names the missing blob id. A piece whose data holds no blocks and
     * no entities adds no chunks, though includeFullScope can still add empty ones.
     */
    public static List<ChunkTaskRecord> planExact(UUID operationId, StructureManifest manifest,
            StructureTransform transform, Function<StructureRef.Blob, CompoundTag> pieceLoader,
            boolean includeFullScope) {
        if (!manifest.size().equals(transform.sourceSize())) {
            throw new IllegalArgumentException("manifest and transform sizes differ");
        }
        Map<ChunkPos, List<Integer>> inputs = new LinkedHashMap<>();
        for (StructurePiece piece : manifest.pieces()) {
            CompoundTag nbt = pieceLoader.apply(piece.content());
            if (nbt == null) {
                throw new IllegalArgumentException("missing piece " + piece.content().blobId());
            }
            // 10 = compound tag
            ListTag blocks = nbt.m_128437_("blocks", 10);
            // Each stored block position is local to its piece, so the piece origin is added
            // before transforming into world coordinates.
            for (int i = 0; i < blocks.size(); i++) {
                BlockPos pos = readIntPosition(blocks.m_128728_(i), "pos");
                BlockPos world = transform.transformBlock(piece.origin().m_7918_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
                ChunkPos chunk = new ChunkPos(world);
                List<Integer> pieces = inputs.computeIfAbsent(chunk, ignored -> new ArrayList<>());
                // The contains check keeps a piece listed once per chunk even when many of its
                // blocks share that chunk.
                if (!pieces.contains(piece.index())) {
                    pieces.add(piece.index());
                }
            }
            ListTag entities = nbt.m_128437_("entities", 10);
            for (int i = 0; i < entities.size(); i++) {
                // 6 = double tag
                ListTag pos = entities.m_128728_(i).m_128437_("pos", 6);
                if (pos.size() != 3) {
                    throw new IllegalArgumentException("invalid piece entity pos");
                }
                // Entity positions are fractional; they are shifted by the piece origin,
                // transformed as points, then converted to a block position and its chunk, so an
                // entity can put its piece into a chunk that none of its blocks reach.
                Vec3 local = new Vec3(pos.m_128772_(0) + piece.origin().m_123341_(),
                        pos.m_128772_(1) + piece.origin().m_123342_(),
                        pos.m_128772_(2) + piece.origin().m_123343_());
                Vec3 world = transform.transformPoint(local);
                ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(world));
                List<Integer> pieces = inputs.computeIfAbsent(chunk, ignored -> new ArrayList<>());
                if (!pieces.contains(piece.index())) {
                    pieces.add(piece.index());
                }
            }
        }
        // Full scope adds an empty piece list for each chunk in the transformed bounds that is not
        // already present, so every chunk of the footprint gets a task even where nothing is
        // placed.
        if (includeFullScope) {
            BoundingBox bounds = StructureBounds.transformed(transform);
            for (int chunkX = bounds.m_162395_() >> 4; chunkX <= bounds.m_162399_() >> 4; chunkX++) {
                for (int chunkZ = bounds.m_162398_() >> 4; chunkZ <= bounds.m_162401_() >> 4; chunkZ++) {
                    inputs.computeIfAbsent(new ChunkPos(chunkX, chunkZ), ignored -> new ArrayList<>());
                }
            }
        }
        return records(operationId, inputs);
    }

    /**
     * Accepts a position stored either as a three-element int array or as a list of ints; an int
     * array of another length falls through to the list form, and anything other than exactly
     * three list entries throws IllegalArgumentException.
     */
    private static BlockPos readIntPosition(CompoundTag owner, String key) {
        // 11 = int array tag, 3 = int tag
        if (owner.m_128425_(key, 11)) {
            int[] values = owner.m_128465_(key);
            if (values.length == 3) {
                return new BlockPos(values[0], values[1], values[2]);
            }
        }
        ListTag values = owner.m_128437_(key, 3);
        if (values.size() != 3) {
            throw new IllegalArgumentException("invalid piece block " + key);
        }
        return new BlockPos(values.m_128763_(0), values.m_128763_(1), values.m_128763_(2));
    }

    /**
     * Task indexes follow the sorted chunk order: chunks (1,0), (0,5) and (0,2), given as first
     * and second coordinate, become task 0 for (0,2), task 1 for (0,5) and task 2 for (1,0).
     */
    private static List<ChunkTaskRecord> records(UUID operationId, Map<ChunkPos, List<Integer>> inputs) {
        List<Map.Entry<ChunkPos, List<Integer>>> ordered = inputs.entrySet().stream()
                .sorted(Comparator.<Map.Entry<ChunkPos, List<Integer>>>comparingInt(e -> e.getKey().f_45578_)
                        .thenComparingInt(e -> e.getKey().f_45579_))
                .toList();
        List<ChunkTaskRecord> result = new ArrayList<>(ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            Map.Entry<ChunkPos, List<Integer>> entry = ordered.get(i);
            result.add(new ChunkTaskRecord(operationId, i, entry.getKey(), entry.getValue(), ChunkTaskPhase.PENDING,
                    null, 0, 0, ""));
        }
        return List.copyOf(result);
    }
}

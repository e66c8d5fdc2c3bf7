/*
 * Turns a structure manifest plus a placement transform into an ordered, unmodifiable list of
 * per-chunk PENDING task records, one for each chunk the placed structure touches, each listing
 * the piece indices that chunk needs. plan works from each piece's box: it transforms the eight
 * corners and covers the chunk rectangle between them. planExact loads every piece's NBT and maps
 * each stored block and entity position, and can also add empty tasks for the rest of the
 * transformed bounds. Both first check that the manifest size matches the transform's source size,
 * and both number tasks by their place after sorting chunks by X, then Z.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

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

/**
 * 将结构 manifest 投影为按区块划分的任务。
 * <p>
 * 规划器使用所有变换后的角点计算区块范围，而不仅仅是源边界的角点。
 */
public final class ChunkTaskPlanner {
    private ChunkTaskPlanner() {}

    /**
     * 按每个 piece 变换后的包围盒构建一个操作的有序任务记录。
     *
     * @param operationId 部署操作标识
     * @param manifest    源 manifest
     * @param transform   放置时使用的变换
     * @return 按区块 X、再按 Z 排序的任务记录
     */

    public static List<ChunkTaskRecord> plan(UUID operationId, StructureManifest manifest, StructureTransform transform) {
        // A transform built for a different source size would put the corners in the wrong places,
        // so a mismatch is rejected with IllegalArgumentException before any piece is read.
        if (!manifest.size().equals(transform.sourceSize())) {
            throw new IllegalArgumentException("manifest and transform sizes differ");
        }
        // Per-chunk lists of piece indices; the order of keys here does not matter because they
        // are sorted below.
        Map<ChunkPos, List<Integer>> inputs = new LinkedHashMap<>();
        for (StructurePiece piece : manifest.pieces()) {
            BlockPos min = piece.origin();
            // The minus one makes max the piece's last block rather than one past it: a piece at
            // x=0 with width 16 ends at x=15, so it stays in chunk 0 instead of spilling into
            // chunk 1.
            BlockPos max = min.m_7918_(
                    piece.size().m_123341_() - 1, piece.size().m_123342_() - 1, piece.size().m_123343_() - 1);
            // The sentinels start inverted so that the first transformed corner sets both bounds
            // of each range.
            int minChunkX = Integer.MAX_VALUE;
            int maxChunkX = Integer.MIN_VALUE;
            int minChunkZ = Integer.MAX_VALUE;
            int maxChunkZ = Integer.MIN_VALUE;
            // All eight corners are transformed because a rotation or mirror can move any of them
            // to an extreme; only the world X and Z then count for the chunk range.
            for (int x : new int[]{min.m_123341_(), max.m_123341_()}) {
                for (int z : new int[]{min.m_123343_(), max.m_123343_()}) {
                    for (int y : new int[]{min.m_123342_(), max.m_123342_()}) {
                        BlockPos world = transform.transformBlock(new BlockPos(x, y, z));
                        // Shifting right by 4 is a floor division by 16 that also holds for
                        // negatives: x=-1 gives chunk -1, x=15 gives 0 and x=16 gives 1.
                        int cx = world.m_123341_() >> 4;
                        int cz = world.m_123343_() >> 4;
                        minChunkX = Math.min(minChunkX, cx);
                        maxChunkX = Math.max(maxChunkX, cx);
                        minChunkZ = Math.min(minChunkZ, cz);
                        maxChunkZ = Math.max(maxChunkZ, cz);
                    }
                }
            }
            // Every chunk in the inclusive rectangle gets the piece, even one the piece only clips
            // at a corner. Each chunk appears once in this loop, so a piece adds its index at most
            // once per chunk.
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                    // 每个被覆盖的区块按 manifest 顺序记录该 piece。
                    inputs.computeIfAbsent(new ChunkPos(cx, cz), ignored -> new ArrayList<>()).add(piece.index());
                }
            }
        }
        // 按区块 X、再按 Z 排序。
        List<Map.Entry<ChunkPos, List<Integer>>> ordered = inputs.entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<ChunkPos, List<Integer>> e) -> e.getKey().f_45578_)
                        .thenComparingInt(e -> e.getKey().f_45579_))
                .toList();
        List<ChunkTaskRecord> result = new ArrayList<>(ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            Map.Entry<ChunkPos, List<Integer>> entry = ordered.get(i);
            // The task index is the chunk's position in the sorted order, so index 0 has the
            // smallest X and, among ties, the smallest Z. Every record starts PENDING, with the
            // remaining fields at null, zero or empty.
            result.add(new ChunkTaskRecord(operationId, i, entry.getKey(), entry.getValue(),
                    ChunkTaskPhase.PENDING, null, 0, 0, ""));
        }
        // Callers receive an unmodifiable list.
        return List.copyOf(result);
    }

    /**
     * @param pieceLoader 按 blob 引用加载每个 piece 的 NBT
     * @see #planExact(UUID, StructureManifest, StructureTransform, Function, boolean)
     */
    public static List<ChunkTaskRecord> planExact(
            UUID operationId,
            StructureManifest manifest,
            StructureTransform transform,
            Function<StructureRef.Blob, CompoundTag> pieceLoader) {
        // Delegates with includeFullScope false, so only chunks holding at least one block or
        // entity get a task.
        return planExact(operationId, manifest, transform, pieceLoader, false);
    }

    /**
     * 根据 piece 中实际的方块和实体位置计算区块任务。
     * <p>
     * 源坐标加上 piece 原点后，经 {@link StructureTransform} 变换到世界坐标。
     * </p>
     * @param includeFullScope 为 true 时，同时为变换后完整包围盒覆盖的所有区块生成任务
     */
    public static List<ChunkTaskRecord> planExact(
            UUID operationId,
            StructureManifest manifest,
            StructureTransform transform,
            Function<StructureRef.Blob, CompoundTag> pieceLoader,
            boolean includeFullScope) {
        if (!manifest.size().equals(transform.sourceSize())) {
            throw new IllegalArgumentException("manifest and transform sizes differ");
        }
        // Keyed by the chunk's packed long, which avoids creating a ChunkPos object for every
        // block.
        Long2ObjectOpenHashMap<List<Integer>> inputs = new Long2ObjectOpenHashMap<>();
        // One mutable position is reused for every block. readIntPosition overwrites all three
        // coordinates each time, so nothing carries over from the previous entry.
        var localBlock = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (StructurePiece piece : manifest.pieces()) {
            CompoundTag nbt = pieceLoader.apply(piece.content());
            // A loader that cannot supply a piece fails the whole plan, rather than producing
            // tasks that leave out that piece's contents.
            if (nbt == null) {
                throw new IllegalArgumentException("missing piece " + piece.content().blobId());
            }
            ListTag blocks = nbt.m_128437_("blocks", 10);
            for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
                readIntPosition(blocks.m_128728_(blockIndex), localBlock);
                // piece 内坐标先加上 piece 原点，再变换到世界坐标。
                BlockPos world = transform.transformBlock(localBlock.m_122193_(piece.origin()));
                addPiece(inputs, world, piece.index());
            }
            ListTag entities = nbt.m_128437_("entities", 10);
            for (int i = 0; i < entities.size(); i++) {
                ListTag pos = entities.m_128728_(i).m_128437_("pos", 6);
                // Entity positions must have exactly three components; any other length throws.
                if (pos.size() != 3) {
                    throw new IllegalArgumentException("invalid piece entity pos");
                }
                // Entity positions stay fractional through transformPoint and are turned into a
                // block position only afterwards, so rounding happens in world space.
                Vec3 local = new Vec3(pos.m_128772_(0) + piece.origin().m_123341_(),
                        pos.m_128772_(1) + piece.origin().m_123342_(),
                        pos.m_128772_(2) + piece.origin().m_123343_());
                Vec3 world = transform.transformPoint(local);
                addPiece(inputs, BlockPos.m_274446_(world), piece.index());
            }
        }
        if (includeFullScope) {
            // 包围盒内没有任何方块或实体的区块也会得到一个空任务。
            BoundingBox bounds = StructureBounds.transformed(transform);
            for (int chunkX = bounds.m_162395_() >> 4; chunkX <= bounds.m_162399_() >> 4; chunkX++) {
                for (int chunkZ = bounds.m_162398_() >> 4; chunkZ <= bounds.m_162401_() >> 4; chunkZ++) {
                    // computeIfAbsent leaves lists already filled by blocks or entities untouched
                    // and only adds empty ones. The bounds use the same shift-by-4 flooring as
                    // block positions.
                    inputs.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), ignored -> new ArrayList<>());
                }
            }
        }
        // The map's keys become tasks in X-then-Z order, matching plan's ordering.
        return exactRecords(operationId, inputs);
    }

    /**
     * 将 piece 索引记入其所在区块；只跳过紧邻的重复项。
     */
    private static void addPiece(
            Long2ObjectOpenHashMap<List<Integer>> inputs, BlockPos world, int pieceIndex) {
        // Uses the same shift-by-4 flooring as plan, packed into the long key the map uses.
        long chunk = ChunkPos.m_45589_(world.m_123341_() >> 4, world.m_123343_() >> 4);
        List<Integer> pieces = inputs.computeIfAbsent(chunk, ignored -> new ArrayList<>());
        // All blocks and entities of one piece are handled before the next piece starts. Once a
        // piece is added to a chunk, it stays that list's last element for the rest of the piece,
        // so checking only the tail keeps each index once per chunk, provided the manifest's piece
        // indices are distinct.
        if (pieces.isEmpty() || pieces.get(pieces.size() - 1) != pieceIndex) {
            pieces.add(pieceIndex);
        }
    }

    private static void readIntPosition(
            CompoundTag owner, net.minecraft.core.BlockPos.MutableBlockPos result) {
        // 优先读取整型数组形式的 pos，否则读取整型列表形式。
        if (owner.m_128425_("pos", 11)) {
            int[] values = owner.m_128465_("pos");
            // An int-array pos of any other length is not rejected here; it falls through to the
            // list form below.
            if (values.length == 3) {
                result.m_122178_(values[0], values[1], values[2]);
                return;
            }
        }
        ListTag values = owner.m_128437_("pos", 3);
        // The list form must have exactly three entries, or the block is refused with
        // IllegalArgumentException.
        if (values.size() != 3) {
            throw new IllegalArgumentException("invalid piece block pos");
        }
        result.m_122178_(values.m_128763_(0), values.m_128763_(1), values.m_128763_(2));
    }

    private static List<ChunkTaskRecord> exactRecords(
            UUID operationId, Long2ObjectOpenHashMap<List<Integer>> inputs) {
        // The packed keys are turned back into ChunkPos so they can be sorted by X, then Z.
        List<ChunkPos> ordered = inputs
                .keySet()
                .stream()
                .map(ChunkPos::new)
                .sorted(Comparator.comparingInt((ChunkPos chunk) -> chunk.f_45578_)
                        .thenComparingInt(chunk -> chunk.f_45579_))
                .toList();
        List<ChunkTaskRecord> result = new ArrayList<>(ordered.size());
        for (int taskIndex = 0; taskIndex < ordered.size(); taskIndex++) {
            ChunkPos chunk = ordered.get(taskIndex);
            // The piece list is looked up by the chunk's packed key. With includeFullScope it may
            // be empty.
            result.add(new ChunkTaskRecord(operationId, taskIndex, chunk, inputs.get(chunk.m_45588_()),
                    ChunkTaskPhase.PENDING, null, 0, 0, ""));
        }
        return List.copyOf(result);
    }

}

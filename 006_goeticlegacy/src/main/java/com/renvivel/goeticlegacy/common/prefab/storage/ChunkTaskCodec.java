/*
 * Converts a ChunkTaskRecord to and from a compound tag. write always stamps the current format
 * version and stores the primary chunk and each conflict's block position as packed longs. read
 * accepts any version from 1 up to the current one and rebuilds the record, moving a conflicted
 * task that already holds a snapshot back to applying. The two methods must agree on every key
 * name and value encoding.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.ChunkConflict;
import com.renvivel.goeticlegacy.common.prefab.job.ChunkTaskPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ChunkTaskRecord;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;

public final class ChunkTaskCodec {
    private static final int VERSION = 3;

    private ChunkTaskCodec() {
    }

    public static CompoundTag write(ChunkTaskRecord task) {
        var tag = new CompoundTag();
        tag.m_128405_("FormatVersion", VERSION);
        tag.m_128362_("OperationId", task.operationId());
        tag.m_128405_("TaskIndex", task.taskIndex());
        tag.m_128356_("PrimaryChunk", task.primaryChunk().m_45588_());
        tag.m_128408_("PieceIndexes", task.pieceIndexes());
        // Phase and conflict kind are stored by enum name, so renaming a constant makes valueOf
        // throw IllegalArgumentException when older tags are read.
        tag.m_128359_("Phase", task.phase().name());
        // The snapshot key is written only when a snapshot exists; read uses its presence to
        // choose between a blob reference and null.
        if (task.snapshot() != null)
            tag.m_128359_("SnapshotBlob", task.snapshot().blobId());
        tag.m_128405_("Cursor", task.cursor());
        tag.m_128405_("FinalizeCursor", task.finalizeCursor());
        tag.m_128405_("RetryCount", task.retryCount());
        tag.m_128359_("LastError", task.lastError());

        var conflicts = new ListTag();
        for (var conflict : task.conflicts()) {
            var entry = new CompoundTag();
            entry.m_128405_("SourceIndex", conflict.sourceIndex());
            entry.m_128356_("Position", conflict.position().m_121878_());
            entry.m_128359_("Kind", conflict.kind().name());
            entry.m_128405_("Attempts", conflict.attempts());
            entry.m_128356_("NextRetry", conflict.nextRetryGameTime());
            entry.m_128359_("Diagnostic", conflict.diagnostic());
            conflicts.add(entry);
        }
        tag.m_128365_("Conflicts", conflicts);
        return tag;
    }

    public static ChunkTaskRecord read(CompoundTag tag) {
        var version = tag.m_128451_("FormatVersion");
        // Any stamped version from 1 through VERSION passes. Every later field is then read with
        // the current key names, whichever of those versions wrote the tag.
        if (version < 1 || version > VERSION)
            throw new IllegalArgumentException("unsupported chunk task version");
        var snapshot = tag.m_128441_("SnapshotBlob")
            ? new StructureRef.Blob(tag.m_128461_("SnapshotBlob")) : null;
        var phase = ChunkTaskPhase.valueOf(tag.m_128461_("Phase"));
        // A conflicted task that already has a snapshot resumes applying
        if (phase == ChunkTaskPhase.CONFLICTED && snapshot != null)
            phase = ChunkTaskPhase.APPLYING;
        var conflicts = new ArrayList<ChunkConflict>();
        // 10 is the compound tag type
        var list = tag.m_128437_("Conflicts", 10);
        for (int i = 0; i < list.size(); i++) {
            var entry = list.m_128728_(i);
            conflicts.add(new ChunkConflict(
                entry.m_128451_("SourceIndex"), BlockPos.m_122022_(entry.m_128454_("Position")),
                ChunkConflict.Kind.valueOf(entry.m_128461_("Kind")),
                entry.m_128451_("Attempts"), entry.m_128454_("NextRetry"),
                entry.m_128461_("Diagnostic")));
        }
        // Piece indexes come back from the stored int array as an unmodifiable boxed list, while
        // conflicts stays the mutable ArrayList built above.
        return new ChunkTaskRecord(
            tag.m_128342_("OperationId"), tag.m_128451_("TaskIndex"),
            new ChunkPos(tag.m_128454_("PrimaryChunk")),
            Arrays.stream(tag.m_128465_("PieceIndexes")).boxed().toList(),
            phase, snapshot, tag.m_128451_("Cursor"), tag.m_128451_("FinalizeCursor"),
            tag.m_128451_("RetryCount"), tag.m_128461_("LastError"), conflicts);
    }
}

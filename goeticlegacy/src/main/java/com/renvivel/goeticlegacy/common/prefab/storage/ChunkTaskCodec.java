/*
 * Converts chunk task records to and from NBT, storing only the snapshot's blob id and rebuilding
 * a StructureRef.Blob from it on read. write always stamps format version 4 and stores each
 * conflict as its own compound in a list. read accepts versions 1 to 4 and adjusts some phases
 * before building the record, so a task saved by any supported version loads in a phase the
 * current code handles.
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

/**
 * Strict chunk task codec. Only the snapshot blob id is persisted, not the snapshot bytes.
 */
public final class ChunkTaskCodec {
    private static final int VERSION = 4;

    private ChunkTaskCodec() {
    }

    public static CompoundTag write(ChunkTaskRecord task) {
        var tag = new CompoundTag();
        tag.m_128405_("FormatVersion", VERSION);
        tag.m_128362_("OperationId", task.operationId());
        tag.m_128405_("TaskIndex", task.taskIndex());
        tag.m_128356_("PrimaryChunk", task.primaryChunk().m_45588_());
        tag.m_128408_("PieceIndexes", task.pieceIndexes());
        tag.m_128359_("Phase", task.phase().name());
        // SnapshotBlob is written only when a snapshot exists. read uses its presence to decide
        // whether to rebuild one.
        if (task.snapshot() != null) tag.m_128359_("SnapshotBlob", task.snapshot().blobId());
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
        int version = tag.m_128451_("FormatVersion");
        // A tag stamped 0 or 5 fails here with IllegalArgumentException.
        if (version < 1 || version > VERSION) throw new IllegalArgumentException("unsupported chunk task version");
        var snapshot = tag.m_128441_("SnapshotBlob") ? new StructureRef.Blob(tag.m_128461_("SnapshotBlob")) : null;
        // An unknown phase name throws IllegalArgumentException from valueOf, as does an unknown
        // conflict kind further down.
        var phase = ChunkTaskPhase.valueOf(tag.m_128461_("Phase"));
        // A CONFLICTED task that still holds a snapshot is loaded as APPLYING.
        if (phase == ChunkTaskPhase.CONFLICTED && snapshot != null) phase = ChunkTaskPhase.APPLYING;
        int finalizeCursor = tag.m_128451_("FinalizeCursor");
        // Records older than version 4 that are in any finishing phase restart finalization from
        // the start. For example, a version 3 task saved as SEALED with FinalizeCursor 17 loads as
        // FINALIZING with cursor 0.
        if (version < 4 && (phase == ChunkTaskPhase.FINALIZING
                || phase == ChunkTaskPhase.BORDER_PENDING
                || phase == ChunkTaskPhase.SEALED)) {
            phase = ChunkTaskPhase.FINALIZING;
            finalizeCursor = 0;
        }
        var conflicts = new ArrayList<ChunkConflict>();
        var list = tag.m_128437_("Conflicts", 10);
        for (int i = 0; i < list.size(); i++) {
            var entry = list.m_128728_(i);
            conflicts.add(new ChunkConflict(entry.m_128451_("SourceIndex"),
                    BlockPos.m_122022_(entry.m_128454_("Position")),
                    ChunkConflict.Kind.valueOf(entry.m_128461_("Kind")),
                    entry.m_128451_("Attempts"), entry.m_128454_("NextRetry"),
                    entry.m_128461_("Diagnostic")));
        }
        return new ChunkTaskRecord(tag.m_128342_("OperationId"), tag.m_128451_("TaskIndex"),
                new ChunkPos(tag.m_128454_("PrimaryChunk")),
                Arrays.stream(tag.m_128465_("PieceIndexes")).boxed().toList(), phase,
                snapshot, tag.m_128451_("Cursor"), finalizeCursor, tag.m_128451_("RetryCount"),
                tag.m_128461_("LastError"), conflicts);
    }
}

/*
 * Moves the admission baseline scan for a full-box-protected deployment forward in bounded steps.
 * Each advance call rebuilds the expected scope plan from the operation's transform and checks
 * that the persisted scope records and chunk tasks match it index by index. It then picks the
 * first incomplete scope, takes that task's chunk lease and scans up to positionBudget positions
 * using DeploymentSiteChecks. Built checks are cached per operation in the instance. When the scan
 * completes, when it fails, or when a permission wait occurs, the cache is released for that
 * operation; completion and failure also release the operation's leases and scope state.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class DeploymentAdmissionScanner {
    /**
     * One entry per operation id. An entry is reused only while the level instance, the operation
     * record and the task stay equal to those it was built for.
     */
    private final Map<UUID, PreparedTask> prepared = new HashMap<>();

    /**
     * Uses a fresh scanner on every call, so site checks are rebuilt each time and never cached
     * between calls.
     */
    public static Step step(ServerLevel level, DeploymentOperationRecord operation, List<ChunkTaskRecord> tasks,
                            ScopeBaselineStore scopes, StructureBlobStore blobs, PieceNbtCache pieces,
                            ChunkLeaseManager leases, int positionBudget, long deadlineNanos) throws IOException {
        return new DeploymentAdmissionScanner().advance(level, operation, tasks, scopes, blobs, pieces, leases,
                positionBudget, deadlineNanos);
    }

    public Step advance(ServerLevel level, DeploymentOperationRecord operation, List<ChunkTaskRecord> tasks,
                        ScopeBaselineStore scopes, StructureBlobStore blobs, PieceNbtCache pieces,
                        ChunkLeaseManager leases, int positionBudget, long deadlineNanos) throws IOException {
        // Any IOException or RuntimeException releases the cached checks, the leases and the scope
        // state of the operation before it is rethrown, so a failed step leaves nothing held.
        try {
        if (!operation.blockPlacementPolicy().requiresFullBoxProtection()
                || !operation.captureScopeBaseline()
                || !operation.dimension().equals(level.m_46472_().m_135782_())) {
            throw new IOException("Ordinary site admission identity mismatch");
        }
        List<ScopeBaselineRecord> expected = WholeBoxRetractionScopes.plan(operation.operationId(),
                StructureBounds.transformed(operation.transform()));
        List<ScopeBaselineRecord> records = scopes.loadOperation(operation.operationId());
        // The plan, the stored taskCount, the task list and the scope records must all have the
        // same length; a partly written graph is rejected before any scanning.
        if (expected.size() != operation.taskCount() || tasks.size() != expected.size()
                || records.size() != expected.size()) {
            throw new IOException("Ordinary site admission graph is incomplete");
        }
        int pendingIndex = -1;
        // Scope record, task and planned shape must agree at every index. Every task must still be
        // untouched (PENDING, cursor 0, no snapshot), because admission runs before any block is
        // applied.
        for (int i = 0; i < expected.size(); i++) {
            ScopeBaselineRecord shape = expected.get(i);
            ScopeBaselineRecord record = records.get(i);
            ChunkTaskRecord task = tasks.get(i);
            if (!record.operationId().equals(operation.operationId()) || record.taskIndex() != i
                    || !record.chunk().equals(shape.chunk()) || !sameBounds(record.bounds(), shape.bounds())
                    || record.totalPositions() != shape.totalPositions()
                    || !task.operationId().equals(operation.operationId()) || task.taskIndex() != i
                    || !task.primaryChunk().equals(shape.chunk()) || task.snapshot() != null
                    || task.cursor() != 0 || task.phase() != ChunkTaskPhase.PENDING) {
                throw new IOException("Ordinary site admission task identity/progress mismatch at " + i);
            }
            // Only the first incomplete scope may carry progress. For example, completes [true,
            // false with cursor 40, false with cursor 0] is accepted with pendingIndex 1, but a
            // cursor of 5 at index 2 throws.
            if (pendingIndex >= 0 && (record.cursor() != 0 || !record.parts().isEmpty())) {
                throw new IOException("Ordinary site admission is not a confirmed prefix");
            }
            if (!record.complete() && pendingIndex < 0) {
                pendingIndex = i;
            }
        }
        // Every scope is complete, so everything held for the operation is released and a finished
        // step with a null chunk is returned.
        if (pendingIndex < 0) {
            releaseOperation(operation.operationId());
            leases.releaseOperation(operation.operationId());
            scopes.releaseOperation(operation.operationId());
            return new Step(true, 0, null, "");
        }
        ChunkTaskRecord task = tasks.get(pendingIndex);
        ScopeBaselineRecord record = records.get(pendingIndex);
        // A budget of zero or less makes no progress and reports the pending chunk with no wait
        // reason.
        if (positionBudget <= 0) {
            return new Step(false, 0, record.chunk(), "");
        }
        if (!leases.acquire(level, task)) {
            return new Step(false, 0, record.chunk(), "");
        }
        if (!level.m_7232_(record.chunk().f_45578_, record.chunk().f_45579_)) {
            return new Step(false, 0, record.chunk(), "");
        }
        // Compiling site checks loads the manifest and piece NBT, so the result is kept while the
        // same task stays pending.
        PreparedTask cached = prepared.get(operation.operationId());
        if (cached == null || cached.level() != level || !cached.operation().equals(operation)
                || !cached.task().equals(task)) {
            cached = new PreparedTask(level, operation, task,
                    DeploymentSiteChecks.forTask(level, operation, task, blobs, pieces));
            prepared.put(operation.operationId(), cached);
        }
        ScopeBaselineScanner.ScanResult scan = ScopeBaselineScanner.scan(level, record, positionBudget, deadlineNanos,
                blobs, operation.actorId(), cached.check());
        // Saves only when the cursor moved, so a step that scanned nothing does not rewrite the
        // stored record.
        if (scan.record().cursor() != record.cursor()) {
            scopes.save(scan.record());
        }
        // Once the scope is done or blocked on permission, the lease and cached checks are
        // dropped; the next call then takes the next pending scope or retries with fresh checks.
        if (scan.record().complete() || !scan.permissionWait().isEmpty()) {
            leases.release(task);
            releaseOperation(operation.operationId());
        }
        // scanned is the cursor delta, for example 100 to 164 gives 64; complete stays false even
        // when this scope just finished, and the next call reports completion.
        return new Step(false, scan.record().cursor() - record.cursor(), record.chunk(), scan.permissionWait());
        } catch (IOException | RuntimeException failure) {
            releaseOperation(operation.operationId());
            leases.releaseOperation(operation.operationId());
            scopes.releaseOperation(operation.operationId());
            throw failure;
        }
    }

    public void releaseOperation(UUID operationId) {
        prepared.remove(operationId);
    }

    public void clear() {
        prepared.clear();
    }

    /**
     * Compares the six coordinate accessors pairwise rather than relying on BoundingBox equality.
     */
    private static boolean sameBounds(BoundingBox a, BoundingBox b) {
        return a.m_162395_() == b.m_162395_() && a.m_162396_() == b.m_162396_() && a.m_162398_() == b.m_162398_()
                && a.m_162399_() == b.m_162399_() && a.m_162400_() == b.m_162400_() && a.m_162401_() == b.m_162401_();
    }

    /**
     * chunk is null only on completion; waitReason is empty unless the scan reported a permission
     * wait.
     */
    public record Step(boolean complete, int scanned, ChunkPos chunk, String waitReason) {
    }

    /**
     * Cache entry tying built checks to the exact level, operation and task they were compiled
     * for.
     */
    private record PreparedTask(ServerLevel level, DeploymentOperationRecord operation, ChunkTaskRecord task,
                                DeploymentSiteChecks check) {
    }
}

/*
 * Tracks every prefab job both in memory and in a persistent store, and ties each non-terminal job
 * to a region lock. begin saves a new job only after its region lock is taken. Phase and cursor
 * updates save to the store before replacing the cached record, and terminal phases release the
 * lock. recover rebuilds the map and all locks from the store, marking jobs whose regions now
 * clash as CONFLICTED. Every public method that reads or changes jobs is synchronized on the
 * coordinator, so the map, store and locks change together.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.storage.PrefabJobStore;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

public final class PrefabJobCoordinator {
    private final PrefabJobStore store;
    private final PrefabRegionLockManager locks;
    /**
     * Keyed by job id in insertion order, which sets the order that beginOrGetActive scans and
     * all() returns; terminal jobs stay here until removeTerminal.
     */
    private final Map<UUID, PrefabJobRecord> jobs = new LinkedHashMap<>();

    public PrefabJobCoordinator(PrefabJobStore store, PrefabRegionLockManager locks) {
        this.store = Objects.requireNonNull(store, "store");
        this.locks = Objects.requireNonNull(locks, "locks");
    }

    /**
     * Clears all cached state and releases every held lock first; the lock list is copied so that
     * releasing does not modify the collection being iterated.
     */
    public synchronized RecoveryReport recover() throws IOException {
        this.jobs.clear();
        for (PrefabRegionLockManager.RegionLock lock : java.util.List.copyOf(this.locks.all())) {
            this.locks.release(lock.jobId());
        }

        int active = 0;
        int conflicted = 0;
        // Terminal jobs are cached without a lock. Each other job re-acquires its region, and if
        // that fails it is saved as CONFLICTED with a single JobConflict built from
        // bounds().m_162394_() and the lock manager's reason.
        for (PrefabJobRecord loaded : this.store.loadAll()) {
            PrefabJobRecord record = loaded;
            if (isTerminal(record.phase())) {
                this.jobs.put(record.jobId(), record);
                continue;
            }

            PrefabRegionLockManager.AcquireResult acquired = this.locks.tryAcquire(
                    record.jobId(),
                    record.blueprintId(),
                    record.dimension(),
                    record.bounds()
            );
            if (!acquired.acquired()) {
                record = record.withPhaseAndConflicts(
                        JobPhase.CONFLICTED,
                        List.of(new JobConflict(record.bounds().m_162394_(), acquired.reason()))
                );
                this.store.save(record);
                conflicted++;
            } else {
                // A job whose lock was re-acquired stays active. An interrupted APPLYING or
                // QUARANTINING pass is restarted from cursor 0 and saved, while PREPARED jobs keep
                // their quarantineCursor, which updateDeployPreparationCursor uses for preparation
                // progress.
                if (record.phase() == JobPhase.APPLYING && record.cursor() != 0) {
                    record = record.withCursor(0);
                    this.store.save(record);
                } else if (record.phase() == JobPhase.QUARANTINING && record.quarantineCursor() != 0) {
                    record = record.withQuarantineCursor(0);
                    this.store.save(record);
                }
                active++;
            }
            this.jobs.put(record.jobId(), record);
        }
        // total also counts terminal jobs: loading 2 completed jobs, 2 lockable ones and 1
        // clashing one reports (5, 2, 1).
        return new RecoveryReport(this.jobs.size(), active, conflicted);
    }

    /**
     * A duplicate id is a soft rejection returned as a result, while a wrong starting phase is a
     * caller error and throws.
     */
    public synchronized BeginResult begin(PrefabJobRecord record) throws IOException {
        if (this.jobs.containsKey(record.jobId())) {
            return BeginResult.rejected("job id already exists");
        }
        if (record.phase() != JobPhase.PREPARING && record.phase() != JobPhase.PREPARED) {
            throw new IllegalArgumentException("New job must start in PREPARING or PREPARED");
        }

        PrefabRegionLockManager.AcquireResult acquired = this.locks.tryAcquire(
                record.jobId(),
                record.blueprintId(),
                record.dimension(),
                record.bounds()
        );
        if (!acquired.acquired()) {
            return BeginResult.rejected(acquired.reason());
        }

        // The job is cached only after the save succeeds. If the save throws, the lock just taken
        // is released, so the region is not held for a job that was never stored.
        try {
            this.store.save(record);
            this.jobs.put(record.jobId(), record);
            return BeginResult.started(record);
        } catch (IOException | RuntimeException failure) {
            this.locks.release(record.jobId());
            throw failure;
        }
    }

    /**
     * Makes repeated requests idempotent: the first non-terminal job in insertion order that
     * matches by sameOperation is returned, whatever jobId the new record carries, and only when
     * none matches is a new job begun.
     */
    public synchronized BeginOrExistingResult beginOrGetActive(PrefabJobRecord record) throws IOException {
        for (PrefabJobRecord existing : this.jobs.values()) {
            if (isTerminal(existing.phase()) || !sameOperation(existing, record)) {
                continue;
            }
            return BeginOrExistingResult.existing(existing);
        }
        BeginResult begun = this.begin(record);
        return begun.started()
                ? BeginOrExistingResult.started(begun.record())
                : BeginOrExistingResult.rejected(begun.reason());
    }

    /**
     * Same-phase transitions are allowed and still re-save the record. Moving into COMPLETED,
     * FAILED or CONFLICTED also releases the region lock.
     */
    public synchronized PrefabJobRecord transition(UUID jobId, JobPhase nextPhase) throws IOException {
        PrefabJobRecord current = this.require(jobId);
        if (!canTransition(current.phase(), nextPhase)) {
            throw new IllegalStateException("Illegal job transition " + current.phase() + " -> " + nextPhase);
        }
        PrefabJobRecord updated = current.withPhase(nextPhase);
        this.store.save(updated);
        this.jobs.put(jobId, updated);
        if (isTerminal(nextPhase)) {
            this.locks.release(jobId);
        }
        return updated;
    }

    /**
     * The cursor only moves forward, and only during APPLYING; an equal value is accepted and
     * re-saved, so repeating the same step does not fail.
     */
    public synchronized PrefabJobRecord updateCursor(UUID jobId, int cursor) throws IOException {
        PrefabJobRecord current = this.require(jobId);
        if (current.phase() != JobPhase.APPLYING) {
            throw new IllegalStateException("Cursor can only advance during APPLYING");
        }
        if (cursor < current.cursor()) {
            throw new IllegalArgumentException("Cursor cannot move backwards");
        }
        PrefabJobRecord updated = current.withCursor(cursor);
        this.store.save(updated);
        this.jobs.put(jobId, updated);
        return updated;
    }

    public synchronized PrefabJobRecord updateQuarantineCursor(UUID jobId, int cursor) throws IOException {
        PrefabJobRecord current = this.require(jobId);
        if (current.phase() != JobPhase.QUARANTINING) {
            throw new IllegalStateException("Quarantine cursor can only advance during QUARANTINING");
        }
        if (cursor < current.quarantineCursor()) {
            throw new IllegalArgumentException("Quarantine cursor cannot move backwards");
        }
        PrefabJobRecord updated = current.withQuarantineCursor(cursor);
        this.store.save(updated);
        this.jobs.put(jobId, updated);
        return updated;
    }

    /**
     * Stores deploy preparation progress in the quarantineCursor field. This is allowed only for
     * DEPLOY jobs in PREPARED and follows the same forward-only rule as the other cursors.
     */
    public synchronized PrefabJobRecord updateDeployPreparationCursor(UUID jobId, int cursor) throws IOException {
        PrefabJobRecord current = this.require(jobId);
        if (current.type() != JobType.DEPLOY || current.phase() != JobPhase.PREPARED) {
            throw new IllegalStateException("Deploy preparation cursor can only advance for PREPARED DEPLOY jobs");
        }
        if (cursor < current.quarantineCursor()) {
            throw new IllegalArgumentException("Deploy preparation cursor cannot move backwards");
        }
        PrefabJobRecord updated = current.withQuarantineCursor(cursor);
        this.store.save(updated);
        this.jobs.put(jobId, updated);
        return updated;
    }

    /**
     * A job that is already FAILED or CONFLICTED is returned unchanged, without saving or touching
     * locks. Otherwise it becomes CONFLICTED with the given list and its lock is released.
     */
    public synchronized PrefabJobRecord markConflicted(UUID jobId, List<JobConflict> conflicts) throws IOException {
        PrefabJobRecord current = this.require(jobId);
        if (current.phase() == JobPhase.FAILED || current.phase() == JobPhase.CONFLICTED) {
            return current;
        }
        PrefabJobRecord updated = current.withPhaseAndConflicts(JobPhase.CONFLICTED, conflicts);
        this.store.save(updated);
        this.jobs.put(jobId, updated);
        this.locks.release(jobId);
        return updated;
    }

    /**
     * Only terminal jobs can be removed. The map entry and lock are dropped even when the store
     * reports that nothing was deleted.
     */
    public synchronized boolean removeTerminal(UUID jobId) throws IOException {
        PrefabJobRecord current = this.require(jobId);
        if (!isTerminal(current.phase())) {
            throw new IllegalStateException("Cannot remove active job " + jobId);
        }
        boolean deleted = this.store.delete(jobId);
        this.jobs.remove(jobId);
        this.locks.release(jobId);
        return deleted;
    }

    @Nullable
    public synchronized PrefabJobRecord get(UUID jobId) {
        return this.jobs.get(jobId);
    }

    /**
     * Returns an immutable snapshot, so callers can iterate over it while the coordinator keeps
     * changing.
     */
    public synchronized Collection<PrefabJobRecord> all() {
        return java.util.List.copyOf(this.jobs.values());
    }

    public PrefabRegionLockManager locks() {
        return this.locks;
    }

    /**
     * Unknown ids throw here, unlike get, which returns null.
     */
    private PrefabJobRecord require(UUID jobId) {
        PrefabJobRecord record = this.jobs.get(jobId);
        if (record == null) {
            throw new IllegalArgumentException("Unknown job: " + jobId);
        }
        return record;
    }

    /**
     * Terminal phases hold no region lock and refuse every transition except to themselves.
     */
    private static boolean isTerminal(JobPhase phase) {
        return phase == JobPhase.COMPLETED || phase == JobPhase.FAILED || phase == JobPhase.CONFLICTED;
    }

    /**
     * Lifecycle: PREPARING goes to PREPARED, then either straight to APPLYING or through
     * QUARANTINING and QUARANTINED, then to COMMITTING and COMPLETED. Any non-terminal phase may
     * also drop to FAILED or CONFLICTED. So QUARANTINED to COMMITTING is refused, and PREPARED
     * must pass through QUARANTINING to reach QUARANTINED.
     */
    private static boolean canTransition(JobPhase current, JobPhase next) {
        if (current == next) {
            return true;
        }
        if (isTerminal(current)) {
            return false;
        }
        if (next == JobPhase.FAILED || next == JobPhase.CONFLICTED) {
            return true;
        }
        return switch (current) {
            case PREPARING -> next == JobPhase.PREPARED;
            case PREPARED -> next == JobPhase.APPLYING || next == JobPhase.QUARANTINING;
            case QUARANTINING -> next == JobPhase.QUARANTINED;
            case QUARANTINED -> next == JobPhase.APPLYING;
            case APPLYING -> next == JobPhase.COMMITTING;
            case COMMITTING -> next == JobPhase.COMPLETED;
            default -> false;
        };
    }

    /**
     * Two records count as the same operation when blueprint, actor, job type, dimension,
     * transform and expected revision all match; job id, bounds and phase are ignored.
     */
    private static boolean sameOperation(PrefabJobRecord left, PrefabJobRecord right) {
        return left.blueprintId().equals(right.blueprintId())
                && left.actorId().equals(right.actorId())
                && left.type() == right.type()
                && left.dimension().equals(right.dimension())
                && left.transform().equals(right.transform())
                && left.expectedBlueprintRevision() == right.expectedBlueprintRevision();
    }

    /**
     * A started result has an empty reason, and a rejected one has a null record.
     */
    public record BeginResult(boolean started, @Nullable PrefabJobRecord record, String reason) {
        static BeginResult started(PrefabJobRecord record) {
            return new BeginResult(true, record, "");
        }

        static BeginResult rejected(String reason) {
            return new BeginResult(false, null, reason);
        }
    }

    /**
     * At most one of started and existing is true; a rejected result has both false and no record.
     */
    public record BeginOrExistingResult(
            boolean started,
            boolean existing,
            @Nullable PrefabJobRecord record,
            String reason
    ) {
        static BeginOrExistingResult started(PrefabJobRecord record) {
            return new BeginOrExistingResult(true, false, record, "");
        }

        static BeginOrExistingResult existing(PrefabJobRecord record) {
            return new BeginOrExistingResult(false, true, record, "");
        }

        static BeginOrExistingResult rejected(String reason) {
            return new BeginOrExistingResult(false, false, null, reason);
        }
    }

    public record RecoveryReport(int total, int active, int conflicted) {
    }
}

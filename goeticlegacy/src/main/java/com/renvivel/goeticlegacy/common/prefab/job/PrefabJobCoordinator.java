/*
 * Keeps an in-memory table of prefab job records, saves every change through the store before
 * publishing it, and ties each non-terminal job to a region lock. Jobs enter through begin or
 * beginOrGetActive and move through phases via transition and the cursor updaters. They end in a
 * terminal phase, markConflicted or forceStop, which release the lock, and removeTerminal drops
 * them. recover throws away all in-memory state and locks and rebuilds them from the store. Every
 * public method that reads or changes the maps is synchronized on the coordinator, and region
 * locks are taken while that monitor is held.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.storage.PrefabJobStore;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public final class PrefabJobCoordinator {
    private final PrefabJobStore store;
    private final PrefabRegionLockManager locks;
    /**
     * Every known record by job id, terminal ones included, kept in insertion order; publish
     * replaces an existing entry in place, so its position does not change.
     */
    private final Map<UUID, PrefabJobRecord> jobs = new LinkedHashMap<>();
    /**
     * The records handed out by scheduled(): the entries of jobs minus any id in excluded,
     * refreshed by publish whenever a record changes.
     */
    private final Map<UUID, PrefabJobRecord> scheduled = new LinkedHashMap<>();
    /**
     * Ids switched off with setRunnable(false); the set may hold ids not yet in jobs, so a job
     * disabled before it is begun stays out of scheduled when published.
     */
    private final Set<UUID> excluded = new HashSet<>();

    /**
     * Updates excluded first so a later publish honours the same choice; enabling an id with no
     * known job only removes it from scheduled and adds nothing.
     */
    public synchronized void setRunnable(UUID id, boolean enabled) {
        if (enabled) {
            excluded.remove(id);
        } else {
            excluded.add(id);
        }
        if (enabled && jobs.containsKey(id)) {
            scheduled.put(id, jobs.get(id));
        } else {
            scheduled.remove(id);
        }
    }

    /**
     * Returns an immutable snapshot, so callers can iterate it while other threads keep changing
     * the coordinator.
     */
    public synchronized Collection<PrefabJobRecord> scheduled() {
        return List.copyOf(scheduled.values());
    }

    /**
     * Callers hold the monitor and have already saved the value to the store, so memory never runs
     * ahead of what was persisted.
     */
    private void publish(PrefabJobRecord value) {
        jobs.put(value.jobId(), value);
        if (!excluded.contains(value.jobId())) {
            scheduled.put(value.jobId(), value);
        }
    }

    public PrefabJobCoordinator(PrefabJobStore store, PrefabRegionLockManager locks) {
        this.store = Objects.requireNonNull(store, "store");
        this.locks = Objects.requireNonNull(locks, "locks");
    }

    /**
     * Locks are released first so every stored non-terminal job competes for its region again in
     * store order: the first to claim a blueprint or region wins and later clashing ones are saved
     * as CONFLICTED. Terminal records are published without a lock. If loading or saving throws,
     * the maps have already been cleared and may be only partly rebuilt.
     */
    public synchronized RecoveryReport recover() throws IOException {
        jobs.clear();
        scheduled.clear();
        excluded.clear();
        // Iterates a snapshot because release removes entries from the lock map.
        for (PrefabRegionLockManager.RegionLock lock : List.copyOf(locks.all())) {
            locks.release(lock.jobId());
        }
        int active = 0;
        int conflicted = 0;
        for (PrefabJobRecord loaded : store.loadAll()) {
            PrefabJobRecord record = loaded;
            if (isTerminal(record.phase())) {
                publish(record);
                continue;
            }
            PrefabRegionLockManager.AcquireResult acquired = locks.tryAcquire(
                record.jobId(),
                record.blueprintId(),
                record.dimension(),
                record.bounds()
            );
            // A job that cannot get its lock is rewritten as CONFLICTED with a single conflict
            // built from its own bounds and the lock manager's reason, and it holds no lock
            // afterwards.
            if (!acquired.acquired()) {
                record = record.withPhaseAndConflicts(
                    JobPhase.CONFLICTED,
                    List.of(new JobConflict(record.bounds().m_162394_(), acquired.reason()))
                );
                store.save(record);
                conflicted++;
            } else {
                // Interrupted work restarts from the beginning of its phase.
                if (record.phase() == JobPhase.APPLYING && record.cursor() != 0) {
                    record = record.withCursor(0);
                    store.save(record);
                } else if (record.phase() == JobPhase.QUARANTINING && record.quarantineCursor() != 0) {
                    record = record.withQuarantineCursor(0);
                    store.save(record);
                }
                active++;
            }
            publish(record);
        }
        // total counts every published record, terminal ones included; for example five stored
        // jobs with two terminal, one conflicted and two locked give total 5, active 2, conflicted
        // 1.
        return new RecoveryReport(jobs.size(), active, conflicted);
    }

    /**
     * The duplicate check comes before the phase check, so a repeated id is rejected even with an
     * invalid phase, while a new id in any other phase throws.
     */
    public synchronized BeginResult begin(PrefabJobRecord record) throws IOException {
        if (jobs.containsKey(record.jobId())) {
            return BeginResult.rejected("job id already exists");
        }
        if (record.phase() != JobPhase.PREPARING && record.phase() != JobPhase.PREPARED) {
            throw new IllegalArgumentException("New job must start in PREPARING or PREPARED");
        }
        PrefabRegionLockManager.AcquireResult acquired = locks.tryAcquire(
            record.jobId(),
            record.blueprintId(),
            record.dimension(),
            record.bounds()
        );
        if (!acquired.acquired()) {
            return BeginResult.rejected(acquired.reason());
        }
        // The lock is already held here, so if the save or publish fails it is released before
        // rethrowing; otherwise a failed start would keep the region and blueprint blocked.
        try {
            store.save(record);
            publish(record);
            return BeginResult.started(record);
        } catch (IOException | RuntimeException failure) {
            locks.release(record.jobId());
            throw failure;
        }
    }

    /**
     * Reuses any non-terminal job that matches per sameOperation, which ignores job id, bounds and
     * cursors; only when none matches does it fall through to begin and pass on its rejection
     * reason.
     */
    public synchronized BeginOrExistingResult beginOrGetActive(PrefabJobRecord record) throws IOException {
        for (PrefabJobRecord existing : jobs.values()) {
            if (!isTerminal(existing.phase()) && sameOperation(existing, record)) {
                return BeginOrExistingResult.existing(existing);
            }
        }
        BeginResult begun = begin(record);
        return begun.started()
            ? BeginOrExistingResult.started(begun.record())
            : BeginOrExistingResult.rejected(begun.reason());
    }

    /**
     * The record is saved and published before a terminal phase releases the lock, so a failed
     * save leaves the stored record, memory and lock unchanged.
     */
    public synchronized PrefabJobRecord transition(UUID jobId, JobPhase nextPhase) throws IOException {
        PrefabJobRecord current = require(jobId);
        if (!canTransition(current.phase(), nextPhase)) {
            throw new IllegalStateException("Illegal job transition " + current.phase() + " -> " + nextPhase);
        }
        PrefabJobRecord updated = current.withPhase(nextPhase);
        store.save(updated);
        publish(updated);
        if (isTerminal(nextPhase)) {
            locks.release(jobId);
        }
        return updated;
    }

    /**
     * Progress may not go back: the same value is accepted and saved again, a lower one throws.
     * Each call writes to the store, so the caller decides how often progress is persisted.
     */
    public synchronized PrefabJobRecord updateCursor(UUID jobId, int cursor) throws IOException {
        PrefabJobRecord current = require(jobId);
        if (current.phase() != JobPhase.APPLYING) {
            throw new IllegalStateException("Cursor can only advance during APPLYING");
        }
        if (cursor < current.cursor()) {
            throw new IllegalArgumentException("Cursor cannot move backwards");
        }
        PrefabJobRecord updated = current.withCursor(cursor);
        store.save(updated);
        publish(updated);
        return updated;
    }

    /**
     * Same rules as updateCursor, applied to the quarantine cursor while QUARANTINING.
     */
    public synchronized PrefabJobRecord updateQuarantineCursor(UUID jobId, int cursor) throws IOException {
        PrefabJobRecord current = require(jobId);
        if (current.phase() != JobPhase.QUARANTINING) {
            throw new IllegalStateException("Quarantine cursor can only advance during QUARANTINING");
        }
        if (cursor < current.quarantineCursor()) {
            throw new IllegalArgumentException("Quarantine cursor cannot move backwards");
        }
        PrefabJobRecord updated = current.withQuarantineCursor(cursor);
        store.save(updated);
        publish(updated);
        return updated;
    }

    /**
     * Deploy preparation progress is kept in the quarantine cursor field, so it is compared
     * against and written to quarantineCursor; recover leaves it alone because it only resets that
     * field for QUARANTINING jobs.
     */
    public synchronized PrefabJobRecord updateDeployPreparationCursor(UUID jobId, int cursor) throws IOException {
        PrefabJobRecord current = require(jobId);
        if (current.type() != JobType.DEPLOY || current.phase() != JobPhase.PREPARED) {
            throw new IllegalStateException("Deploy preparation cursor can only advance for PREPARED DEPLOY jobs");
        }
        if (cursor < current.quarantineCursor()) {
            throw new IllegalArgumentException("Deploy preparation cursor cannot move backwards");
        }
        PrefabJobRecord updated = current.withQuarantineCursor(cursor);
        store.save(updated);
        publish(updated);
        return updated;
    }

    /**
     * FAILED or CONFLICTED jobs are returned as they are without a save, so repeated calls keep
     * the first conflict list.
     */
    public synchronized PrefabJobRecord markConflicted(UUID jobId, List<JobConflict> conflicts) throws IOException {
        PrefabJobRecord current = require(jobId);
        if (current.phase() == JobPhase.FAILED || current.phase() == JobPhase.CONFLICTED) {
            return current;
        }
        PrefabJobRecord updated = current.withPhaseAndConflicts(JobPhase.CONFLICTED, conflicts);
        store.save(updated);
        publish(updated);
        locks.release(jobId);
        return updated;
    }

    /**
     * Refused for terminal jobs and during COMMITTING. The stopped record comes from forceStopped
     * on the record itself, and the lock is released after the save whatever phase that record
     * ends in.
     */
    public synchronized PrefabJobRecord forceStop(
        UUID jobId,
        boolean preserveSettlement,
        String reason
    ) throws IOException {
        PrefabJobRecord current = require(jobId);
        if (isTerminal(current.phase())) {
            throw new IllegalStateException("Job is already terminal: " + current.phase());
        }
        if (current.phase() == JobPhase.COMMITTING) {
            throw new IllegalStateException("Commit must finish before stopping");
        }
        PrefabJobRecord updated = current.forceStopped(preserveSettlement, reason);
        store.save(updated);
        publish(updated);
        locks.release(jobId);
        return updated;
    }

    /**
     * Memory entries, the exclusion and the lock are dropped even when the store reports nothing
     * was deleted; the return value reflects only the store's answer.
     */
    public synchronized boolean removeTerminal(UUID jobId) throws IOException {
        PrefabJobRecord current = require(jobId);
        if (!isTerminal(current.phase())) {
            throw new IllegalStateException("Cannot remove active job " + jobId);
        }
        boolean deleted = store.delete(jobId);
        jobs.remove(jobId);
        scheduled.remove(jobId);
        excluded.remove(jobId);
        locks.release(jobId);
        return deleted;
    }

    @Nullable
    public synchronized PrefabJobRecord get(UUID jobId) {
        return jobs.get(jobId);
    }

    public synchronized Collection<PrefabJobRecord> all() {
        return List.copyOf(jobs.values());
    }

    public PrefabRegionLockManager locks() {
        return locks;
    }

    /**
     * Unknown ids throw instead of returning null, so each mutating method fails before touching
     * the store.
     */
    private PrefabJobRecord require(UUID jobId) {
        PrefabJobRecord record = jobs.get(jobId);
        if (record == null) {
            throw new IllegalArgumentException("Unknown job: " + jobId);
        }
        return record;
    }

    /**
     * COMPLETED, FAILED and CONFLICTED end a job: such jobs hold no lock after coordinator calls,
     * are skipped by beginOrGetActive and may be removed with removeTerminal.
     */
    private static boolean isTerminal(JobPhase phase) {
        return phase == JobPhase.COMPLETED || phase == JobPhase.FAILED || phase == JobPhase.CONFLICTED;
    }

    /**
     * Staying in the same phase is always allowed, terminal phases included, which lets transition
     * save a record again. Any non-terminal phase may drop to FAILED or CONFLICTED; otherwise the
     * path is PREPARING, PREPARED, then APPLYING directly or via QUARANTINING and QUARANTINED,
     * then COMMITTING and COMPLETED. For example PREPARED to COMMITTING is refused because
     * APPLYING is skipped.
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

    private static boolean sameOperation(PrefabJobRecord left, PrefabJobRecord right) {
        return left.blueprintId().equals(right.blueprintId())
            && left.actorId().equals(right.actorId())
            && left.type() == right.type()
            && left.dimension().equals(right.dimension())
            && left.transform().equals(right.transform())
            && left.expectedBlueprintRevision() == right.expectedBlueprintRevision();
    }

    public record RecoveryReport(int total, int active, int conflicted) {
    }

    /**
     * Started results carry the saved record and an empty reason; rejected ones have a null record
     * and the duplicate-id or lock manager reason.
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
     * The factories set at most one of started and existing, and record is null only for rejected
     * results.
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
}

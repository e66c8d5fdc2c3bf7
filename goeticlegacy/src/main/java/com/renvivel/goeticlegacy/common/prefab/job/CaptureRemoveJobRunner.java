/*
 * Drives one CAPTURE_REMOVE job through the coordinator's phases and then registers the captured
 * structure as a blueprint. Each tick re-reads the job from the coordinator and advances it
 * through PREPARED, QUARANTINING, QUARANTINED, APPLYING, COMMITTING and COMPLETED.
 * LegacyRemovalStep does the removal work in batches of at most maxBlocks, once in quarantine mode
 * and once in apply mode. Conflicts and permission waits stop the tick early and leave the phase
 * as the step left it. The final commit checks the registry, so it can be repeated after an
 * interruption without duplicating the blueprint.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class CaptureRemoveJobRunner {
    private final PrefabJobCoordinator coordinator;
    private final BlueprintRegistry registry;
    private final PlacementPlan plan;
    private final StructureRef.Blob captured;
    private final String displayName;
    private final List<UUID> capturedEntityIds;

    public CaptureRemoveJobRunner(
            PrefabJobCoordinator coordinator,
            BlueprintRegistry registry,
            PlacementPlan plan,
            StructureRef.Blob captured,
            String displayName,
            List<UUID> capturedEntityIds) {
        this.coordinator = Objects.requireNonNull(coordinator);
        this.registry = Objects.requireNonNull(registry);
        this.plan = Objects.requireNonNull(plan);
        this.captured = Objects.requireNonNull(captured);
        this.displayName = Objects.requireNonNull(displayName);
        // Copied so the entity check in tick sees a fixed list.
        this.capturedEntityIds = List.copyOf(capturedEntityIds);
    }

    public TickResult tick(ServerLevel level, PrefabJobRecord input, int maxBlocks)
            throws IOException {
        // The coordinator's stored record wins over the caller's copy, so a stale input still acts
        // on the latest phase.
        PrefabJobRecord job = current(input);
        if (job.type() != JobType.CAPTURE_REMOVE) {
            throw new IllegalArgumentException("Not CAPTURE_REMOVE");
        }
        // A capture that carries entities never advances here; every tick reports
        // WAITING_RECONCILIATION and changes no phase.
        if (!capturedEntityIds.isEmpty()) {
            return new TickResult(job, Status.WAITING_RECONCILIATION,
                    "Legacy capture contains entities; retain snapshot for reconciliation");
        }
        // PREPARED moves to QUARANTINING and falls through, so the first quarantine batch runs in
        // the same tick.
        if (job.phase() == JobPhase.PREPARED) {
            job = coordinator.transition(job.jobId(), JobPhase.QUARANTINING);
        }
        // A job interrupted during commit, or one already completed, goes straight to commit. The
        // registry check there makes the repeat harmless.
        if (job.phase() == JobPhase.COMMITTING || job.phase() == JobPhase.COMPLETED) {
            return commit(job);
        }
        if (job.phase() == JobPhase.QUARANTINING) {
            // The same step runs with its last flag true here and false in APPLYING; the phase
            // alone picks which pass runs.
            LegacyRemovalStep.Result step = LegacyRemovalStep.run(
                    level, job, plan, coordinator, maxBlocks, true);
            if (step.conflicted()) {
                return new TickResult(step.job(), Status.CONFLICTED);
            }
            if (!step.waitReason().isEmpty()) {
                return new TickResult(step.job(), Status.WAITING_PERMISSION, step.waitReason());
            }
            job = step.job();
            // Reaching QUARANTINED still reports QUARANTINING, and the apply pass begins on the
            // next tick.
            if (step.finished()) {
                job = coordinator.transition(job.jobId(), JobPhase.QUARANTINED);
            }
            return new TickResult(job, Status.QUARANTINING);
        }
        if (job.phase() == JobPhase.QUARANTINED) {
            job = coordinator.transition(job.jobId(), JobPhase.APPLYING);
        }
        // Any phase not handled above, such as a conflicted job, is reported as NOT_RUNNABLE.
        if (job.phase() != JobPhase.APPLYING) {
            return new TickResult(job, Status.NOT_RUNNABLE);
        }
        LegacyRemovalStep.Result step = LegacyRemovalStep.run(
                level, job, plan, coordinator, maxBlocks, false);
        if (step.conflicted()) {
            return new TickResult(step.job(), Status.CONFLICTED);
        }
        if (!step.waitReason().isEmpty()) {
            return new TickResult(step.job(), Status.WAITING_PERMISSION, step.waitReason());
        }
        job = step.job();
        if (!step.finished()) {
            return new TickResult(job, Status.APPLYING);
        }
        // The last apply batch moves the job to COMMITTING and commits in the same tick.
        job = coordinator.transition(job.jobId(), JobPhase.COMMITTING);
        return commit(job);
    }

    /**
     * If no blueprint exists, the commit succeeds only if registry.create accepts a new READY
     * record. If one exists, it succeeds only when that record is READY and holds exactly the
     * captured structure. So a retry after create succeeded but before COMPLETED was saved finds a
     * matching record and completes.
     */
    private TickResult commit(PrefabJobRecord input) throws IOException {
        PrefabJobRecord job = current(input);
        BlueprintRecord current = registry.get(job.blueprintId());
        boolean committed;
        if (current == null) {
            committed = registry.create(new BlueprintRecord(job.blueprintId(),
                    BlueprintLifecycle.READY, captured, displayName, job.actorId(),
                    null, 0L, null, BlueprintTraits.captured()));
        } else {
            committed = current.lifecycle() == BlueprintLifecycle.READY
                    && current.structure().equals(captured);
        }
        // Any other existing record, or a rejected create, marks the job conflicted, with the
        // conflict placed at job.bounds().m_162394_().
        if (!committed) {
            return new TickResult(coordinator.markConflicted(job.jobId(), List.of(new JobConflict(
                    job.bounds().m_162394_(), "capture blueprint commit changed"))),
                    Status.CONFLICTED);
        }
        // Only COMMITTING is transitioned; a job already COMPLETED returns COMPLETED again without
        // another transition.
        if (job.phase() == JobPhase.COMMITTING) {
            job = coordinator.transition(job.jobId(), JobPhase.COMPLETED);
        }
        return new TickResult(job, Status.COMPLETED);
    }

    private TickResult conflict(PrefabJobRecord job, PrefabWorldMutator.BatchResult result)
            throws IOException {
        List<JobConflict> conflicts = result.conflicts().stream()
                .map(value -> new JobConflict(value.position(), value.reason())).toList();
        return new TickResult(coordinator.markConflicted(job.jobId(), conflicts), Status.CONFLICTED);
    }

    /**
     * Falls back to the given record when the coordinator has none for that job id.
     */
    private PrefabJobRecord current(PrefabJobRecord fallback) {
        PrefabJobRecord current = coordinator.get(fallback.jobId());
        return current == null ? fallback : current;
    }

    public enum Status {
        QUARANTINING,
        APPLYING,
        COMPLETED,
        CONFLICTED,
        NOT_RUNNABLE,
        WAITING_PERMISSION,
        WAITING_RECONCILIATION
    }

    /**
     * waitReason is empty except for the WAITING_PERMISSION and WAITING_RECONCILIATION results.
     */
    public record TickResult(PrefabJobRecord job, Status status, String waitReason) {
        public TickResult(PrefabJobRecord job, Status status) {
            this(job, status, "");
        }
    }
}

/*
 * Advances one RETRACT job through its phases, reloading the record from the coordinator at the
 * start of each tick. A job still in PREPARING means preparation was interrupted, so it is marked
 * conflicted. A PREPARED job moves to QUARANTINING, where LegacyRemovalStep runs in batches of at
 * most maxBlocks until it reports finished. It then goes through QUARANTINED to APPLYING, where
 * the removal step runs again with its last argument false. When applying finishes, the job enters
 * COMMITTING and the blueprint registry is switched to the captured snapshot by compare-and-set.
 * Conflicts and permission waits from a removal step end the tick immediately.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

public final class RetractJobRunner {
    private final PrefabJobCoordinator coordinator;
    private final BlueprintRegistry registry;
    private final PlacementPlan removalPlan;
    private final StructureRef.Blob capturedResult;
    private final List<UUID> capturedEntityIds;

    public RetractJobRunner(
            PrefabJobCoordinator coordinator,
            BlueprintRegistry registry,
            PlacementPlan removalPlan,
            StructureRef.Blob capturedResult,
            List<UUID> capturedEntityIds
    ) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.registry = Objects.requireNonNull(registry, "registry");
        this.removalPlan = Objects.requireNonNull(removalPlan, "removalPlan");
        this.capturedResult = Objects.requireNonNull(capturedResult, "capturedResult");
        // Holds an immutable copy of the IDs, taken when the runner is built.
        this.capturedEntityIds = List.copyOf(capturedEntityIds);
    }

    /**
     * One call can pass through several phases. For example, PREPARED moves to QUARANTINING and
     * runs a batch in the same tick, and QUARANTINED moves to APPLYING and runs a batch.
     */
    public TickResult tick(ServerLevel level, PrefabJobRecord input, int maxBlocks) throws IOException {
        if (input.type() != JobType.RETRACT) {
            throw new IllegalArgumentException("Not a RETRACT job");
        }
        PrefabJobRecord job = current(input);
        // PREPARING here means the preparer never reached PREPARED, so the world may be partly
        // frozen and needs reconciling.
        if (job.phase() == JobPhase.PREPARING) {
            return conflict(job, job.bounds().m_162394_(), "Interrupted synchronous container freeze");
        }
        if (job.phase() == JobPhase.PREPARED) {
            job = coordinator.transition(job.jobId(), JobPhase.QUARANTINING);
        }
        // Reaching COMMITTING or COMPLETED again runs the commit reconciliation, which accepts a
        // registry update that an earlier tick already made.
        if (job.phase() == JobPhase.COMMITTING || job.phase() == JobPhase.COMPLETED) {
            return reconcileCommit(job);
        }
        if (job.phase() == JobPhase.QUARANTINING) {
            LegacyRemovalStep.Result step = LegacyRemovalStep.run(
                    level, job, removalPlan, coordinator, maxBlocks, true
            );
            if (step.conflicted()) {
                return new TickResult(step.job(), Status.CONFLICTED);
            }
            // A non-empty wait reason returns WAITING_PERMISSION without changing the phase, so
            // the same batch is retried on a later tick.
            if (!step.waitReason().isEmpty()) {
                return new TickResult(step.job(), Status.WAITING_PERMISSION, step.waitReason());
            }
            job = step.job();
            // Even when quarantine finishes, this tick reports QUARANTINING. Applying begins on
            // the next tick.
            if (step.finished()) {
                job = coordinator.transition(job.jobId(), JobPhase.QUARANTINED);
            }
            return new TickResult(job, Status.QUARANTINING);
        }
        if (job.phase() == JobPhase.QUARANTINED) {
            job = coordinator.transition(job.jobId(), JobPhase.APPLYING);
        }
        // Any other phase, such as CONFLICTED or FAILED, is returned unchanged as NOT_RUNNABLE.
        if (job.phase() != JobPhase.APPLYING) {
            return new TickResult(job, Status.NOT_RUNNABLE);
        }
        LegacyRemovalStep.Result step = LegacyRemovalStep.run(
                level, job, removalPlan, coordinator, maxBlocks, false
        );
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
        job = coordinator.transition(job.jobId(), JobPhase.COMMITTING);
        return reconcileCommit(job);
    }

    private TickResult conflict(PrefabJobRecord job, PrefabWorldMutator.BatchResult result) throws IOException {
        List<JobConflict> conflicts = result.conflicts().stream()
                .map(conflict -> new JobConflict(conflict.position(), conflict.reason()))
                .toList();
        return new TickResult(coordinator.markConflicted(job.jobId(), conflicts), Status.CONFLICTED);
    }

    private TickResult conflict(PrefabJobRecord job, BlockPos position, String reason) throws IOException {
        return new TickResult(
                coordinator.markConflicted(job.jobId(), List.of(new JobConflict(position, reason))),
                Status.CONFLICTED
        );
    }

    /**
     * Commits by checking the registry against the job's expected revision. Take an expected
     * revision of 7. At revision 7 and DEPLOYED, or at 8 and BROKEN, it compare-and-sets the
     * captured blob as the ready structure. At 8 and READY, with no deployment and the structure
     * equal to the captured blob, it treats the commit as already done and writes nothing. Any
     * other state, or a failed compare-and-set, marks the job conflicted.
     */
    private TickResult reconcileCommit(PrefabJobRecord input) throws IOException {
        PrefabJobRecord job = current(input);
        BlueprintRecord current = registry.get(job.blueprintId());
        boolean committed = false;
        if (current != null
                && current.revision() == job.expectedBlueprintRevision()
                && current.lifecycle() == BlueprintLifecycle.DEPLOYED) {
            committed = registry.compareAndSet(current.revision(),
                    current.withReadyStructure(capturedResult));
        } else if (current != null
                && current.revision() == job.expectedBlueprintRevision() + 1L
                && current.lifecycle() == BlueprintLifecycle.BROKEN) {
            committed = registry.compareAndSet(current.revision(),
                    current.withReadyStructure(capturedResult));
        } else if (current != null) {
            committed = current.revision() == job.expectedBlueprintRevision() + 1L
                    && current.lifecycle() == BlueprintLifecycle.READY
                    && current.deployment() == null
                    && current.structure().equals(capturedResult);
        }
        if (!committed) {
            JobConflict conflict = new JobConflict(
                    job.bounds().m_162394_(),
                    "blueprint revision or retraction state changed during commit"
            );
            return new TickResult(coordinator.markConflicted(job.jobId(), List.of(conflict)), Status.CONFLICTED);
        }
        // An input already COMPLETED is not moved again, so repeat calls keep returning COMPLETED.
        if (job.phase() == JobPhase.COMMITTING) {
            job = coordinator.transition(job.jobId(), JobPhase.COMPLETED);
        }
        return new TickResult(job, Status.COMPLETED);
    }

    /**
     * Entries without a source UUID are skipped, so the list can be shorter than the snapshot's
     * entity list. The result is immutable.
     */
    public static List<UUID> readCapturedEntityIds(CompoundTag snapshot) {
        // 10 = compound tag type
        ListTag entities = snapshot.m_128437_("entities", 10);
        List<UUID> result = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entry = entities.m_128728_(i);
            if (entry.m_128403_("GoeticLegacySourceUUID")) {
                result.add(entry.m_128342_("GoeticLegacySourceUUID"));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Uses the coordinator's stored copy of the job when it has one, otherwise the record passed
     * in.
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
     * waitReason is empty except for WAITING_PERMISSION results built from a removal step's
     * reason.
     */
    public record TickResult(PrefabJobRecord job, Status status, String waitReason) {
        public TickResult(PrefabJobRecord job, Status status) {
            this(job, status, "");
        }
    }
}

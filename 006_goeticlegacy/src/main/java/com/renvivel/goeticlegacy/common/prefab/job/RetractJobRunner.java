/*
 * Advances a RETRACT job one bounded batch per tick through PREPARED, QUARANTINING, QUARANTINED,
 * APPLYING, COMMITTING and COMPLETED. Each tick rereads the job from the coordinator and resumes
 * from its stored cursors. The quarantine pass covers plan positions with placeholder blocks, the
 * apply pass sets them to air, and the commit step hands the captured blob to the blueprint
 * registry. Cursor advances and phase changes go through the coordinator, so a job stopped between
 * ticks picks up where it left off, and a failed batch or a changed blueprint marks the job
 * conflicted instead.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resumable retraction: covers the removal plan with quarantine placeholders,
 * clears those positions to air, removes captured entities, and marks the
 * blueprint ready with the captured structure at completion.
 */
public final class RetractJobRunner {
    private final PrefabJobCoordinator coordinator;
    private final BlueprintRegistry registry;
    private final PlacementPlan removalPlan;
    private final StructureRef.Blob capturedResult;
    private final List<UUID> capturedEntityIds;

    public RetractJobRunner(PrefabJobCoordinator coordinator,
                            BlueprintRegistry registry,
                            PlacementPlan removalPlan,
                            StructureRef.Blob capturedResult,
                            List<UUID> capturedEntityIds) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.registry = Objects.requireNonNull(registry, "registry");
        this.removalPlan = Objects.requireNonNull(removalPlan, "removalPlan");
        this.capturedResult = Objects.requireNonNull(capturedResult, "capturedResult");
        // The id list is copied, so changes to the caller's list do not change which entities are
        // removed.
        this.capturedEntityIds = List.copyOf(capturedEntityIds);
    }

    /**
     * maxBlocks caps each batch. For a 250-block plan with maxBlocks 100, quarantine ticks cover
     * 0–100, 100–200 and 200–250, and the last of these moves to QUARANTINED. The next tick moves
     * to APPLYING and clears 0–100, then 100–200, and the tick clearing 200–250 also commits. Zero
     * leaves the cursors in place, and a negative value gives ArrayList a negative capacity, which
     * throws.
     */
    public TickResult tick(ServerLevel level, PrefabJobRecord input, int maxBlocks)
            throws IOException {
        if (input.type() != JobType.RETRACT) {
            throw new IllegalArgumentException("Not a RETRACT job");
        }
        PrefabJobRecord job = current(input);
        if (job.phase() == JobPhase.PREPARED) {
            job = coordinator.transition(job.jobId(), JobPhase.QUARANTINING);
        }
        // COMPLETED jobs are reconciled too, so a repeated tick rechecks the blueprint and reports
        // COMPLETED without another transition.
        if (job.phase() == JobPhase.COMMITTING || job.phase() == JobPhase.COMPLETED) {
            return reconcileCommit(job);
        }
        if (job.phase() == JobPhase.QUARANTINING) {
            // Captured entities are looked up and removed on every quarantine tick, not only the
            // first.
            removeCapturedEntities(level);
            // Clamping keeps a stored cursor beyond the plan's size from indexing past its end.
            int start = Math.min(job.quarantineCursor(), removalPlan.blocks().size());
            int end = Math.min(removalPlan.blocks().size(), start + maxBlocks);
            List<PrefabWorldMutator.BlockMutation> mutations = new ArrayList<>(end - start);
            BlockState barrier =
                    ((Block) ModBlocks.RETRACT_PLACEHOLDER.get()).m_49966_();
            for (int index = start; index < end; index++) {
                PlannedBlock block = removalPlan.blocks().get(index);
                mutations.add(new PrefabWorldMutator.BlockMutation(block.worldPos(),
                        null, barrier, null));
            }
            PrefabWorldMutator.BatchResult result =
                    PrefabWorldMutator.apply(level, job.jobId(), mutations);
            // A failed batch returns before the cursor moves, so none of its positions count as
            // quarantined.
            if (!result.successful()) return conflict(job, result);
            job = coordinator.updateQuarantineCursor(job.jobId(), end);
            if (end < removalPlan.blocks().size()) {
                return new TickResult(job, Status.QUARANTINING);
            }
            // The last batch changes the phase but still reports QUARANTINING; clearing starts on
            // the next tick.
            job = coordinator.transition(job.jobId(), JobPhase.QUARANTINED);
            return new TickResult(job, Status.QUARANTINING);
        }
        if (job.phase() == JobPhase.QUARANTINED) {
            job = coordinator.transition(job.jobId(), JobPhase.APPLYING);
        }
        if (job.phase() != JobPhase.APPLYING) {
            return new TickResult(job, Status.NOT_RUNNABLE);
        }

        // The apply pass keeps its own cursor, separate from quarantineCursor, and walks the plan
        // in the same order.
        int start = Math.min(job.cursor(), removalPlan.blocks().size());
        int end = Math.min(removalPlan.blocks().size(), start + maxBlocks);
        List<PrefabWorldMutator.BlockMutation> mutations = new ArrayList<>(end - start);
        for (int index = start; index < end; index++) {
            PlannedBlock block = removalPlan.blocks().get(index);
            mutations.add(new PrefabWorldMutator.BlockMutation(block.worldPos(), null,
                    Blocks.f_50016_.m_49966_(), null));
        }
        PrefabWorldMutator.BatchResult result =
                PrefabWorldMutator.apply(level, job.jobId(), mutations);
        if (!result.successful()) return conflict(job, result);

        job = coordinator.updateCursor(job.jobId(), end);
        if (end < removalPlan.blocks().size()) {
            return new TickResult(job, Status.APPLYING);
        }

        // COMMITTING is stored before reconciling, so a later tick that finds this phase goes
        // straight to the commit step without touching blocks.
        job = coordinator.transition(job.jobId(), JobPhase.COMMITTING);
        return reconcileCommit(job);
    }

    private TickResult conflict(PrefabJobRecord job,
                                PrefabWorldMutator.BatchResult result) throws IOException {
        List<JobConflict> conflicts = result.conflicts().stream()
                .map(conflict -> new JobConflict(conflict.position(), conflict.reason()))
                .toList();
        return new TickResult(coordinator.markConflicted(job.jobId(), conflicts),
                Status.CONFLICTED);
    }

    /**
     * Three blueprint states count as committed. At the job's expected revision while DEPLOYED, or
     * one revision later while BROKEN, the blueprint is replaced by its ready form holding
     * capturedResult through compareAndSet, which fails if the revision moved meanwhile. One
     * revision later, READY, undeployed and already holding capturedResult counts as committed
     * with no write. Anything else, including a missing blueprint, marks the job conflicted.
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
                && current.revision() == job.expectedBlueprintRevision() + 1
                && current.lifecycle() == BlueprintLifecycle.BROKEN) {
            committed = registry.compareAndSet(current.revision(),
                    current.withReadyStructure(capturedResult));
        } else if (current != null) {
            committed = current.revision() == job.expectedBlueprintRevision() + 1
                    && current.lifecycle() == BlueprintLifecycle.READY
                    && current.deployment() == null
                    && current.structure().equals(capturedResult);
        }
        if (!committed) {
            // The conflict is reported at a position taken from the job's bounds, since it
            // concerns the blueprint rather than one block.
            JobConflict conflict = new JobConflict(job.bounds().m_162394_(),
                    "blueprint revision or retraction state changed during commit");
            return new TickResult(coordinator.markConflicted(job.jobId(),
                    List.of(conflict)), Status.CONFLICTED);
        }
        // A job already in COMPLETED is returned as is, so this transition is not repeated.
        if (job.phase() == JobPhase.COMMITTING) {
            job = coordinator.transition(job.jobId(), JobPhase.COMPLETED);
        }
        return new TickResult(job, Status.COMPLETED);
    }

    private void removeCapturedEntities(ServerLevel level) {
        for (UUID entityId : capturedEntityIds) {
            Entity entity = level.m_8791_(entityId);
            if (entity != null) entity.m_146870_();
        }
    }

    /**
     * Returns the GoeticLegacySourceUUID of each entry in the snapshot's entities list, in list
     * order. Entries without that key are skipped, and the result is immutable.
     */
    public static List<UUID> readCapturedEntityIds(CompoundTag snapshot) {
        // 10 = compound tag type
        ListTag entities = snapshot.m_128437_("entities", 10);
        List<UUID> result = new ArrayList<>();
        for (int index = 0; index < entities.size(); index++) {
            CompoundTag entry = entities.m_128728_(index);
            if (entry.m_128403_("GoeticLegacySourceUUID")) {
                result.add(entry.m_128342_("GoeticLegacySourceUUID"));
            }
        }
        return List.copyOf(result);
    }

    private PrefabJobRecord current(PrefabJobRecord fallback) {
        PrefabJobRecord current = coordinator.get(fallback.jobId());
        // When the coordinator has no record for the id, the caller's copy is used as is.
        return current == null ? fallback : current;
    }

    public enum Status {
        QUARANTINING, APPLYING, COMPLETED, CONFLICTED, NOT_RUNNABLE
    }

    public record TickResult(PrefabJobRecord job, Status status) {
    }
}

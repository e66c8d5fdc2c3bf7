/*
 * Runs a capture-removal job in bounded batches. It first replaces each planned block position
 * with the RETRACT_PLACEHOLDER state, advancing the job's quarantineCursor. It then writes the
 * Blocks.f_50016_ default state over the same positions in the same order, advancing a separate
 * cursor. Finally it commits the captured structure as a READY blueprint. Each call re-reads the
 * job from the coordinator, so the stored phase and cursors decide where work resumes. A failed
 * world batch or blueprint commit marks the job conflicted and ends the run.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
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

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Durable fragment-by-fragment capture removal: quarantine with placeholders, then clear to air. */
public final class CaptureRemoveJobRunner {
    /**
     * QUARANTINING and APPLYING mean more batches remain, COMPLETED means the blueprint is
     * registered, CONFLICTED means the job was marked conflicted, and NOT_RUNNABLE means the
     * stored phase has no handler here.
     */
    public enum Status { QUARANTINING, APPLYING, COMPLETED, CONFLICTED, NOT_RUNNABLE }
    public record TickResult(PrefabJobRecord job, Status status) {}

    private final PrefabJobCoordinator coordinator;
    private final BlueprintRegistry registry;
    private final PlacementPlan plan;
    private final StructureRef.Blob captured;
    private final String displayName;
    private final List<UUID> capturedEntityIds;

    public CaptureRemoveJobRunner(PrefabJobCoordinator coordinator, BlueprintRegistry registry,
                                  PlacementPlan plan, StructureRef.Blob captured, String displayName,
                                  List<UUID> capturedEntityIds) {
        this.coordinator = Objects.requireNonNull(coordinator);
        this.registry = Objects.requireNonNull(registry);
        this.plan = Objects.requireNonNull(plan);
        this.captured = Objects.requireNonNull(captured);
        this.displayName = Objects.requireNonNull(displayName);
        // List.copyOf rejects null ids and keeps later changes to the caller's list out of this
        // runner.
        this.capturedEntityIds = List.copyOf(capturedEntityIds);
    }

    /**
     * maxBlocks caps the positions written per call. For a 250-block plan with maxBlocks 100,
     * quarantine covers 0–100, 100–200 and 200–250 over three calls, and the clearing pass then
     * repeats those ranges.
     */
    public TickResult tick(ServerLevel level, PrefabJobRecord input, int maxBlocks) throws IOException {
        PrefabJobRecord job = current(input);
        if (job.type() != JobType.CAPTURE_REMOVE) throw new IllegalArgumentException("Not CAPTURE_REMOVE");
        // A PREPARED job falls straight through to the quarantine pass, so its first tick already
        // places placeholders.
        if (job.phase() == JobPhase.PREPARED) job = coordinator.transition(job.jobId(), JobPhase.QUARANTINING);
        // A job already past the block passes only re-runs the commit, which lets an interrupted
        // commit be retried.
        if (job.phase() == JobPhase.COMMITTING || job.phase() == JobPhase.COMPLETED) return commit(job);
        if (job.phase() == JobPhase.QUARANTINING) {
            // Captured entities are discarded on every quarantine tick before the next block batch.
            for (UUID entityId : capturedEntityIds) {
                Entity entity = level.m_8791_(entityId);
                if (entity != null) entity.m_146870_();
            }
            // Clamping start to the plan size keeps start no greater than end, so a stale cursor
            // yields an empty batch instead of an out-of-range index.
            int start = Math.min(job.quarantineCursor(), plan.blocks().size());
            int end = Math.min(plan.blocks().size(), start + maxBlocks);
            BlockState placeholder = ((Block) ModBlocks.RETRACT_PLACEHOLDER.get()).m_49966_();
            List<PrefabWorldMutator.BlockMutation> mutations = new ArrayList<>(end - start);
            for (int i = start; i < end; i++) {
                mutations.add(new PrefabWorldMutator.BlockMutation(
                        ((PlannedBlock) plan.blocks().get(i)).worldPos(), null, placeholder, null));
            }
            PrefabWorldMutator.BatchResult result = PrefabWorldMutator.apply(level, job.jobId(), mutations);
            // On a failed batch the cursor is not advanced, so these positions stay unrecorded as
            // done.
            if (!result.successful()) return conflict(job, result);
            // The cursor is persisted only after the batch succeeds, so a crash before this point
            // replays the batch on the next tick.
            job = coordinator.updateQuarantineCursor(job.jobId(), end);
            if (end < plan.blocks().size()) return new TickResult(job, Status.QUARANTINING);
            // After the last batch the phase becomes QUARANTINED, but the tick still reports
            // QUARANTINING; clearing starts on the next call.
            job = coordinator.transition(job.jobId(), JobPhase.QUARANTINED);
            return new TickResult(job, Status.QUARANTINING);
        }
        // QUARANTINED moves to APPLYING in the same call, so clearing begins without an idle tick.
        if (job.phase() == JobPhase.QUARANTINED) job = coordinator.transition(job.jobId(), JobPhase.APPLYING);
        if (job.phase() != JobPhase.APPLYING) return new TickResult(job, Status.NOT_RUNNABLE);
        // The clearing pass uses cursor, not quarantineCursor, so it starts again from index 0 of
        // the same block order.
        int start = Math.min(job.cursor(), plan.blocks().size());
        int end = Math.min(plan.blocks().size(), start + maxBlocks);
        List<PrefabWorldMutator.BlockMutation> mutations = new ArrayList<>(end - start);
        for (int i = start; i < end; i++) mutations.add(new PrefabWorldMutator.BlockMutation(
                ((PlannedBlock) plan.blocks().get(i)).worldPos(), null, Blocks.f_50016_.m_49966_(), null));
        PrefabWorldMutator.BatchResult result = PrefabWorldMutator.apply(level, job.jobId(), mutations);
        if (!result.successful()) return conflict(job, result);
        job = coordinator.updateCursor(job.jobId(), end);
        if (end < plan.blocks().size()) return new TickResult(job, Status.APPLYING);
        // The final clearing batch moves the job to COMMITTING and commits within the same tick.
        job = coordinator.transition(job.jobId(), JobPhase.COMMITTING);
        return commit(job);
    }

    /**
     * The commit succeeds either by creating the blueprint or by finding one that is already READY
     * with an identical structure. A retry after an earlier successful create therefore still
     * completes, while any other existing record counts as a conflict.
     */
    private TickResult commit(PrefabJobRecord input) throws IOException {
        PrefabJobRecord job = current(input);
        BlueprintRecord current = registry.get(job.blueprintId());
        boolean committed;
        if (current == null) {
            committed = registry.create(new BlueprintRecord(job.blueprintId(), BlueprintLifecycle.READY,
                    captured, displayName, job.actorId(), null, 0L, null, BlueprintTraits.captured()));
        } else {
            committed = current.lifecycle() == BlueprintLifecycle.READY && current.structure().equals(captured);
        }
        if (!committed) return new TickResult(coordinator.markConflicted(job.jobId(),
                List.of(new JobConflict(job.bounds().m_162394_(), "capture blueprint commit changed"))),
                Status.CONFLICTED);
        // Only a COMMITTING job is transitioned; an already COMPLETED job is returned unchanged
        // with COMPLETED status.
        if (job.phase() == JobPhase.COMMITTING) {
            job = coordinator.transition(job.jobId(), JobPhase.COMPLETED);
        }
        return new TickResult(job, Status.COMPLETED);
    }

    private TickResult conflict(PrefabJobRecord job, PrefabWorldMutator.BatchResult result) throws IOException {
        // Each mutator conflict keeps its position and reason as a JobConflict.
        List<JobConflict> conflicts = result.conflicts().stream().map(value -> new JobConflict(value.position(), value.reason())).toList();
        return new TickResult(coordinator.markConflicted(job.jobId(), conflicts), Status.CONFLICTED);
    }

    /**
     * The coordinator's stored record takes precedence; the passed record is used only when the
     * coordinator returns null for its id.
     */
    private PrefabJobRecord current(PrefabJobRecord fallback) {
        PrefabJobRecord current = coordinator.get(fallback.jobId());
        return current == null ? fallback : current;
    }
}

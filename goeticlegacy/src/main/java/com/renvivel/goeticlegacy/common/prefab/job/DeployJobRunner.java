/*
 * Drives one DEPLOY job through clearing, block placement, entity spawning and the blueprint
 * commit in bounded steps per tick call. Each call reloads the job from the coordinator, and every
 * phase change or cursor move is written through it before the next step, so an interrupted job
 * resumes from the stored phase and cursor. Blocks go in plan order in batches, entities follow
 * the last batch, and reconcileCommit records the deployment with a revision check.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedEntity;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabEntitySpawner;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * Persistence-first deployment lifecycle. Block application records the last
 * fully applied index, entity spawning and commit are separate recoverable
 * steps, and only manifest/record reconciliation can move a job to COMPLETED.
 */
public final class DeployJobRunner {
    private final PrefabJobCoordinator coordinator;
    private final BlueprintRegistry registry;
    private final PlacementPlan plan;
    /**
     * One expected current state per planned block, at the same index; used when the placement
     * policy checks the target before writing.
     */
    private final List<BlockState> expectedSources;

    public DeployJobRunner(PrefabJobCoordinator coordinator, BlueprintRegistry registry,
                           PlacementPlan plan, List<BlockState> expectedSources) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.registry = Objects.requireNonNull(registry, "registry");
        this.plan = Objects.requireNonNull(plan, "plan");
        this.expectedSources = List.copyOf(expectedSources);
        // Index alignment with plan.blocks() is required because tick reads expectedSources.get(i)
        // for planned block i.
        if (plan.blocks().size() != expectedSources.size()) {
            throw new IllegalArgumentException("expectedSources must align with planned blocks");
        }
    }

    /**
     * Runs as far as one bounded step allows and reports a TickResult: PREPARED clears up to
     * maxBlocks positions, APPLYING places up to maxBlocks blocks, COMMITTING or COMPLETED goes
     * straight to the commit check, and any other phase returns NOT_RUNNABLE unchanged. One call
     * can pass from clearing into placing, and from the last batch into spawning and commit.
     */
    public TickResult tick(ServerLevel level, PrefabJobRecord input, int maxBlocks) throws IOException {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(input, "input");
        if (maxBlocks <= 0) throw new IllegalArgumentException("maxBlocks must be positive");
        if (input.type() != JobType.DEPLOY) throw new IllegalArgumentException("Not a DEPLOY job");
        if (!level.m_46472_().m_135782_().equals(input.dimension())) {
            throw new IllegalArgumentException("Job dimension does not match ServerLevel");
        }
        // Uses the coordinator's stored copy when it has one, so a stale input cannot replay an
        // old phase or cursor.
        PrefabJobRecord job = current(input);
        if (job.phase() == JobPhase.PREPARED) {
            DeploymentBlockPolicy.ClearResult clearing = DeploymentBlockPolicy.prepareWorld(
                    level, job, plan, maxBlocks);
            // Writes the preparation cursor only when it moved, so a tick that leaves it in place
            // makes no store update.
            if (clearing.cursor() != job.quarantineCursor()) {
                job = coordinator.updateDeployPreparationCursor(job.jobId(), clearing.cursor());
            }
            if (!clearing.completed()) {
                return new TickResult(job, 0, Status.PREPARING, List.of());
            }
            job = coordinator.transition(job.jobId(), JobPhase.APPLYING);
        }

        if (job.phase() == JobPhase.COMMITTING || job.phase() == JobPhase.COMPLETED) {
            return reconcileCommit(job);
        }
        if (job.phase() != JobPhase.APPLYING) {
            return new TickResult(job, 0, Status.NOT_RUNNABLE, List.of());
        }

        // Clamping start to the plan size keeps a cursor past the end from producing an invalid
        // range. Example: cursor 40, 100 planned blocks, maxBlocks 25 gives start 40 and end 65,
        // so blocks 40 to 64 are applied and the cursor becomes 65.
        int start = Math.min(job.cursor(), plan.blocks().size());
        int end = Math.min(plan.blocks().size(), start + maxBlocks);
        List<PrefabWorldMutator.BlockMutation> mutations = new ArrayList<>(end - start);
        // A policy that overwrites the target, or that cleared every position above, passes no
        // expected state, as the chunk task backend does for the first case.
        boolean unchecked = job.blockPlacementPolicy().overwritesCurrentTarget()
                || job.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_ALL_THEN_OVERWRITE;
        for (int i = start; i < end; i++) {
            PlannedBlock block = plan.blocks().get(i);
            mutations.add(new PrefabWorldMutator.BlockMutation(
                    block.worldPos(), unchecked ? null : expectedSources.get(i), block.state(), block.blockEntityNbt()));
        }
        // Otherwise each mutation carries the aligned expected state from expectedSources, so the
        // mutator can detect world blocks that changed since the plan was made.
        PrefabWorldMutator.BatchResult applied = PrefabWorldMutator.apply(level, job.jobId(), mutations);
        // A failed batch maps each mutator conflict to a JobConflict and marks the job conflicted;
        // the cursor is not advanced for this batch.
        if (!applied.successful()) {
            List<JobConflict> conflicts = applied.conflicts().stream()
                    .map(conflict -> new JobConflict(conflict.position(), conflict.reason()))
                    .toList();
            PrefabJobRecord conflicted = coordinator.markConflicted(job.jobId(), conflicts);
            return new TickResult(conflicted, applied.applied(), Status.CONFLICTED, conflicts);
        }
        // The cursor is saved only after the whole batch succeeded, as the index of the next block
        // to place.
        job = coordinator.updateCursor(job.jobId(), end);
        if (end < plan.blocks().size()) {
            return new TickResult(job, applied.applied(), Status.APPLYING, List.of());
        }

        List<JobConflict> entityConflicts = spawnEntities(level, job);
        if (!entityConflicts.isEmpty()) {
            PrefabJobRecord conflicted = coordinator.markConflicted(job.jobId(), entityConflicts);
            return new TickResult(conflicted, applied.applied(), Status.CONFLICTED, entityConflicts);
        }
        // The phase is stored as COMMITTING before the registry commit, so an interrupted commit
        // resumes at reconcileCommit instead of reapplying blocks.
        job = coordinator.transition(job.jobId(), JobPhase.COMMITTING);
        return reconcileCommit(job);
    }

    /** Safe to call repeatedly; a record already committed for this job is accepted as completed. */
    public TickResult reconcileCommit(PrefabJobRecord input) throws IOException {
        // With expected revision 7: a READY record at 7 is swapped to the deployed record through
        // compareAndSet; a record at 8 that is DEPLOYED with the same dimension, transform and
        // bounds counts as already committed; anything else, a missing record or a lost
        // compareAndSet marks the job conflicted.
        PrefabJobRecord job = current(input);
        BlueprintRecord current = registry.get(job.blueprintId());
        if (current == null) {
            PrefabJobRecord conflicted = ensureConflicted(job);
            return new TickResult(conflicted, 0, Status.CONFLICTED, List.of(new JobConflict(
                    plan.bounds().m_162394_(), "blueprint record is missing")));
        }
        DeploymentRecord deployment = new DeploymentRecord(
                job.dimension(), job.transform(), plan.bounds());
        boolean committed;
        if (current.revision() == job.expectedBlueprintRevision()) {
            // A record at the expected revision that is not READY cannot take the deployment and
            // is reported as a conflict.
            if (current.lifecycle() != BlueprintLifecycle.READY) {
                committed = false;
            } else {
                committed = registry.compareAndSet(job.expectedBlueprintRevision(),
                        current.withDeployment(deployment));
            }
        } else {
            committed = isMatchingCommittedRecord(current, job, deployment);
        }
        if (!committed) {
            PrefabJobRecord conflicted = ensureConflicted(job);
            return new TickResult(conflicted, 0, Status.CONFLICTED, List.of(new JobConflict(
                    plan.bounds().m_162394_(),
                    "blueprint revision or deployment state changed during commit")));
        }
        // Only a COMMITTING job is transitioned; a job already COMPLETED is returned as COMPLETED
        // without another store write.
        if (job.phase() == JobPhase.COMMITTING) {
            job = coordinator.transition(job.jobId(), JobPhase.COMPLETED);
        }
        return new TickResult(job, 0, Status.COMPLETED, List.of());
    }

    private PrefabJobRecord current(PrefabJobRecord fallback) {
        PrefabJobRecord current = coordinator.get(fallback.jobId());
        return current != null ? current : fallback;
    }

    private PrefabJobRecord ensureConflicted(PrefabJobRecord job) throws IOException {
        // Skips a second markConflicted for a job already CONFLICTED, so repeated reconcile calls
        // do not mark it again.
        if (job.phase() == JobPhase.CONFLICTED) return job;
        return coordinator.markConflicted(job.jobId(), List.of(new JobConflict(
                plan.bounds().m_162394_(), "deployment commit could not be reconciled")));
    }

    /**
     * Spawns every planned entity once and collects a conflict for each INVALID_NBT or REJECTED
     * result; other results are not reported.
     */
    private List<JobConflict> spawnEntities(ServerLevel level, PrefabJobRecord job) {
        // The box runs from the minimum corner to the maximum coordinates plus 1.0, so the last
        // block on each axis lies inside it, and is then passed through m_82400_(1.0) before use.
        AABB searchBounds = new AABB(
                plan.bounds().m_162395_(), plan.bounds().m_162396_(), plan.bounds().m_162398_(),
                plan.bounds().m_162399_() + 1.0, plan.bounds().m_162400_() + 1.0, plan.bounds().m_162401_() + 1.0)
                .m_82400_(1.0);
        List<JobConflict> conflicts = new ArrayList<>();
        for (PlannedEntity entity : plan.entities()) {
            PrefabEntitySpawner.SpawnResult result = PrefabEntitySpawner.spawn(
                    level, job.jobId(), entity, searchBounds);
            if (result == PrefabEntitySpawner.SpawnResult.INVALID_NBT
                    || result == PrefabEntitySpawner.SpawnResult.REJECTED) {
                conflicts.add(new JobConflict(BlockPos.m_274446_(entity.worldPos()),
                        "entity " + entity.sourceIndex() + " could not be spawned: " + result));
            }
        }
        return conflicts;
    }

    private static boolean isMatchingCommittedRecord(BlueprintRecord current, PrefabJobRecord job,
                                                     DeploymentRecord expected) {
        // A committed record for this job is exactly one revision newer, DEPLOYED and carrying a
        // deployment; a gap of two or more revisions fails the match.
        if (current.revision() != job.expectedBlueprintRevision() + 1
                || current.lifecycle() != BlueprintLifecycle.DEPLOYED
                || current.deployment() == null) {
            return false;
        }
        DeploymentRecord actual = current.deployment();
        return actual.dimension().equals(expected.dimension())
                && actual.transform().equals(expected.transform())
                && sameBounds(actual.bounds(), expected.bounds());
    }

    private static boolean sameBounds(BoundingBox left, BoundingBox right) {
        return left.m_162395_() == right.m_162395_() && left.m_162396_() == right.m_162396_()
                && left.m_162398_() == right.m_162398_() && left.m_162399_() == right.m_162399_()
                && left.m_162400_() == right.m_162400_() && left.m_162401_() == right.m_162401_();
    }

    /**
     * PREPARING and APPLYING mean more calls are needed; tick returns NOT_RUNNABLE for a job left
     * CONFLICTED.
     */
    public enum Status { PREPARING, APPLYING, COMPLETED, CONFLICTED, NOT_RUNNABLE }
    public record TickResult(PrefabJobRecord job, int blocksApplied, Status status, List<JobConflict> conflicts) {}
}

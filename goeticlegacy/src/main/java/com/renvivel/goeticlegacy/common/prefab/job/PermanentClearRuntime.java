/*
 * Clears one operation's stored area, one chunk task at a time, and keeps progress in the store so
 * work resumes across steps. Each step loads the state, takes the first incomplete task, leases
 * that chunk's border neighborhood and scans forward from the task cursor, collecting up to 64
 * non-air blocks that pass bounds, loading and claim checks. A fenced cursor is saved before the
 * world is touched, each target is rechecked just before removal, and the confirmed cursor is
 * saved at the end. Any exception from a step suspends the operation, releasing its leases and its
 * hold in the store.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;
import com.renvivel.goeticlegacy.common.prefab.storage.PermanentClearStore;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Clears a stored area to air in fenced, resumable steps. */
public final class PermanentClearRuntime implements AutoCloseable {
    /**
     * Most positions one step scans past the cursor.
     */
    private static final int MAX_SCAN = 16_384;
    /**
     * Most removals one step collects, further limited by the caller's block budget.
     */
    private static final int MAX_MUTATIONS = 64;
    private final PermanentClearStore store;
    private final ChunkLeaseManager leases = new ChunkLeaseManager(5);

    public PermanentClearRuntime(PermanentClearStore store) {
        this.store = store;
    }

    public Step step(
        ServerLevel level,
        DeploymentOperationRecord operation,
        int blockBudget,
        long deadlineNanos
    ) throws IOException {
        // Any IOException or RuntimeException suspends the operation before it propagates.
        try {
            return advance(level, operation, blockBudget, deadlineNanos);
        } catch (IOException | RuntimeException e) {
            suspend(operation.operationId());
            throw e;
        }
    }

    private Step advance(
        ServerLevel level,
        DeploymentOperationRecord operation,
        int blockBudget,
        long deadlineNanos
    ) throws IOException {
        // Refuses a level whose dimension id differs from the one stored with the operation.
        if (!level.m_46472_().m_135782_().equals(operation.dimension())) {
            throw new IOException("Clearing operation dimension mismatch");
        }
        var state = store.loadForTick(operation);
        if (state.complete()) {
            suspend(operation.operationId());
            return new Step(true, 0, null, "");
        }
        var task = state.tasks().stream()
            .filter(t -> !t.complete()).findFirst().orElse(null);
        // Every task is done but the state is not marked yet, so it is marked complete here.
        if (task == null) {
            store.complete(operation);
            suspend(operation.operationId());
            return new Step(true, 0, null, "");
        }
        // Any pendingEnd other than -1 stops the step with an IOException naming task, cursor and
        // pendingEnd, rather than scanning over it.
        if (task.pendingEnd() != -1) {
            suspend(operation.operationId());
            throw new IOException("Clear write requires reconciliation at task "
                + task.index() + " cursor " + task.cursor()
                + " pendingEnd " + task.pendingEnd());
        }
        // A zero or negative budget reports the chunk without taking a lease.
        if (blockBudget <= 0) {
            return new Step(false, 0, task.chunk(), "");
        }
        // A PENDING record with no blocks identifies this operation and task index to the lease
        // manager.
        var owner = new ChunkTaskRecord(operation.operationId(), task.index(), task.chunk(), List.of(),
            ChunkTaskPhase.PENDING, null, 0, 0, "");
        if (!leases.acquireBorderNeighborhood(level, owner)) {
            return new Step(false, 0, task.chunk(), "");
        }
        var center = task.chunk();
        // The center chunk and its four side neighbors must all pass m_7232_, or the step makes no
        // progress.
        for (var neighbor : java.util.List.of(
            center,
            new ChunkPos(center.f_45578_ + 1, center.f_45579_),
            new ChunkPos(center.f_45578_ - 1, center.f_45579_),
            new ChunkPos(center.f_45578_, center.f_45579_ + 1),
            new ChunkPos(center.f_45578_, center.f_45579_ - 1))) {
            if (!level.m_7232_(neighbor.f_45578_, neighbor.f_45579_)) {
                return new Step(false, 0, center, "");
            }
        }
        try {
            // Cursor 100 with total 50000 gives a limit of 16484; a budget of 10 caps removals at
            // 10, a large one at 64.
            int limit = Math.min(task.total(), task.cursor() + MAX_SCAN);
            int attempts = Math.min(MAX_MUTATIONS, blockBudget);
            int newCursor = task.cursor();
            String wait = "";
            var mutations = new ArrayList<PrefabWorldMutator.BlockMutation>();
            var scan = new BlockPos.MutableBlockPos();
            // The first index is examined even past the deadline, so each leased step tries at
            // least one position.
            for (int i = task.cursor(); i < limit && (i <= task.cursor()
                || System.nanoTime() < deadlineNanos) && mutations.size() < attempts;
                 i++) {
                setPosition(task, i, scan);
                wait = permissionWait(level, operation.actorId(), scan);
                // A wait keeps newCursor before this position, so the next step retries it.
                if (!wait.isEmpty()) {
                    break;
                }
                var current = level.m_8055_(scan);
                if (current.m_60734_() == ModBlocks.RETRACT_PLACEHOLDER.get()) {
                    wait = "minecraft: active prefab placeholder in clearing area";
                    break;
                }
                if (current.m_60800_(level, scan) < 0.0f) {
                    // Unbreakable blocks stop the scan with a wait reason.
                    wait = "minecraft: unbreakable block at " + scan.m_123344_();
                    break;
                }
                // Non-air blocks also need each neighbor permitted, skipping neighbors for which
                // m_151570_ holds; air positions advance the cursor with no mutation.
                if (!current.m_60795_()) {
                    for (var direction : Direction.values()) {
                        var neighbor = scan.m_121945_(direction);
                        if (level.m_151570_(neighbor)) {
                            continue;
                        }
                        wait = permissionWait(level, operation.actorId(), neighbor);
                        if (!wait.isEmpty()) {
                            break;
                        }
                    }
                    if (!wait.isEmpty()) {
                        break;
                    }
                    mutations.add(new PrefabWorldMutator.BlockMutation(scan.m_7949_(),
                        current, Blocks.f_50016_.m_49966_(), null));
                }
                newCursor = i + 1;
            }
            // Nothing accepted: return the wait reason and save nothing.
            if (newCursor == task.cursor()) {
                return new Step(false, 0, center, wait);
            }
            // Only air was scanned, so the cursor is confirmed directly, with no fence and the
            // changed flag false.
            if (mutations.isEmpty()) {
                store.save(task.confirmed(newCursor, false));
                return new Step(false, 0, center, wait);
            }
            // The fence is saved before any world change, so an interrupted step leaves the fenced
            // record, not a confirmed one, in the store.
            var fenced = task.fence(newCursor);
            store.save(fenced);
            int mutated = 0;
            int provedProgress = 0;
            for (var mutation : mutations) {
                int mutationIndex = positionIndex(task, mutation.position());
                // Stop at the deadline only after at least one target has been evaluated.
                if (provedProgress > 0 && System.nanoTime() >= deadlineNanos) {
                    // confirmedPrefix gets this target's index, so it and later targets are
                    // scanned again next step.
                    store.save(fenced.confirmedPrefix(mutationIndex, mutated > 0));
                    return new Step(false, mutated, center, "");
                }
                String freshWait = permissionWait(level, operation.actorId(),
                    mutation.position());
                var current = level.m_8055_(mutation.position());
                // The world may have changed since the scan, so the placeholder and unbreakable
                // checks are repeated.
                if (freshWait.isEmpty() && (current.m_60734_()
                    == ModBlocks.RETRACT_PLACEHOLDER.get()
                    || current.m_60800_(level, mutation.position()) < 0.0f)) {
                    freshWait = "minecraft: clearing target became protected";
                }
                if (freshWait.isEmpty() && !current.m_60795_()) {
                    // The clear writer is the direct mutator here, so re-evaluate
                    // every world and claim neighbor immediately before mutating it.
                    for (var direction : Direction.values()) {
                        var neighbor = mutation.position().m_121945_(direction);
                        if (!level.m_151570_(neighbor)) {
                            freshWait = permissionWait(level, operation.actorId(), neighbor);
                            if (!freshWait.isEmpty()) {
                                break;
                            }
                        }
                    }
                }
                if (!freshWait.isEmpty()) {
                    store.save(fenced.confirmedPrefix(mutationIndex, mutated > 0));
                    return new Step(false, mutated, center, freshWait);
                }
                provedProgress++;
                // A target that is already air counts as progress and needs no write.
                if (current.m_60795_()) {
                    continue;
                }
                // A failed or replaced result leaves the committed fence for reconciliation.
                var atomic = PrefabWorldMutator.apply(level, operation.jobId(),
                    List.of(new PrefabWorldMutator.BlockMutation(mutation.position(),
                        current, Blocks.f_50016_.m_49966_(), null)));
                // After success the position must pass m_60795_; otherwise the IOException leaves
                // the fence stored and step suspends the operation.
                if (!atomic.successful()
                    || !level.m_8055_(mutation.position()).m_60795_()) {
                    throw new IOException("Clear mutation failed or callback replaced"
                        + " target; durable fence retained");
                }
                mutated += atomic.applied();
            }
            // Everything collected was handled: confirm up to newCursor, flagged as changed if
            // anything was removed.
            store.save(fenced.confirmed(newCursor, mutated > 0));
            return new Step(false, mutated, center, wait);
        } finally {
            // Runs on every exit from the try, including thrown exceptions.
            leases.release(owner);
        }
    }

    /**
     * Returns "" when clearing is allowed, else a reason, checked in order: out of bounds
     * (m_151570_ or the m_6857_ check), chunk not loaded (m_46805_), then the claim provider and
     * its detail.
     */
    private static String permissionWait(
        ServerLevel level,
        UUID actor,
        BlockPos position
    ) {
        if (level.m_151570_(position) || !level.m_6857_().m_61937_(position)) {
            return "minecraft: clearing position outside world bounds";
        }
        if (!level.m_46805_(position)) {
            return "minecraft: waiting for clearing neighbor chunk";
        }
        var decision = PrefabClaimProtection.checkAreaPosition(actor, level, position);
        return decision.allowed() ? ""
            : decision.provider() + ": " + decision.detail();
    }

    /**
     * Flat indexes put y innermost, then z, then x: with height 4 and width 3 a slice holds 12, so
     * index 17 gives x+1, remainder 5, y+1 (5 % 4) and z+1 (5 / 4).
     */
    private static void setPosition(
        PermanentClearStore.Task task,
        int index,
        BlockPos.MutableBlockPos scan
    ) {
        BoundingBox bounds = task.bounds();
        int height = bounds.m_71057_();
        int width = bounds.m_71058_();
        int x = index / (height * width);
        int remainder = index % (height * width);
        scan.m_122178_(bounds.m_162395_() + x, bounds.m_162396_() + remainder % height,
            bounds.m_162398_() + remainder / height);
    }

    /**
     * Inverse of setPosition: offsets x 1, z 1, y 1 give 1·12 + 1·4 + 1 = 17.
     */
    private static int positionIndex(PermanentClearStore.Task task, BlockPos position) {
        BoundingBox bounds = task.bounds();
        return (position.m_123341_() - bounds.m_162395_()) * bounds.m_71057_() * bounds.m_71058_()
            + (position.m_123343_() - bounds.m_162398_()) * bounds.m_71057_()
            + position.m_123342_() - bounds.m_162396_();
    }

    /**
     * Drops this operation's leases and its hold in the store; runs on completion and on every
     * failed step.
     */
    public void suspend(UUID operation) {
        leases.releaseOperation(operation);
        store.releaseOperation(operation);
    }

    /**
     * Clears leases and store state for all operations at once.
     */
    @Override
    public void close() {
        leases.clear();
        store.clear();
    }

    /**
     * complete is true only once the whole area is done; removed counts blocks changed this step;
     * a non-empty waitReason says what stopped the scan.
     */
    public record Step(boolean complete, int removed, ChunkPos chunk, String waitReason) {
    }
}

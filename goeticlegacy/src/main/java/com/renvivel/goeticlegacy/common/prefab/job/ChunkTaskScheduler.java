/*
 * Chooses which waiting chunk tasks of one operation to start this tick. It keeps the number of
 * active tasks under a per-operation cap and the number of new starts under a per-tick cap.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.ChunkPos;

public final class ChunkTaskScheduler {
    private final int maxActivePerOperation;
    private final int maxNewActivationsPerTick;

    public ChunkTaskScheduler(int maxActivePerOperation, int maxNewActivationsPerTick) {
        if (maxActivePerOperation <= 0 || maxNewActivationsPerTick <= 0) {
            throw new IllegalArgumentException("scheduler budgets must be positive");
        }
        this.maxActivePerOperation = maxActivePerOperation;
        this.maxNewActivationsPerTick = maxNewActivationsPerTick;
    }

    public List<ChunkTaskRecord> select(List<ChunkTaskRecord> tasks, ChunkPos priorityCenter,
            Predicate<ChunkPos> alreadyLoaded, Set<Integer> backoffTaskIndexes) {
        // Only SNAPSHOTTING, APPLYING, FINALIZING and BORDER_PENDING count as active. With a cap
        // of 4, 3 active tasks and 2 per tick, the limit is min(1, 2) = 1; with 4 or more active
        // it is 0 and nothing is chosen.
        long active = tasks.stream().filter(task -> isActive(task.phase())).count();
        int capacity = Math.max(0, maxActivePerOperation - Math.toIntExact(active));
        int limit = Math.min(capacity, maxNewActivationsPerTick);
        if (limit == 0) {
            return List.of();
        }
        // Loaded chunks first, then nearest to the center, then task order
        Comparator<ChunkTaskRecord> priority = Comparator
                .comparing((ChunkTaskRecord task) -> !alreadyLoaded.test(task.primaryChunk()))
                .thenComparingLong(task -> distanceSquared(task.primaryChunk(), priorityCenter))
                .thenComparingInt(ChunkTaskRecord::taskIndex);
        // Candidates are PENDING or WAITING_FOR_CHUNK tasks that are not in backoff. Because false
        // sorts before true, tasks in loaded chunks come first.
        return tasks.stream()
                .filter(task -> task.phase() == ChunkTaskPhase.PENDING
                        || task.phase() == ChunkTaskPhase.WAITING_FOR_CHUNK)
                .filter(task -> !backoffTaskIndexes.contains(task.taskIndex()))
                .sorted(priority)
                .limit(limit)
                .toList();
    }

    private static boolean isActive(ChunkTaskPhase phase) {
        return phase == ChunkTaskPhase.SNAPSHOTTING || phase == ChunkTaskPhase.APPLYING
                || phase == ChunkTaskPhase.FINALIZING
                || phase == ChunkTaskPhase.BORDER_PENDING;
    }

    /**
     * Long arithmetic keeps large coordinate gaps from overflowing int; chunk (3, -4) measured
     * from center (0, 0) scores 25.
     */
    private static long distanceSquared(ChunkPos value, ChunkPos center) {
        long dx = (long) value.f_45578_ - center.f_45578_;
        long dz = (long) value.f_45579_ - center.f_45579_;
        return dx * dx + dz * dz;
    }
}

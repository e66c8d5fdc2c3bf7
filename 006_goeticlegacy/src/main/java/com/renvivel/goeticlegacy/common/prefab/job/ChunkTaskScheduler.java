/*
 * Chooses which waiting chunk tasks of one operation to start in a tick under two budgets: a cap
 * on tasks active at once and a cap on new starts per tick. select counts the tasks already active
 * and derives how many may start. It then ranks the eligible tasks: those whose primary chunk is
 * already loaded come first, then the nearest to a priority center, then the lowest task index.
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
        // Both budgets must be at least 1.
        if (maxActivePerOperation <= 0 || maxNewActivationsPerTick <= 0) {
            throw new IllegalArgumentException("scheduler budgets must be positive");
        }
        this.maxActivePerOperation = maxActivePerOperation;
        this.maxNewActivationsPerTick = maxNewActivationsPerTick;
    }

    public List<ChunkTaskRecord> select(List<ChunkTaskRecord> tasks, ChunkPos priorityCenter,
                                        Predicate<ChunkPos> alreadyLoaded,
                                        Set<Integer> backoffTaskIndexes) {
        // Only the four phases in isActive count against the budget; toIntExact throws if the
        // count exceeds the int range.
        long active = tasks.stream().filter(task -> isActive(task.phase())).count();
        // Example: maxActive 8, 6 active, 4 per tick gives capacity 2 and limit 2; with 10 active,
        // capacity clamps to 0 and nothing is returned.
        int capacity = Math.max(0, maxActivePerOperation - Math.toIntExact(active));
        int limit = Math.min(capacity, maxNewActivationsPerTick);
        if (limit == 0) {
            return List.of();
        }
        // Booleans sort false before true, so tasks whose chunk the predicate reports as loaded
        // (negated to false) come first.
        Comparator<ChunkTaskRecord> priority = Comparator
            .comparing((ChunkTaskRecord task) -> !alreadyLoaded.test(task.primaryChunk()))
            .thenComparingLong(task -> distanceSquared(task.primaryChunk(), priorityCenter))
            .thenComparingInt(ChunkTaskRecord::taskIndex);
        // Only PENDING and WAITING_FOR_CHUNK tasks are candidates, and any task whose index is in
        // the backoff set is skipped this tick.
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
            || phase == ChunkTaskPhase.FINALIZING || phase == ChunkTaskPhase.BORDER_PENDING;
    }

    /**
     * Squared Euclidean distance computed in long to avoid int overflow; differences of 3 and -4
     * give 25.
     */
    private static long distanceSquared(ChunkPos value, ChunkPos center) {
        long dx = (long) value.f_45578_ - center.f_45578_;
        long dz = (long) value.f_45579_ - center.f_45579_;
        return dx * dx + dz * dz;
    }
}

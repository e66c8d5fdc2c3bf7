/*
 * Holds chunk tickets for prefab chunk tasks, one lease per operation, task index and chunk, with
 * the total number of leases capped at maxLeases. A task can lease just its primary chunk or its
 * primary chunk with the four orthogonal neighbours; the neighbourhood path checks capacity first
 * and takes all five or none. Release methods make the matching ticket call with the same key used
 * to acquire. All public methods synchronize on the manager, so the lease map and counter change
 * under one lock.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class ChunkLeaseManager {
    /**
     * Tickets are ordered by LeaseKey.stable.
     */
    private static final TicketType<LeaseKey> TICKET = TicketType.m_9462_(
            "goeticlegacy:prefab_chunk_task",
            Comparator.comparing(LeaseKey::stable));

    /**
     * Counts ticket acquisitions over the manager's lifetime; release and clear never decrement
     * it.
     */
    public synchronized long acquisitions() {
        return acquisitions;
    }

    private final int maxLeases;
    private final Map<LeaseKey, Lease> leases = new HashMap<>();
    private long acquisitions;

    public ChunkLeaseManager(int maxLeases) {
        if (maxLeases <= 0) throw new IllegalArgumentException("maxLeases");
        this.maxLeases = maxLeases;
    }

    public synchronized boolean acquire(ServerLevel level, ChunkTaskRecord task) {
        return acquire(level, task, task.primaryChunk());
    }

    public synchronized boolean acquireBorderNeighborhood(ServerLevel level,
                                                          ChunkTaskRecord task) {
        final ChunkPos center = task.primaryChunk();
        final ChunkPos[] neighborhood = {
                center,
                new ChunkPos(center.f_45578_ + 1, center.f_45579_),
                new ChunkPos(center.f_45578_ - 1, center.f_45579_),
                new ChunkPos(center.f_45578_, center.f_45579_ + 1),
                new ChunkPos(center.f_45578_, center.f_45579_ - 1)};
        // Only leases held by other tasks count, since this task's own leases are reused through
        // containsKey.
        long foreign = leases.keySet().stream().filter(key ->
                !key.operationId.equals(task.operationId())
                        || key.taskIndex != task.taskIndex()).count();
        // Example: maxLeases 8 with 4 leases held by other tasks gives 4 + 5 = 9 > 8, so this
        // task's existing leases are released and false is returned.
        if (foreign + neighborhood.length > maxLeases) {
            release(task); // all-or-nothing; never strand a lease while waiting
            return false;
        }
        for (final ChunkPos chunk : neighborhood) acquire(level, task, chunk);
        return true;
    }

    private boolean acquire(ServerLevel level, ChunkTaskRecord task, ChunkPos chunk) {
        final LeaseKey key = new LeaseKey(
                task.operationId(), task.taskIndex(), chunk.m_45588_());
        // An existing lease returns true without a second ticket call or count.
        if (leases.containsKey(key)) return true;
        // The cap is checked before any ticket call, so a refusal leaves level state untouched.
        if (leases.size() >= maxLeases) return false;
        level.m_7726_().m_8387_(TICKET, chunk, 0, key);
        leases.put(key, new Lease(level, chunk));
        acquisitions++;
        return true;
    }

    public synchronized void release(ChunkTaskRecord task) {
        // Iterates over a copy so entries can be removed from leases during the loop.
        for (Map.Entry<LeaseKey, Lease> entry : Map.copyOf(leases).entrySet()) {
            LeaseKey key = entry.getKey();
            if (!key.operationId.equals(task.operationId())
                    || key.taskIndex != task.taskIndex()) continue;
            Lease lease = leases.remove(key);
            lease.level.m_7726_().m_8438_(TICKET, lease.chunk, 0, key);
        }
    }

    public synchronized void releaseOperation(UUID operationId) {
        for (Map.Entry<LeaseKey, Lease> entry : Map.copyOf(leases).entrySet()) {
            final LeaseKey key = entry.getKey();
            if (!key.operationId.equals(operationId)) continue;
            final Lease lease = leases.remove(key);
            lease.level.m_7726_().m_8438_(TICKET, lease.chunk, 0, key);
        }
    }

    public synchronized void clear() {
        // Makes each ticket call first, then empties the map in one step.
        for (Map.Entry<LeaseKey, Lease> entry : Map.copyOf(leases).entrySet()) {
            Lease lease = entry.getValue();
            lease.level.m_7726_().m_8438_(TICKET, lease.chunk, 0, entry.getKey());
        }
        leases.clear();
    }

    public synchronized int size() {
        return leases.size();
    }

    private record LeaseKey(UUID operationId, int taskIndex, long chunk) {
        String stable() {
            // Zero-pads taskIndex to eight digits, so for non-negative indexes of up to eight
            // digits the string order follows numeric order: 7 becomes 00000007 and sorts before
            // 00000012.
            return operationId + "/"
                    + String.format("%08d", taskIndex) + "/" + chunk;
        }
    }

    private record Lease(ServerLevel level, ChunkPos chunk) {}
}

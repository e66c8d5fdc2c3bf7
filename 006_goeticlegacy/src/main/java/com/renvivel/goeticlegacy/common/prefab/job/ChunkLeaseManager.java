/*
 * Holds chunk tickets for prefab tasks, keyed by operation id, task index and chunk. Each lease
 * records its level and chunk so that release can remove the exact ticket it added. The lease
 * count across all tasks never exceeds maxLeases. Every public method is synchronized on the
 * manager.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Owns chunk tickets for prefab task work, bounded by a maximum number of leases.
 */
public final class ChunkLeaseManager {
    /**
     * Tickets of this type are ordered by LeaseKey.stable.
     */
    private static final TicketType<LeaseKey> TICKET = TicketType.m_9462_(
            "goeticlegacy:prefab_chunk_task", Comparator.comparing(LeaseKey::stable));

    private final int maxLeases;
    private final Map<LeaseKey, Lease> leases = new HashMap<>();

    public ChunkLeaseManager(int maxLeases) {
        if (maxLeases <= 0) throw new IllegalArgumentException("maxLeases");
        this.maxLeases = maxLeases;
    }

    /**
     * Returns true when the primary chunk is already held or newly ticketed, and false when the
     * cap is full.
     */
    public synchronized boolean acquire(ServerLevel level, ChunkTaskRecord task) {
        return acquire(level, task, task.primaryChunk());
    }

    public synchronized boolean acquireBorderNeighborhood(ServerLevel level, ChunkTaskRecord task) {
        ChunkPos center = task.primaryChunk();
        // The neighborhood is the primary chunk plus its four edge neighbors, five chunks in all.
        ChunkPos[] neighborhood = new ChunkPos[]{center,
                new ChunkPos(center.f_45578_ + 1, center.f_45579_),
                new ChunkPos(center.f_45578_ - 1, center.f_45579_),
                new ChunkPos(center.f_45578_, center.f_45579_ + 1),
                new ChunkPos(center.f_45578_, center.f_45579_ - 1)};
        // Only leases held by other tasks count against the budget, so this task's existing leases
        // are not counted twice.
        long foreign = leases.keySet().stream()
                .filter(key -> !key.operationId.equals(task.operationId()) || key.taskIndex != task.taskIndex())
                .count();
        // With maxLeases 8 and 4 foreign leases, 4 + 5 = 9 exceeds the cap, so this task's leases
        // are dropped and false is returned rather than holding part of the neighborhood.
        if (foreign + neighborhood.length > maxLeases) {
            release(task);
            return false;
        }
        for (ChunkPos chunk : neighborhood) acquire(level, task, chunk);
        return true;
    }

    private boolean acquire(ServerLevel level, ChunkTaskRecord task, ChunkPos chunk) {
        LeaseKey key = new LeaseKey(task.operationId(), task.taskIndex(), chunk.m_45588_());
        // An existing key returns true without adding a second ticket, which makes repeated
        // acquires idempotent.
        if (leases.containsKey(key)) return true;
        if (leases.size() >= maxLeases) return false;
        // The lease key is the ticket's value, so the ticket can be removed again by the same key.
        level.m_7726_().m_8387_(TICKET, chunk, 0, key);
        leases.put(key, new Lease(level, chunk));
        return true;
    }

    public synchronized void release(ChunkTaskRecord task) {
        // The loop iterates a copy because entries are removed from leases inside it.
        for (Map.Entry<LeaseKey, Lease> entry : Map.copyOf(leases).entrySet()) {
            LeaseKey key = entry.getKey();
            if (!key.operationId.equals(task.operationId()) || key.taskIndex != task.taskIndex()) continue;
            Lease lease = leases.remove(key);
            lease.level.m_7726_().m_8438_(TICKET, lease.chunk, 0, key);
        }
    }

    public synchronized void releaseOperation(UUID operationId) {
        for (Map.Entry<LeaseKey, Lease> entry : Map.copyOf(leases).entrySet()) {
            LeaseKey key = entry.getKey();
            if (!key.operationId.equals(operationId)) continue;
            Lease lease = leases.remove(key);
            lease.level.m_7726_().m_8438_(TICKET, lease.chunk, 0, key);
        }
    }

    public synchronized void clear() {
        for (Map.Entry<LeaseKey, Lease> entry : Map.copyOf(leases).entrySet()) {
            Lease lease = entry.getValue();
            lease.level.m_7726_().m_8438_(TICKET, lease.chunk, 0, entry.getKey());
        }
        leases.clear();
    }

    public synchronized int size() { return leases.size(); }
    private record Lease(ServerLevel level, ChunkPos chunk) {}

    /**
     * Record equality over all three fields makes a lease unique per task and chunk.
     */
    private record LeaseKey(UUID operationId, int taskIndex, long chunk) {
        String stable() {
            // The task index is zero-padded to eight digits, so task 42 becomes 00000042 and
            // string order matches numeric order for indexes with up to eight digits.
            return operationId + "/" + String.format("%08d", taskIndex) + "/" + chunk;
        }
    }
}

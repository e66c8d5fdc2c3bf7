/*
 * Tracks, for each active RETRACT or CAPTURE_REMOVE job, the set of plan positions it holds in one
 * dimension, and answers whether a given position is held. The static isQuarantined reads
 * whichever instance was constructed last, until that instance clears itself.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * In-memory record of the block positions held by active RETRACT and
 * CAPTURE_REMOVE jobs, queryable through the most recently created instance.
 */
public final class RetractQuarantineManager {
    private static volatile RetractQuarantineManager active;
    private final Map<UUID, Lease> leases = new HashMap<>();

    public RetractQuarantineManager() {
        active = this;
    }

    public synchronized void install(PrefabJobRecord job, PlacementPlan plan) {
        if (job.type() != JobType.RETRACT && job.type() != JobType.CAPTURE_REMOVE) {
            return;
        }
        // Installing the same job again keeps the first lease, so a different plan passed later is
        // ignored. Positions are kept as an unmodifiable set.
        leases.computeIfAbsent(job.jobId(), ignored -> new Lease(job.jobId(),
                job.blueprintId(), job.dimension(),
                plan.blocks().stream().map(PlannedBlock::worldPos)
                        .collect(Collectors.toUnmodifiableSet())));
    }

    public synchronized void release(UUID jobId) {
        leases.remove(jobId);
    }

    public synchronized void clear() {
        leases.clear();
        // Only the instance that is currently active unregisters itself; clearing an older
        // instance leaves the newer one in place.
        if (active == this) active = null;
    }

    public synchronized boolean covers(ResourceLocation dimension, BlockPos pos) {
        // Scans the leases one by one and returns true if any lease in the given dimension
        // contains pos.
        for (Lease lease : leases.values()) {
            if (lease.dimension().equals(dimension) && lease.positions().contains(pos)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isQuarantined(ResourceLocation dimension, BlockPos pos) {
        // The volatile field is read once, so the null check and the call use the same instance.
        RetractQuarantineManager manager = active;
        return manager != null && manager.covers(dimension, pos);
    }

    public record Lease(UUID jobId, UUID blueprintId, ResourceLocation dimension,
                        Set<BlockPos> positions) {
    }
}

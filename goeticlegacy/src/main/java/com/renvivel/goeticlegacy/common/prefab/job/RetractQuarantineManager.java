/*
 * Answers whether a block position in a dimension is under quarantine, from two sources: leases
 * listing the exact positions of a placement plan, and isolations covering a whole bounding box.
 * The most recently constructed manager registers itself in a static volatile field, so
 * isQuarantined works without a reference, and clear unregisters it only if it is still the
 * registered one. Instance methods are synchronized on the manager.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class RetractQuarantineManager {
    /**
     * Written by the constructor and cleared by clear; read once per isQuarantined call.
     */
    private static volatile RetractQuarantineManager active;

    private final Map<UUID, Lease> leases = new HashMap<>();
    private final Map<UUID, Isolation> isolated = new HashMap<>();

    /**
     * Drops any lease for the id in favour of a copied box, so coverage switches from the plan's
     * exact positions to every position the box contains.
     */
    public synchronized void retain(UUID id, ResourceLocation dimension, BoundingBox bounds) {
        isolated.put(id, new Isolation(dimension, new BoundingBox(
            bounds.m_162395_(),
            bounds.m_162396_(),
            bounds.m_162398_(),
            bounds.m_162399_(),
            bounds.m_162400_(),
            bounds.m_162401_()
        )));
        leases.remove(id);
    }

    public RetractQuarantineManager() {
        active = this;
    }

    /**
     * Only RETRACT and CAPTURE_REMOVE jobs get a lease; computeIfAbsent keeps the first lease for
     * a job id, so installing again with another plan does not change its positions.
     */
    public synchronized void install(PrefabJobRecord job, PlacementPlan plan) {
        if (job.type() != JobType.RETRACT && job.type() != JobType.CAPTURE_REMOVE) {
            return;
        }
        leases.computeIfAbsent(job.jobId(), ignored -> new Lease(
            job.jobId(),
            job.blueprintId(),
            job.dimension(),
            plan.blocks().stream()
                .map(block -> block.worldPos())
                .collect(Collectors.toUnmodifiableSet())
        ));
    }

    /**
     * Drops both the lease and the isolation for the id; unknown ids are ignored.
     */
    public synchronized void release(UUID jobId) {
        leases.remove(jobId);
        isolated.remove(jobId);
    }

    public synchronized void clear() {
        leases.clear();
        isolated.clear();
        if (active == this) {
            active = null;
        }
    }

    /**
     * Isolations are checked before leases, each by a linear scan over entries, with a set lookup
     * for lease positions.
     */
    public synchronized boolean covers(ResourceLocation dimension, BlockPos pos) {
        for (Isolation isolation : isolated.values()) {
            if (isolation.dimension().equals(dimension) && isolation.bounds().m_71051_(pos)) {
                return true;
            }
        }
        for (Lease lease : leases.values()) {
            if (lease.dimension().equals(dimension) && lease.positions().contains(pos)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isQuarantined(ResourceLocation dimension, BlockPos pos) {
        // Reading the field once into a local means a concurrent clear cannot null it between the
        // check and the call.
        RetractQuarantineManager manager = active;
        return manager != null && manager.covers(dimension, pos);
    }

    public record Lease(UUID jobId, UUID blueprintId, ResourceLocation dimension, Set<BlockPos> positions) {
    }

    private record Isolation(ResourceLocation dimension, BoundingBox bounds) {
    }
}

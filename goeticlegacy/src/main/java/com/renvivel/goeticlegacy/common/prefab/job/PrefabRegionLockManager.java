/*
 * Holds one region lock per job, keyed by job id in insertion order, and decides whether a job may
 * claim a blueprint and a box in a dimension. tryAcquire refuses a job when an existing lock has
 * the same blueprint or an intersecting box in the same dimension, while retain stores a lock with
 * no such check. All methods that touch the map are synchronized on the manager, and stored boxes
 * are copies of the caller's.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class PrefabRegionLockManager {
    private final Map<UUID, RegionLock> locks = new LinkedHashMap<>();

    /**
     * Inserts or replaces the lock for this id without checking blueprints or overlaps, so it can
     * create locks that tryAcquire would refuse.
     */
    public synchronized void retain(UUID id, UUID blueprint, ResourceLocation dimension, BoundingBox bounds) {
        locks.put(id, new RegionLock(id, blueprint, dimension, copy(bounds)));
    }

    /**
     * Asking again for a job id that already holds a lock returns that lock unchanged even if the
     * blueprint, dimension or bounds differ. Otherwise locks are scanned in insertion order and
     * the first conflict is reported, with the blueprint check taking precedence over the overlap
     * check for the same lock.
     */
    public synchronized AcquireResult tryAcquire(
        UUID jobId,
        UUID blueprintId,
        ResourceLocation dimension,
        BoundingBox bounds
    ) {
        Objects.requireNonNull(jobId, "jobId");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(bounds, "bounds");

        RegionLock existing = locks.get(jobId);
        if (existing != null) {
            return AcquireResult.acquired(existing);
        }
        for (RegionLock lock : locks.values()) {
            if (lock.blueprintId().equals(blueprintId)) {
                return AcquireResult.rejected(lock, "blueprint already has an active job");
            }
            if (lock.dimension().equals(dimension) && intersects(lock.bounds(), bounds)) {
                return AcquireResult.rejected(lock, "job region overlaps an active job");
            }
        }
        RegionLock created = new RegionLock(jobId, blueprintId, dimension, copy(bounds));
        locks.put(jobId, created);
        return AcquireResult.acquired(created);
    }

    /**
     * Returns false when the job held no lock, so a second release has no effect.
     */
    public synchronized boolean release(UUID jobId) {
        return locks.remove(jobId) != null;
    }

    @Nullable
    public synchronized RegionLock findAt(ResourceLocation dimension, int x, int y, int z) {
        for (RegionLock lock : locks.values()) {
            if (lock.dimension().equals(dimension) && lock.bounds().m_260866_(x, y, z)) {
                return lock;
            }
        }
        return null;
    }

    public synchronized Collection<RegionLock> all() {
        return List.copyOf(locks.values());
    }

    /**
     * The comparisons are non-strict, so equal boundary values on an axis still count as an
     * intersection; the test gives the same answer with left and right swapped.
     */
    private static boolean intersects(BoundingBox left, BoundingBox right) {
        return left.m_162399_() >= right.m_162395_() && left.m_162395_() <= right.m_162399_()
            && left.m_162400_() >= right.m_162396_() && left.m_162396_() <= right.m_162400_()
            && left.m_162401_() >= right.m_162398_() && left.m_162398_() <= right.m_162401_();
    }

    /**
     * Gives the lock its own box instance, so later changes to the caller's box do not move the
     * locked region.
     */
    private static BoundingBox copy(BoundingBox box) {
        return new BoundingBox(
            box.m_162395_(),
            box.m_162396_(),
            box.m_162398_(),
            box.m_162399_(),
            box.m_162400_(),
            box.m_162401_()
        );
    }

    public record RegionLock(UUID jobId, UUID blueprintId, ResourceLocation dimension, BoundingBox bounds) {
    }

    public record AcquireResult(boolean acquired, RegionLock lock, String reason) {
        static AcquireResult acquired(RegionLock lock) {
            return new AcquireResult(true, lock, "");
        }

        static AcquireResult rejected(RegionLock conflict, String reason) {
            return new AcquireResult(false, conflict, reason);
        }
    }
}

/*
 * Grants each job an exclusive lock on one blueprint and one box of blocks in a dimension, so that
 * no two jobs share a blueprint or overlapping space. tryAcquire checks a request against every
 * held lock and stores the new lock under the job id. release frees a lock, and findAt and all
 * read the held set. Every method that touches the map is synchronized on the instance, so checks
 * and inserts cannot interleave.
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
    /**
     * Insertion order is kept, so scans report the oldest conflicting lock first and all() lists
     * locks in the order they were granted.
     */
    private final Map<UUID, RegionLock> locks = new LinkedHashMap<>();

    public synchronized AcquireResult tryAcquire(UUID jobId,
                                                 UUID blueprintId,
                                                 ResourceLocation dimension,
                                                 BoundingBox bounds) {
        Objects.requireNonNull(jobId, "jobId");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(bounds, "bounds");

        // Asking again with a job id that already holds a lock succeeds and returns the stored
        // lock unchanged, even if the blueprint or bounds passed now differ.
        RegionLock existing = locks.get(jobId);
        if (existing != null) {
            return AcquireResult.acquired(existing);
        }
        for (RegionLock lock : locks.values()) {
            // A blueprint conflicts in any dimension, while bounds conflict only within the same
            // dimension.
            if (lock.blueprintId().equals(blueprintId)) {
                return AcquireResult.rejected(lock, "blueprint already has an active job");
            }
            if (lock.dimension().equals(dimension) && intersects(lock.bounds(), bounds)) {
                return AcquireResult.rejected(lock, "job region overlaps an active job");
            }
        }

        // The bounds are copied, so later changes to the caller's box cannot move a granted lock.
        RegionLock created = new RegionLock(jobId, blueprintId, dimension, copy(bounds));
        locks.put(jobId, created);
        return AcquireResult.acquired(created);
    }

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
     * The test is inclusive at both ends on each axis. Boxes spanning x 0..10 and 10..20 share x =
     * 10 and count as overlapping, while 0..9 and 10..20 do not.
     */
    private static boolean intersects(BoundingBox left, BoundingBox right) {
        return left.m_162399_() >= right.m_162395_() && left.m_162395_() <= right.m_162399_()
                && left.m_162400_() >= right.m_162396_() && left.m_162396_() <= right.m_162400_()
                && left.m_162401_() >= right.m_162398_() && left.m_162398_() <= right.m_162401_();
    }

    private static BoundingBox copy(BoundingBox box) {
        return new BoundingBox(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_());
    }

    public record AcquireResult(boolean acquired, RegionLock lock, String reason) {
        /**
         * On success the reason is empty. On rejection the lock field holds the existing
         * conflicting lock, not a new one.
         */
        static AcquireResult acquired(RegionLock lock) {
            return new AcquireResult(true, lock, "");
        }

        static AcquireResult rejected(RegionLock conflict, String reason) {
            return new AcquireResult(false, conflict, reason);
        }
    }

    public record RegionLock(UUID jobId,
                             UUID blueprintId,
                             ResourceLocation dimension,
                             BoundingBox bounds) {
    }
}

/*
 * Keeps one extra RenderBuffers set, plus a particle Tesselator, for mirror rendering on the
 * render thread, and frees that set's native builder storage once it is retired. acquire either
 * leases the existing set or builds a new one, while a thread-local list collects every Allocation
 * reported through track during construction; endLease gives the lease back. discard marks the set
 * retired. The set is freed only once it is unleased, no longer installed in the game or level
 * renderer, and the lease's batching check reports detached. Failed retirements are logged once
 * per streak and retried after a one-second delay, and the counters feed snapshot.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.Tesselator;
import com.renvivel.goeticlegacy.mixin.render.MinecraftRenderBuffersAccessor;
import com.renvivel.goeticlegacy.mixin.render.ReflectionLevelRendererAccessor;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBuffers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Owns and recovers the nested buffer/builder set used by mirror rendering. */
public final class MirrorCaptureBuffers {
    public interface Allocation {
        int goeticlegacy$mirrorCapacity();

        int goeticlegacy$freeMirrorStorage();
    }

    public record Snapshot(long allocatedBuilders, long freedBuilders,
                           long freedBytes, long liveBytes, long reuses) {}

    private static final Logger LOGGER =
        LoggerFactory.getLogger(MirrorCaptureBuffers.class);
    // Minimum wait between retirement retries after a failure.
    private static final long RETRY_DELAY_NS = 1_000_000_000L;
    private static long lastRetirementFailureNs;

    /**
     * Non-null only on a thread inside acquire's construction step; track records allocations into
     * this list.
     */
    private static final ThreadLocal<ArrayList<Allocation>> CONSTRUCTING =
        new ThreadLocal<>();
    /**
     * The single mirror set; it is always created already leased, so its batchingDetached supplier
     * is set before any retirement check.
     */
    private static MirrorCaptureBuffers secondary;
    /**
     * Holds allocations from a failed construction until they are freed.
     */
    private static ArrayList<Allocation> unpublished;
    private static long allocatedBuilders;
    private static long freedBuilders;
    private static long freedBytes;
    private static long reuses;

    private final RenderBuffers buffers;
    private final Tesselator particleTesselator;
    private final ArrayList<Allocation> allocations;
    private BooleanSupplier batchingDetached;
    private boolean leased;
    private boolean retired;

    private MirrorCaptureBuffers(RenderBuffers buffers,
                                 Tesselator particleTesselator,
                                 ArrayList<Allocation> allocations) {
        this.buffers = buffers;
        this.particleTesselator = particleTesselator;
        this.allocations = allocations;
    }

    static RenderBuffers acquire(BooleanSupplier batchingDetached) {
        RenderSystem.assertOnRenderThread();
        // Leftovers from an earlier failed build are freed first.
        freeUnpublished();
        // A retired set that can now be freed is dropped and a new set is built below; a retired
        // set that cannot be freed makes acquire throw.
        if (secondary != null && secondary.retired && !tryRetire())
            throw new IllegalStateException(
                "Retired mirror buffers are still attached");
        if (secondary != null) {
            // Only one lease is allowed at a time; a nested acquire before endLease throws.
            if (secondary.leased)
                throw new IllegalStateException(
                    "Mirror buffers already leased");
            reuses++;
            return secondary.lease(batchingDetached);
        }

        ArrayList<Allocation> allocations = new ArrayList<>();
        CONSTRUCTING.set(allocations);
        try {
            RenderBuffers buffers = new RenderBuffers();
            // An empty list after construction means no builder reported itself, so the set could
            // never be freed; it is refused.
            if (allocations.isEmpty()) {
                throw new IllegalStateException(
                    "Mirror builder tracking is unavailable");
            }
            Tesselator particleTesselator = new Tesselator();
            secondary = new MirrorCaptureBuffers(buffers, particleTesselator,
                allocations);
            return secondary.lease(batchingDetached);
        } catch (RuntimeException | Error failure) {
            // Allocations from the failed build go to unpublished, so if freeing them throws here
            // they are left for a later retry.
            unpublished = allocations;
            try {
                freeUnpublished();
            } catch (RuntimeException | LinkageError cleanup) {
                // A cleanup failure is attached to the original error rather than replacing it.
                failure.addSuppressed(cleanup);
            }
            throw failure;
        } finally {
            CONSTRUCTING.remove();
        }
    }

    private RenderBuffers lease(BooleanSupplier batchingDetached) {
        this.batchingDetached = batchingDetached;
        leased = true;
        return buffers;
    }

    public static Tesselator particleTesselator() {
        // Returns null off the render thread or when no lease is active.
        if (!RenderSystem.isOnRenderThread()) return null;
        MirrorCaptureBuffers owner = secondary;
        return owner != null && owner.leased ? owner.particleTesselator : null;
    }

    static void endLease(RenderBuffers buffers) {
        // The buffers must be the leased set's own, so a lease can be ended only with what acquire
        // returned.
        if (secondary == null || secondary.buffers != buffers
            || !secondary.leased)
            throw new IllegalStateException("Invalid mirror buffer lease");
        secondary.leased = false;
    }

    public static void track(Allocation allocation) {
        ArrayList<Allocation> allocations = CONSTRUCTING.get();
        if (allocations != null) {
            allocations.add(allocation);
            allocatedBuilders++;
        }
    }

    static void discard() {
        if (secondary == null && unpublished == null) return;
        RenderSystem.assertOnRenderThread();
        if (secondary != null) secondary.retired = true;
        retirePending();
    }

    /** Whether unpublished allocations or a retired secondary set still await freeing. */
    static boolean retirementPending() {
        return unpublished != null || secondary != null && secondary.retired;
    }

    /** Discards the buffers, recording a failure for a later retry instead of throwing. */
    static void discardForLifecycle() {
        try {
            discard();
        } catch (RuntimeException | LinkageError failure) {
            recordRetirementFailure(failure);
        }
    }

    /** Retries pending retirement, waiting at least the retry delay after a failure. */
    static void retryRetirement() {
        if (!retirementPending()) return;
        // After a failure at time t, calls before t plus one second return early; a call at t plus
        // 1.2 seconds retries.
        if (lastRetirementFailureNs != 0L
            && System.nanoTime() - lastRetirementFailureNs < RETRY_DELAY_NS)
            return;
        try {
            retirePending();
        } catch (RuntimeException | LinkageError failure) {
            recordRetirementFailure(failure);
        }
    }

    private static void retirePending() {
        RenderSystem.assertOnRenderThread();
        freeUnpublished();
        if (secondary != null && secondary.retired) tryRetire();
        // Clearing the failure time ends the streak, so the next failure is logged again.
        if (!retirementPending()) lastRetirementFailureNs = 0L;
    }

    private static void recordRetirementFailure(Throwable failure) {
        // Only the first failure in a streak is logged; later failures just move the retry clock.
        if (lastRetirementFailureNs == 0L)
            LOGGER.error("[MirrorReflection] Native buffer retirement will retry on a later render tick",
                failure);
        lastRetirementFailureNs = System.nanoTime();
    }

    private static boolean tryRetire() {
        if (secondary.leased) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        // The set is freed only if neither the game's render buffers nor the level renderer's
        // (when a level renderer exists) are this set, and the lease's supplier reports batching
        // detached.
        if (((MinecraftRenderBuffersAccessor) minecraft).goeticlegacy$getRenderBuffers()
            != secondary.buffers
            && (minecraft.f_91060_ == null
            || ((ReflectionLevelRendererAccessor) (Object) minecraft.f_91060_)
            .goeticlegacy$getRenderBuffers() != secondary.buffers)
            && secondary.batchingDetached.getAsBoolean()) {
            free(secondary.allocations);
            secondary = null;
            return true;
        }
        return false;
    }

    private static void freeUnpublished() {
        if (unpublished == null) return;
        free(unpublished);
        unpublished = null;
    }

    private static void free(ArrayList<Allocation> allocations) {
        // Frees from last to first and removes each entry only after its free returns, so if one
        // throws, it and all earlier entries stay listed for a retry.
        while (!allocations.isEmpty()) {
            int last = allocations.size() - 1;
            freedBytes += allocations.get(last).goeticlegacy$freeMirrorStorage();
            allocations.remove(last);
            freedBuilders++;
        }
    }

    public static Snapshot snapshot() {
        RenderSystem.assertOnRenderThread();
        long liveBytes = 0L;
        // liveBytes sums the capacity of every allocation not yet freed, both in the live set and
        // in unpublished.
        if (secondary != null) {
            for (Allocation allocation : secondary.allocations)
                liveBytes += allocation.goeticlegacy$mirrorCapacity();
        }
        if (unpublished != null) {
            for (Allocation allocation : unpublished)
                liveBytes += allocation.goeticlegacy$mirrorCapacity();
        }
        return new Snapshot(allocatedBuilders, freedBuilders, freedBytes,
            liveBytes, reuses);
    }
}

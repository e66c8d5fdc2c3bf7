/*
 * Records, per thread, which job is writing which positions in which dimension, so code on the
 * same thread can ask through covers or current whether a position belongs to the running
 * mutation. enter installs a scope and refuses to nest. close removes it, and must run on the same
 * thread while that scope is still current.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Thread-scoped set of positions that a prefab job is currently mutating.
 */
public final class ScopedMutationContext implements AutoCloseable {
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private final Scope scope;
    private boolean closed;

    private ScopedMutationContext(Scope scope) {
        this.scope = scope;
    }

    public static ScopedMutationContext enter(UUID jobId, ResourceLocation dimension, Collection<BlockPos> positions) {
        // A second enter on the same thread throws before touching the existing scope.
        if (CURRENT.get() != null) {
            throw new IllegalStateException("Nested prefab mutation contexts are not allowed");
        }
        Set<Long> packedPositions = new HashSet<>(positions.size());
        for (BlockPos position : positions) {
            // Positions are stored in packed long form, and covers packs its argument the same
            // way, so lookups match by coordinates rather than object identity.
            packedPositions.add(position.m_121878_());
        }
        Scope scope = new Scope(Objects.requireNonNull(jobId, "jobId"),
                Objects.requireNonNull(dimension, "dimension"),
                Set.copyOf(packedPositions));
        CURRENT.set(scope);
        return new ScopedMutationContext(scope);
    }

    @Nullable
    public static Scope current() {
        return CURRENT.get();
    }

    public static boolean covers(ResourceLocation dimension, BlockPos position) {
        Scope scope = CURRENT.get();
        // False when no scope is active, when the dimension differs, or when the position is
        // outside the set.
        return scope != null && scope.dimension().equals(dimension) && scope.positions().contains(position.m_121878_());
    }

    @Override
    public void close() {
        // Closing again after a successful close does nothing.
        if (closed) {
            return;
        }
        // This is an identity comparison: if any other value is current, including no scope, close
        // throws and leaves closed false.
        if (CURRENT.get() == scope) {
            CURRENT.remove();
            closed = true;
            return;
        }
        throw new IllegalStateException("Prefab mutation context closed out of order");
    }

    public record Scope(UUID jobId, ResourceLocation dimension, Set<Long> positions) {
    }
}

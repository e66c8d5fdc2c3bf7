// Stand-in for net.minecraft.server.packs.resources.PreparableReloadListener (host/library type; only what the mod uses).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface PreparableReloadListener {
    default String m_7812_() {
        return getClass().getSimpleName();
    }

    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
                                   ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);

    /** Separates the preparation of all listeners from their application. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> m_6769_(T value);

        /** Named form of m_6769_. */
        default <T> CompletableFuture<T> wait(T value) {
            return m_6769_(value);
        }
    }
}

// Stand-in for net.minecraft.server.packs.resources.ResourceManagerReloadListener (host/library type; only what the mod uses).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
                                           ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        // Leaves reloadProfiler untouched; Minecraft's version wraps the reload in a profiler
        // tick.
        return barrier.m_6769_((Void) null).thenRunAsync(() -> m_6213_(manager), gameExecutor);
    }
}

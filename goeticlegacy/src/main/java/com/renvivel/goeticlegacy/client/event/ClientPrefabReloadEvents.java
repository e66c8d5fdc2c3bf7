/*
 * Registers, on the mod event bus, a client resource reload listener that prepares nothing and,
 * once the reload reaches its barrier, clears prefab interaction state and all prefab visuals on
 * the game executor.
 */
package com.renvivel.goeticlegacy.client.event;

import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.prefab.visual.PrefabVisualDirector;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientPrefabReloadEvents {
    private ClientPrefabReloadEvents() {
    }

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        // Starting from an already-completed future means the preparation phase does no work;
        // thenCompose on the barrier holds the clear until the apply phase, and thenRunAsync with
        // gameExecutor runs it on the game's executor rather than on a background thread.
        event.registerReloadListener((PreparableReloadListener.PreparationBarrier barrier,
                                      ResourceManager resourceManager,
                                      ProfilerFiller preparationsProfiler,
                                      ProfilerFiller reloadProfiler,
                                      Executor backgroundExecutor,
                                      Executor gameExecutor) ->
                CompletableFuture.completedFuture(null)
                        .thenCompose(barrier::m_6769_)
                        .thenRunAsync(() -> {
                            PrefabInteractionClient.clear();
                            PrefabVisualDirector.clearAll(true);
                        }, gameExecutor));
    }
}

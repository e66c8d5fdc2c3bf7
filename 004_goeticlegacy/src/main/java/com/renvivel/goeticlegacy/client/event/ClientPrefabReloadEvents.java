/*
 * Registers a client resource reload listener that does no preparation work. Once the future from
 * stage::m_6769_ completes, it clears prefab interaction state, drops all prefab visuals and
 * resets the rift renderer's resources.
 */
package com.renvivel.goeticlegacy.client.event;

import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.prefab.visual.PrefabVisualDirector;
import com.renvivel.goeticlegacy.client.prefab.visual.RetractRiftRenderer;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Uses the MOD bus because Forge posts RegisterClientReloadListenersEvent there.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientPrefabReloadEvents {
    private ClientPrefabReloadEvents() {
    }

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        // Clears cached prefab visuals on the game thread after each resource reload.
        event.registerReloadListener(
                (stage, resourceManager, prepareProfiler, applyProfiler, prepareExecutor, applyExecutor) ->
                        CompletableFuture.completedFuture((Void) null)
                                .thenCompose(stage::m_6769_)
                                .thenRunAsync(() -> {
                                    // These three resets run on applyExecutor and only after the
                                    // stage's future completes, so they never overlap the
                                    // preparation step.
                                    PrefabInteractionClient.clear();
                                    PrefabVisualDirector.clearAll(true);
                                    RetractRiftRenderer.resetResources();
                                }, applyExecutor));
    }
}

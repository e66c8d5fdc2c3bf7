/*
 * Registers a client resource reload listener that does no preparation work, waits at the reload
 * barrier, and then resets MirrorReflectionRenderer on the game executor, so renderer state is
 * cleared after each resource reload.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bus.MOD is required because RegisterClientReloadListenersEvent is fired on the mod bus rather
 * than the game bus.
 */
@Mod.EventBusSubscriber(
    modid = "goeticlegacy",
    value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class MirrorReflectionReloadEvents {
    private MirrorReflectionReloadEvents() {
    }

    @SubscribeEvent
    public static void register(
        final RegisterClientReloadListenersEvent event
    ) {
        // Resets the renderer on the game thread once the reload reaches its apply stage.
        event.registerReloadListener(
            (
                barrier,
                resourceManager,
                preparationsProfiler,
                reloadProfiler,
                backgroundExecutor,
                gameExecutor
            ) -> CompletableFuture.completedFuture(null)
                .thenCompose(barrier::m_6769_)
                .thenRunAsync(MirrorReflectionRenderer::reset, gameExecutor)
        );
    }
}

/*
 * Holds the client's single GFBS backend and the VisualRuntime built on it, and registers a
 * resource reload listener that resets all visual state. Tasks passed to the runtime are run
 * through Minecraft.m_91087_().execute.
 */
package com.renvivel.goeticlegacy.client.visual.asset.gfbs;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.beam.BurrowingRayAdapter;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectDebugCommand;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectResources;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeSlashAdapter;
import com.renvivel.goeticlegacy.client.visual.runtime.VisualRuntime;
import com.renvivel.goeticlegacy.client.visual.runtime.VisualRuntimeEvents;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

public final class GfbsVisualAssetService {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final GfbsVisualAssetBackend BACKEND = new GfbsVisualAssetBackend();
    private static final VisualRuntime RUNTIME = new VisualRuntime(BACKEND,
            task -> Minecraft.m_91087_().execute(task));

    private GfbsVisualAssetService() {
    }

    public static GfbsVisualAssetBackend backend() { return BACKEND; }
    public static VisualRuntime runtime() { return RUNTIME; }

    @SubscribeEvent
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // The preparation stage does no work: it passes null straight to barrier::m_6769_, and
        // everything else runs on gameExecutor afterwards.
        event.registerReloadListener((barrier, resourceManager, preparationsProfiler, reloadProfiler,
                backgroundExecutor, gameExecutor) -> CompletableFuture.completedFuture(null)
                        .thenCompose(barrier::m_6769_)
                        .thenRunAsync(() -> {
                            // The frame, the debug session, the runtime and both adapters are
                            // cleared first. After that, BACKEND.reload advances the generation
                            // and marks cached entries STALE, and then effect resources reload.
                            VisualRuntimeEvents.discardFrame();
                            EffectDebugCommand.SESSION.clear();
                            RUNTIME.clear();
                            GalesWakeSlashAdapter.clear();
                            BurrowingRayAdapter.clear();
                            BACKEND.reload();
                            EffectResources.reload(resourceManager);
                            // The generation is read after the advance, so the first reload from 0
                            // logs 1.
                            LOGGER.debug("Visual asset generation advanced to {} after resource reload", BACKEND.diagnostics().generation());
                        }, gameExecutor));
    }
}

/*
 * Client-only Forge subscriber that ties mirror and rift render state to the connection lifecycle.
 * On logout it clears the reflection renderer, the rift resources and the capture-capability
 * session, in that order. At the start of every render tick it retries retiring mirror render
 * targets and capture buffers.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.renvivel.goeticlegacy.client.prefab.visual.RetractRiftRenderer;
import com.renvivel.goeticlegacy.client.render.MirrorRenderCapabilities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class MirrorReflectionConnectionEvents {

    private MirrorReflectionConnectionEvents() {}

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drop all per-session mirror and rift render state.
        MirrorReflectionRenderer.onDisconnect();
        RetractRiftRenderer.resetResources();
        MirrorRenderCapabilities.resetSession();
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Retries run once per frame and only in the START phase, so they happen before that frame
        // renders anything.
        if (event.phase == TickEvent.Phase.START) {
            MirrorReflectionRenderer.retryTargetRetirement();
            MirrorCaptureBuffers.retryRetirement();
        }
    }
}

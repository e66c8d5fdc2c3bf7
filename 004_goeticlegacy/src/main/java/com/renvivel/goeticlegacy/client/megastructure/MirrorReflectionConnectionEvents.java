/*
 * On client logout, resets the mirror reflection renderer, the rift renderer's resources and the
 * per-session mirror render capabilities, so that state built during one connection does not carry
 * into the next.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.renvivel.goeticlegacy.client.prefab.visual.RetractRiftRenderer;
import com.renvivel.goeticlegacy.client.render.MirrorRenderCapabilities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Clears mirror reflection resources when the client logs out.
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class MirrorReflectionConnectionEvents {
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        MirrorReflectionRenderer.reset();
        RetractRiftRenderer.resetResources();
        MirrorRenderCapabilities.resetSession();
    }

    /**
     * Private constructor, because the class only holds a static event handler.
     */
    private MirrorReflectionConnectionEvents() {
    }
}

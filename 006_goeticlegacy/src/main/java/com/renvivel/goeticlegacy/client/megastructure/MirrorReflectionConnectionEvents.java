package com.renvivel.goeticlegacy.client.megastructure;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Resets the mirror reflection renderer when the client logs out, so its
 * render state does not carry over into the next world.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class MirrorReflectionConnectionEvents {
    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private MirrorReflectionConnectionEvents() {
    }

    @SubscribeEvent
    public static void onLoggingOut(
        final ClientPlayerNetworkEvent.LoggingOut event
    ) {
        // Logging out ends the world the cached reflection state was built for, so it is cleared
        // here.
        MirrorReflectionRenderer.reset();
    }
}

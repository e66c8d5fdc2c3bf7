/*
 * Keeps PlotLayoutSnapshot current with the server: it is refreshed once the server has started
 * and then periodically at the end of server ticks. MegastructureField caches are cleared when the
 * server begins stopping.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.megastructure.PlotLayoutSnapshot;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtWorldgenHooks {

    private PersonalCourtWorldgenHooks() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        PlotLayoutSnapshot.refresh(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Cache entries are dropped on stop, so a later server start in the same process begins
        // without them.
        MegastructureField.clearCaches();
    }

    /** Refreshes the plot layout snapshot every 64 server ticks. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Masking with 63 gives zero only for multiples of 64, such as 128 or 192 but not 130.
        if ((event.getServer().m_129921_() & 63) == 0) {
            PlotLayoutSnapshot.refresh(event.getServer());
        }
    }
}

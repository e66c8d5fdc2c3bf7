/*
 * Relays entity lifecycle events to NightCubeSummonUtil. An entity joining a level must pass
 * admit, or its join is cancelled. Entities that leave a level or finish converting are reported,
 * and the util's state for the server is cleared once the server stops.
 */
package com.renvivel.goeticlegacy.event.common.nightcube;

import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Forwards entity join, leave and conversion events to NightCubeSummonUtil,
 * and clears its state when the server stops.
 */
public final class NightCubeSummonTrackHandler {

    /**
     * Lowest priority makes this run after the other listeners. admit also receives whether the
     * entity was loaded from disk.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!NightCubeSummonUtil.admit(event.getEntity(), event.loadedFromDisk())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        NightCubeSummonUtil.leave(event.getEntity());
    }

    @SubscribeEvent
    public static void onConversion(LivingConversionEvent.Post event) {
        NightCubeSummonUtil.converted(event.getEntity(), event.getOutcome());
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        NightCubeSummonUtil.clear(event.getServer());
    }

}

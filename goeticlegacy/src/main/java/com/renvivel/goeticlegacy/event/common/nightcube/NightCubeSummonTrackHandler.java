/*
 * Forwards entity lifecycle events to NightCubeSummonUtil, which holds the tracking. Joins go
 * through admit, departures through leave, conversions hand off from the old to the new entity,
 * and tracking is cleared for a player on logout and for the server on stop.
 */
package com.renvivel.goeticlegacy.event.common.nightcube;

import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class NightCubeSummonTrackHandler {

    /**
     * LOWEST priority lets other listeners act first. A false result from admit cancels the join,
     * so the entity is not added to the level.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!NightCubeSummonUtil.admit(event.getEntity(), event.loadedFromDisk())) event.setCanceled(true);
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
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        NightCubeSummonUtil.clearPlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        NightCubeSummonUtil.clear(event.getServer());
    }
}

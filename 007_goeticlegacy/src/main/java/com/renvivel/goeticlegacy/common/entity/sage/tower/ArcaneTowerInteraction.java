/*
 * Cancels every ender-teleport event whose entity is a SageArcaneTowerNodeEntity, and lets all
 * other entities pass unchanged. It listens at the highest priority, so the cancellation is in
 * place before listeners of lower priority run.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Stops arcane tower node entities from ender-teleporting. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class ArcaneTowerInteraction {
    private ArcaneTowerInteraction() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void teleport(EntityTeleportEvent.EnderEntity event) {
        if (event.getEntity() instanceof SageArcaneTowerNodeEntity) {
            event.setCanceled(true);
        }
    }
}

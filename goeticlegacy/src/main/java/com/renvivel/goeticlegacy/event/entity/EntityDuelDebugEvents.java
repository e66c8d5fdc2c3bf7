/*
 * Right-clicking an entity while holding the duel debug stick passes the stack, the player and the
 * target to the stick's select method. The event is then cancelled so no other entity interaction
 * runs.
 */
package com.renvivel.goeticlegacy.event.entity;

import com.renvivel.goeticlegacy.common.item.debug.EntityDuelDebugStickItem;

import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// EntityDuelDebugEvents — routes entity interactions with the debug stick to its selection logic.
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class EntityDuelDebugEvents {
    private EntityDuelDebugEvents() {}

    @SubscribeEvent
    public static void select(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getItemStack().getItem() instanceof EntityDuelDebugStickItem stick)) return;

        // The cancellation result only counts because the event is cancelled on the next line;
        // both steps are needed to report the stick's outcome.
        event.setCancellationResult(stick.select(event.getItemStack(), event.getEntity(), event.getTarget()));
        event.setCanceled(true);
    }
}

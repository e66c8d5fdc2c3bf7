/*
 * Feeds events to LanternSoulWitherWildSupport. Damage and target-change events are observed at
 * LOWEST priority, after other listeners have settled the amount and the new target. finishTick is
 * called once at the end of every server tick. A player's state is cleared on an uncancelled
 * death, on logout, on dimension change, and for the original entity at respawn clone. Once the
 * server has fully stopped, it is passed to stop.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulWitherWildSupport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulWitherWildSupportEvents {
    private LanternSoulWitherWildSupportEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        LanternSoulWitherWildSupport.observe(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent event) {
        LanternSoulWitherWildSupport.targetChanged(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        // The END phase means all damage and targeting observed during the tick has been recorded
        // before finishTick runs.
        if (event.phase == TickEvent.Phase.END) {
            LanternSoulWitherWildSupport.finishTick(event.getServer());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // The state is cleared only when the player's death actually stands.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            LanternSoulWitherWildSupport.clear(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) LanternSoulWitherWildSupport.clear(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) LanternSoulWitherWildSupport.clear(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Only the pre-respawn entity is cleared; nothing is carried over to the new one here.
        if (event.getOriginal() instanceof ServerPlayer original) {
            LanternSoulWitherWildSupport.clear(original);
        }
    }

    /**
     * This uses ServerStoppedEvent, which fires after shutdown, unlike the ServerStoppingEvent
     * that the summon handlers use.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        LanternSoulWitherWildSupport.stop(event.getServer());
    }
}

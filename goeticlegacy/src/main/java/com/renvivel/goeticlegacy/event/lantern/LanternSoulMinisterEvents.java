package com.renvivel.goeticlegacy.event.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulMinisterGuard;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// LanternSoulMinisterEvents — subscriptions for the Minister guard: incoming
// hurt at LOWEST priority, expiry at the end of each server tick, and cleanup
// when the server stops.
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulMinisterEvents {
    private LanternSoulMinisterEvents() {}

    /**
     * LOWEST priority lets the guard act after every other hurt handler in this mod has adjusted
     * the amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        LanternSoulMinisterGuard.hurt(event);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Expiry runs once per server tick, at the END phase.
            LanternSoulMinisterGuard.expire(event.getServer());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        LanternSoulMinisterGuard.clear(event.getServer());
    }
}

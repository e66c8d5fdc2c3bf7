/*
 * Passes attack, hurt and item-use start events to the Crone soul effects at low priority, after
 * the Apostle and goblet handlers of the same events.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCroneEffects;

import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// LanternSoulCroneEvents — forwards attack, hurt and item-use start events to
// the Crone soul effects.
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulCroneEvents {
    private LanternSoulCroneEvents() {}

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void attack(LivingAttackEvent event) {
        // LOW runs after the HIGH Apostle attack handler on the same event.
        LanternSoulCroneEffects.attack(event);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        // Also LOW, the same priority as the Apostle combat hurt handler, so the order between the
        // two is not fixed by priority.
        LanternSoulCroneEffects.hurt(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void start(LivingEntityUseItemEvent.Start event) {
        // At LOWEST it runs after the goblet's NORMAL use-start handler, so it sees the drinking
        // duration that handler set.
        LanternSoulCroneEffects.start(event);
    }
}

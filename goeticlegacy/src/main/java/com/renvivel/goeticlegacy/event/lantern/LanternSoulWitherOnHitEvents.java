/*
 * Passes LivingDamageEvent to LanternSoulWitherOnHitEffects.damage as a LOWEST-priority listener.
 * Forge fires this event after armour reductions, so the effect sees the amount as left by all
 * earlier listeners.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulWitherOnHitEffects;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulWitherOnHitEvents {
    private LanternSoulWitherOnHitEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        LanternSoulWitherOnHitEffects.damage(event);
    }
}

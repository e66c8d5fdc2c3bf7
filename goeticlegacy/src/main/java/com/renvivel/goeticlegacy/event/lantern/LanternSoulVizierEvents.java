/*
 * Passes each uncancelled LivingHurtEvent to LanternSoulVizierEffects.hurt at LOW priority, after
 * normal and higher-priority listeners may already have changed the damage amount.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulVizierEffects;

import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulVizierEvents {
    private LanternSoulVizierEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        LanternSoulVizierEffects.hurt(event);
    }
}

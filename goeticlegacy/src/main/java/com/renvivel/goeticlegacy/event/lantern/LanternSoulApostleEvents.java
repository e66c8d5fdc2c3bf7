/*
 * Passes living attack, hurt and damage events straight to the Apostle soul effects, all at HIGH
 * priority. They therefore act before the NORMAL, LOW and LOWEST handlers registered for the same
 * events elsewhere in this package.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleEffects;

import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// LanternSoulApostleEvents — forwards living attack, hurt and damage events to
// the Apostle soul effects at HIGH priority.
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulApostleEvents {
    private LanternSoulApostleEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void attack(LivingAttackEvent event) {
        LanternSoulApostleEffects.attack(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hurt(LivingHurtEvent event) {
        LanternSoulApostleEffects.hurt(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingDamageEvent event) {
        // At HIGH this runs before the NORMAL burst damage, the LOW goblet multiplier and the
        // LOWEST observers of the same event, so any amount it sets is what they receive.
        LanternSoulApostleEffects.damage(event);
    }

}

/*
 * Clears entries from SpearCombat's static per-entity maps. A stopped item use drops only the
 * charge, while death or leaving a level also drops the hit feedback timestamp, so old state does
 * not carry into a later use.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Clears the spear charge when item use stops, and all spear state when an entity dies or leaves its level.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class SpearLifecycleEvents {

    private SpearLifecycleEvents() {
    }

    @SubscribeEvent
    public static void onUseStopped(LivingEntityUseItemEvent.Stop event) {
        // Not filtered by item, so any stopped use clears the charge; with nothing stored, the
        // removal does nothing.
        SpearCombat.endCharge(event.getEntity());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        SpearCombat.forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity entity) {
            SpearCombat.forget(entity);
        }
    }
}

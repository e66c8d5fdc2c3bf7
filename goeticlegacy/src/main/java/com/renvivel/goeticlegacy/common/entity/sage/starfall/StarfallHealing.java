/*
 * Handles every living heal event at LOWEST priority, so it runs after other listeners have set
 * the amount, and cancels any positive heal on an entity for which
 * StarfallPoolEntity.blocksHealing returns true.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cancels healing of entities that a Starfall pool blocks from healing. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class StarfallHealing {
    private StarfallHealing() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void heal(LivingHealEvent event) {
        if (event.getAmount() > 0.0F && StarfallPoolEntity.blocksHealing(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}

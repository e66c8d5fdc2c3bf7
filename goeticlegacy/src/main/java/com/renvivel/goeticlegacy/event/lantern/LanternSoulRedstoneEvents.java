/*
 * Keeps the Redstone soul effects of living entities current. They refresh every 20 ticks, before
 * any other handler on a hurt, and when an entity joins a server level. Leaving a server level
 * clears them.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulRedstoneEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// LanternSoulRedstoneEvents — refreshes the Redstone soul effects of living
// entities and clears them when the entity leaves its level.
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulRedstoneEvents {
    private LanternSoulRedstoneEvents() {}

    // Refreshed once every 20 ticks.
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // With tickCount at 0, 20, 40 and so on, an entity refreshes once per second of ticks. No
        // side check is made, so this fires on both logical sides.
        if (event.getEntity().tickCount % 20 == 0) {
            LanternSoulRedstoneEffects.refresh(event.getEntity());
        }
    }

    // Refreshed before any other hurt handler runs.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent event) {
        // HIGHEST runs this before the Apostle, Crone, combat and Minister hurt handlers, so they
        // see effects that are up to date.
        LanternSoulRedstoneEffects.refresh(event.getEntity());
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Only server-side joins of living entities refresh. Non-living entities and client levels
        // are ignored.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity living)
            LanternSoulRedstoneEffects.refresh(living);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Clearing on leave means an entity that is removed or changes dimension keeps no Redstone
        // effects from its old level.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity living)
            LanternSoulRedstoneEffects.clear(living);
    }
}

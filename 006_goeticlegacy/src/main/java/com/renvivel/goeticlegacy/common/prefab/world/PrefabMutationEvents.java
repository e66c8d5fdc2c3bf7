/*
 * Listens on the Forge event bus and cancels an item entity joining a level whenever
 * ScopedMutationContext reports that the item's position in that dimension is covered.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cancels item entities joining the level at positions covered by an active scoped mutation. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PrefabMutationEvents {
    private PrefabMutationEvents() {
    }

    /**
     * At highest priority, the cancellation runs before handlers registered at lower priorities
     * see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity item
                && ScopedMutationContext.covers(event.getLevel().m_46472_().m_135782_(), item.m_20183_())) {
            event.setCanceled(true);
        }
    }
}

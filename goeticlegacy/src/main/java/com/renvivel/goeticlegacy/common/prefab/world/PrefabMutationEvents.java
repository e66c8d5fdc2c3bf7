/*
 * Cancels an item entity as it joins a level when ScopedMutationContext reports its position as
 * covered for that dimension, so such drops are never added. The listener runs on the Forge bus at
 * highest priority, ahead of other listeners.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PrefabMutationEvents {

  private PrefabMutationEvents() {
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
    if (!(event.getEntity() instanceof ItemEntity item)) {
      return;
    }
    // The dimension id and the item's block position form the query passed to
    // ScopedMutationContext.covers.
    ResourceLocation dim = event.getLevel().m_46472_().m_135782_();
    if (ScopedMutationContext.covers(dim, item.m_20183_())) {
      event.setCanceled(true);
    }
  }
}

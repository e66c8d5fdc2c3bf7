/*
 * Stops world changes at positions that RetractQuarantineManager reports as quarantined for a
 * dimension. It covers block breaks, entity placements, right-click interactions, explosion
 * damage, piston pushes and item entity spawns. Every handler runs at highest priority on the
 * Forge bus. Each returns early when the level's f_46443_ flag is set, and otherwise checks the
 * dimension id and a block position against the manager.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import com.renvivel.goeticlegacy.common.prefab.job.RetractQuarantineManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RetractQuarantineEvents {

  private RetractQuarantineEvents() {
  }

  /**
   * Breaks and placements give a LevelAccessor rather than a Level, so they go through the
   * isQuarantined helper below.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onBreak(BlockEvent.BreakEvent event) {
    if (isQuarantined(event.getLevel(), event.getPos())) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onPlace(BlockEvent.EntityPlaceEvent event) {
    if (isQuarantined(event.getLevel(), event.getPos())) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onInteract(PlayerInteractEvent.RightClickBlock event) {
    if (event.getLevel().f_46443_) {
      return;
    }
    ResourceLocation dimension = event.getLevel().m_46472_().m_135782_();
    if (RetractQuarantineManager.isQuarantined(dimension, event.getPos())) {
      event.setCanceled(true);
    }
  }

  /**
   * The explosion itself still happens; only quarantined positions are dropped from its affected
   * list, so surrounding blocks are still destroyed.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onExplosion(ExplosionEvent.Detonate event) {
    if (event.getLevel().f_46443_) {
      return;
    }
    ResourceLocation dimension = event.getLevel().m_46472_().m_135782_();
    event.getAffectedBlocks().removeIf(pos -> RetractQuarantineManager.isQuarantined(dimension, pos));
  }

  /**
   * Checks the 13 positions in front of the piston: i runs from 0 to 12 inclusive, and the cursor
   * moves before each check. Example: a piston at x=0 facing east checks x=1 through x=13. The
   * first quarantined hit cancels the push.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onPiston(PistonEvent.Pre event) {
    if (!(event.getLevel() instanceof Level level) || level.f_46443_) {
      return;
    }
    ResourceLocation dimension = level.m_46472_().m_135782_();
    Direction facing = event.getDirection();
    BlockPos cursor = event.getPos();
    for (int i = 0; i <= 12; i++) {
      cursor = cursor.m_121945_(facing);
      if (RetractQuarantineManager.isQuarantined(dimension, cursor)) {
        event.setCanceled(true);
        return;
      }
    }
  }

  /**
   * Uses the item's block position, so an item anywhere inside a quarantined block cell is
   * refused.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onItemSpawn(EntityJoinLevelEvent event) {
    if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ItemEntity item)) {
      return;
    }
    ResourceLocation dimension = event.getLevel().m_46472_().m_135782_();
    if (RetractQuarantineManager.isQuarantined(dimension, item.m_20183_())) {
      event.setCanceled(true);
    }
  }

  /**
   * An accessor that is not a Level, or a Level with f_46443_ set, is never treated as
   * quarantined, so the event proceeds.
   */
  private static boolean isQuarantined(LevelAccessor accessor, BlockPos pos) {
    if (!(accessor instanceof Level level) || level.f_46443_) {
      return false;
    }
    return RetractQuarantineManager.isQuarantined(level.m_46472_().m_135782_(), pos);
  }
}

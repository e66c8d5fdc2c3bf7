/*
 * Blocks world changes at positions that RetractQuarantineManager reports as quarantined in the
 * event's dimension. Each handler runs at highest priority and ignores levels with f_46443_ set.
 * Breaks, entity placements, right-clicks, piston moves and item entity spawns are cancelled.
 * Explosions still go ahead, but with quarantined positions dropped from their affected-block
 * list.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import com.renvivel.goeticlegacy.common.prefab.job.RetractQuarantineManager;

import net.minecraft.core.BlockPos;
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

    /**
     * The f_46443_ flag and the dimension are read directly from the event level here, rather than
     * through isQuarantined.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().f_46443_ && RetractQuarantineManager.isQuarantined(
                event.getLevel().m_46472_().m_135782_(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().f_46443_) {
            return;
        }
        ResourceLocation dimension = event.getLevel().m_46472_().m_135782_();
        // Only the quarantined entries are removed; the rest of the blast proceeds.
        event.getAffectedBlocks().removeIf(pos -> RetractQuarantineManager.isQuarantined(dimension, pos));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof Level level) || level.f_46443_) {
            return;
        }
        BlockPos cursor = event.getPos();
        // The loop runs 13 times, moving the cursor one step along the event direction before each
        // check, so the piston's own position is never tested; the first quarantined hit cancels
        // the whole move.
        for (int distance = 0; distance <= 12; distance++) {
            cursor = cursor.m_121945_(event.getDirection());
            if (RetractQuarantineManager.isQuarantined(level.m_46472_().m_135782_(), cursor)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemSpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ItemEntity item)) {
            return;
        }
        // Only item entities are tested, at the position m_20183_ gives for the item; other entity
        // types always join.
        if (RetractQuarantineManager.isQuarantined(event.getLevel().m_46472_().m_135782_(), item.m_20183_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Accessors that are not a Level are never treated as quarantined, so break and place events
     * on them pass through.
     */
    private static boolean isQuarantined(LevelAccessor accessor, BlockPos pos) {
        return accessor instanceof Level level
                && !level.f_46443_
                && RetractQuarantineManager.isQuarantined(level.m_46472_().m_135782_(), pos);
    }
}

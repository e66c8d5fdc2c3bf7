/*
 * Routes Forge events into TrialSavedData. It handles level ticks, the join, death, drop and
 * experience events of entities carrying the GoeticTrialV1 tag, and right-clicks on altar blocks
 * that start altar-triggered trials.
 */
package com.renvivel.goeticlegacy.common.trial;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class TrialEvents { private TrialEvents() {}
    /**
     * The END phase finishes pending deaths. Any other phase calls preparePeaceful before the
     * tick's work.
     */
    @SubscribeEvent public static void levelTick(TickEvent.LevelTickEvent event) { if (event.level instanceof ServerLevel level) if (event.phase == TickEvent.Phase.END) TrialSavedData.get(level).finishDeaths(); else TrialSavedData.get(level).preparePeaceful(level); }
    /**
     * Runs at LOWEST priority. A tagged entity that TrialSavedData refuses is kept from joining
     * the level.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void join(EntityJoinLevelEvent event) { if (event.getLevel() instanceof ServerLevel level && event.getEntity().getPersistentData().m_128441_("GoeticTrialV1") && !TrialSavedData.get(level).acceptEntity(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) { if (event.getEntity().m_9236_() instanceof ServerLevel level && event.getEntity().getPersistentData().m_128441_("GoeticTrialV1")) TrialSavedData.get(level).death(event.getEntity()); }
    /**
     * A missing Drops flag reads as false, so tagged entities drop nothing unless the flag is set
     * to true.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void drops(LivingDropsEvent event) { CompoundTag root = event.getEntity().getPersistentData(); if (root.m_128441_("GoeticTrialV1") && !root.m_128469_("GoeticTrialV1").m_128471_("Drops")) event.getDrops().clear(); }
    /**
     * Experience follows the same rule: it is set to zero unless the Experience flag is true.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void xp(LivingExperienceDropEvent event) { CompoundTag root = event.getEntity().getPersistentData(); if (root.m_128441_("GoeticTrialV1") && !root.m_128469_("GoeticTrialV1").m_128471_("Experience")) event.setDroppedExperience(0); }
    /**
     * Runs at HIGH priority, on the server only. It leaves alone clicks made with the trial tool,
     * positions that are not a core's altar, and designs without an altar trigger.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void altar(PlayerInteractEvent.RightClickBlock event) { if (!(event.getLevel() instanceof ServerLevel level) || TrialTool.tool(event.getItemStack())) return; var core = TrialSavedData.get(level).altar(level, event.getPos()); if (core == null || core.definition() == null || !core.definition().trigger.type().equals("altar")) return;
        // Shows the trial start message, then cancels the event with CONSUME so the clicked block
        // and item do not also handle the click.
        var result = TrialSavedData.get(level).start(core, event.getEntity(), event.getHand(), false); event.getEntity().m_5661_(Component.m_237113_(result), true); event.setCancellationResult(InteractionResult.CONSUME); event.setCanceled(true); }
}

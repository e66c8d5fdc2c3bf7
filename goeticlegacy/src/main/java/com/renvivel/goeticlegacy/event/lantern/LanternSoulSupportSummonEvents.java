/*
 * Routes Forge entity, player and server lifecycle events into LanternSoulSupportSummons, which
 * keeps the summon state. When a marked summon dies or takes dismissal damage, it is passed to
 * that class's death handling and the vanilla outcome is cancelled. Its drops and experience are
 * always emptied. A player's summons are ended on death, login, logout, dimension change, respawn
 * clone and server stop, and cooldowns are copied to the cloned player. An owner can dismiss a
 * pillar by crouching and left- or right-clicking it with a wand, depending on the configured
 * owner-hit shortcut.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.magic.CallFocus;
import com.Polarice3.Goety.common.items.magic.CommandFocus;
import com.Polarice3.Goety.common.items.magic.OrderFocus;
import com.Polarice3.Goety.common.items.magic.TroopFocus;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulSupportSummons;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulSupportSummonEvents {
    private LanternSoulSupportSummonEvents() {
    }

    /**
     * LOWEST priority means every other listener has already handled the join before the summon
     * class sees it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        LanternSoulSupportSummons.join(event);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Leaves are tracked only on the server-side level, so client copies of an entity
        // unloading never end a summon.
        if (!event.getLevel().f_46443_) {
            LanternSoulSupportSummons.removed(event.getEntity());
        }
    }

    /**
     * HIGHEST priority lets dismissal damage on a marked summon be turned into death handling
     * before any other listener reacts to the attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && LanternSoulSupportSummons.marked(event.getEntity())
                && event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            LanternSoulSupportSummons.death(event.getEntity());
            // Cancelling the attack stops the damage from being applied, so the normal death path
            // never runs for a dismissed summon.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Players are skipped here because playerDeath ends their summons instead. A marked
        // non-player's death is handled and then cancelled.
        if (!(event.getEntity() instanceof ServerPlayer) && LanternSoulSupportSummons.marked(event.getEntity())) {
            LanternSoulSupportSummons.death(event.getEntity());
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority and no receiveCanceled, so summons end only if no earlier listener cancelled
     * the player's death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) LanternSoulSupportSummons.endAll(player);
    }

    /**
     * receiveCanceled means the drops are cleared even after another listener cancelled the drop
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void drops(LivingDropsEvent event) {
        if (LanternSoulSupportSummons.marked(event.getEntity())) event.getDrops().clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void xp(LivingExperienceDropEvent event) {
        if (LanternSoulSupportSummons.marked(event.getEntity())) event.setDroppedExperience(0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick for server players only, in the END phase after the player's own
        // update.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            LanternSoulSupportSummons.tick(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) LanternSoulSupportSummons.endAll(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) LanternSoulSupportSummons.endAll(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) LanternSoulSupportSummons.endAll(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer before
                && event.getEntity() instanceof ServerPlayer after) {
            // The old entity's summons are ended first, then its cooldowns are copied to the
            // respawned entity.
            LanternSoulSupportSummons.endAll(before);
            LanternSoulSupportSummons.cloneCooldowns(before, after);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Every connected player is swept, so no summon outlives the server.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            LanternSoulSupportSummons.endAll(player);
        }
    }

    /**
     * Left-click checks shortcut value 0 and right-click checks value 1, so at most one of the two
     * handlers can ever dismiss. With receiveCanceled, a left-click dismissal still works after
     * another listener cancelled the attack.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void pillarLeft(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && pillarDismiss(player, event.getTarget(), player.m_21205_(), 0)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pillarRight(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player
                && pillarDismiss(player, event.getTarget(), player.m_21120_(event.getHand()), 1)) {
            event.setCanceled(true);
            // SUCCESS reports the right-click as handled, so it goes no further.
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    // Dismisses an owned pillar when its owner hits it while crouching with a wand, using the configured shortcut
    private static boolean pillarDismiss(ServerPlayer player, Entity target, ItemStack wand, int shortcut) {
        // All of these must hold: the target is a living pillar, it is in the player's level, it
        // is owned by this player, the player is crouching, the config matches this click's
        // shortcut, and the held item is a wand. For example, with the config set to 1, a
        // crouching owner who right-clicks their pillar with a wand passes this check.
        if (!LanternSoulSupportSummons.pillar(target) || !target.m_6084_() || target.m_9236_() != player.m_9236_()
                || !(target instanceof IOwned owned) || owned.getTrueOwner() != player
                || !player.m_6047_() || SpellConfig.OwnerHitKill.get() != shortcut
                || !(wand.m_41720_() instanceof IWand)) {
            return false;
        }
        Item focus = IWand.getFocus(wand).m_41720_();
        // A wand holding any of these four focus types does not dismiss, and the event is left
        // uncancelled.
        if (focus instanceof CommandFocus || focus instanceof OrderFocus
                || focus instanceof CallFocus || focus instanceof TroopFocus) return false;
        LanternSoulSupportSummons.death(target);
        return true;
    }
}

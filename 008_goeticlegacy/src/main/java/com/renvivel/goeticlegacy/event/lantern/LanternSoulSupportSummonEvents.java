/*
 * Routes Forge events for lantern soul support summons to LanternSoulSupportSummons. It covers
 * entities joining and leaving, damage and death of marked entities, their drops and experience,
 * per-player ticking, and clean-up when a player dies, logs in or out, changes dimension, is
 * cloned, or the server stops. A marked entity that would die or take dismissal damage is handed
 * to LanternSoulSupportSummons.death and the vanilla event is cancelled, so the helper decides how
 * it ends. Owners can also dismiss a pillar by sneak-hitting it with a wand, on the left-click or
 * right-click path picked by Goety's OwnerHitKill setting.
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
     * Lowest priority without receiveCanceled, so the helper only sees joins that no other
     * listener cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        LanternSoulSupportSummons.join(event);
    }

    /**
     * Only server-side leaves reach the helper; the client copy of a departing entity is ignored.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) { if (!event.getLevel().f_46443_) LanternSoulSupportSummons.removed(event.getEntity()); }

    /**
     * Highest priority, so a marked summon hit by Goety's DISMISSED damage is ended through the
     * helper and the attack is cancelled before other listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && LanternSoulSupportSummons.marked(event.getEntity())
            && event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            LanternSoulSupportSummons.death(event.getEntity());
            event.setCanceled(true);
        }
    }

    /**
     * Cancelling the death stops vanilla death handling and leaves the ending to the helper.
     * Server players are excluded, so a marked player still dies normally and reaches playerDeath.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && !(event.getEntity() instanceof ServerPlayer)
            && LanternSoulSupportSummons.marked(event.getEntity())) {
            LanternSoulSupportSummons.death(event.getEntity());
            event.setCanceled(true);
        }
    }

    /**
     * Lowest priority without receiveCanceled, so it only runs for player deaths no listener
     * cancelled, then ends that player's summons through endAll.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) LanternSoulSupportSummons.endAll(player);
    }

    /**
     * receiveCanceled lets this run even when another listener cancelled the drop event, so a
     * marked entity's drop list is still emptied.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void drops(LivingDropsEvent event) {
        if (LanternSoulSupportSummons.marked(event.getEntity())) event.getDrops().clear();
    }

    /**
     * Same rule as drops: a marked entity's experience is zeroed even if the event was cancelled
     * earlier.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void xp(LivingExperienceDropEvent event) {
        if (LanternSoulSupportSummons.marked(event.getEntity())) event.setDroppedExperience(0);
    }

    /**
     * Runs once per tick in the END phase, for server players only.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) LanternSoulSupportSummons.tick(player);
    }

    /**
     * Logging out ends the player's summons so none outlive the session.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) LanternSoulSupportSummons.endAll(player); }
    /**
     * Login runs the same endAll clean-up as logout.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) LanternSoulSupportSummons.endAll(player); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) LanternSoulSupportSummons.endAll(player); }
    /**
     * On respawn or return from the End the player object is replaced, so both the old and the new
     * object go through endAll.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer before && event.getEntity() instanceof ServerPlayer after) {
            LanternSoulSupportSummons.endAll(before);
            LanternSoulSupportSummons.endAll(after);
        }
    }
    /**
     * Ends summons for each player still online while the server shuts down.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) LanternSoulSupportSummons.endAll(player); }

    /**
     * Left-click path, OwnerHitKill mode 0, checked against the main-hand item. receiveCanceled
     * keeps dismissal working if the attack was already cancelled, and cancelling stops the hit
     * itself.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void pillarLeft(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && pillarDismiss(player, event.getTarget(), player.m_21205_(), 0))
            event.setCanceled(true);
    }

    /**
     * Right-click path, OwnerHitKill mode 1, using the item in the interacting hand. Reporting
     * SUCCESS marks the interaction as handled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pillarRight(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && pillarDismiss(player, event.getTarget(), player.m_21120_(event.getHand()), 1)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    // Lets the owner dismiss their pillar by sneak-hitting it with a wand, matching Goety's owner-hit-kill mode
    private static boolean pillarDismiss(ServerPlayer player, Entity entity, ItemStack wand, int mode) {
        // Every condition must hold: the target is a live pillar in the player's level, its true
        // owner is this player, the player is sneaking, the config mode matches this click type,
        // and the held item is a wand.
        if (!LanternSoulSupportSummons.pillar(entity) || !entity.m_6084_() || entity.m_9236_() != player.m_9236_()
            || !(entity instanceof IOwned owned) || owned.getTrueOwner() != player || !player.m_6047_()
            || SpellConfig.OwnerHitKill.get() != mode || !(wand.m_41720_() instanceof IWand)) {
            return false;
        }
        // A wand holding a command, order, call or troop focus does not dismiss the pillar.
        Item focus = IWand.getFocus(wand).m_41720_();
        if (focus instanceof CommandFocus || focus instanceof OrderFocus || focus instanceof CallFocus
            || focus instanceof TroopFocus) return false;
        // Goes through the same helper death path as dismissal damage and marked deaths.
        LanternSoulSupportSummons.death(entity);
        return true;
    }
}

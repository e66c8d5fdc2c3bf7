/*
 * Forge event handlers for player clicks on arcane tower nodes. A click with a recall focus clears
 * that focus's tower selection and consumes the click. The owner (directly, or through an owned
 * parent) holding a wand can dismiss a tower while in either of the two checked stances, on the
 * click side chosen by the OwnerHitKill setting. Ender teleports of towers are cancelled, and
 * every 20 ticks tower selections are cleared from foci across the inventory.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.magic.CallFocus;
import com.Polarice3.Goety.common.items.magic.CommandFocus;
import com.Polarice3.Goety.common.items.magic.OrderFocus;
import com.Polarice3.Goety.common.items.magic.TroopFocus;
import com.Polarice3.Goety.config.SpellConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class ArcaneTowerInteraction {
    private ArcaneTowerInteraction() {
    }

    /**
     * Lowest priority with receiveCanceled, so this runs after every other listener, even on an
     * already cancelled attack. A recall focus cancels the hit so the tower takes no damage;
     * otherwise dismissal is tried as side 0.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof SageArcaneTowerNodeEntity)) {
            return;
        }
        ItemStack wand = player.m_21205_();
        ItemStack focus = wand.m_41720_() instanceof IWand ? IWand.getFocus(wand) : wand;
        if (focus.m_41720_() instanceof CallFocus || focus.m_41720_() instanceof TroopFocus) {
            clearRecallSelection(focus);
            event.setCanceled(true);
            return;
        }
        if (dismiss(player, event.getTarget(), wand, 0)) {
            event.setCanceled(true);
        }
    }

    /**
     * Right-click counterpart, using side 1; returning SUCCESS marks the click as handled so no
     * other use follows.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof SageArcaneTowerNodeEntity)) {
            return;
        }
        ItemStack stack = player.m_21120_(event.getHand());
        ItemStack focus = stack.m_41720_() instanceof IWand ? IWand.getFocus(stack) : stack;
        boolean recallFocus = focus.m_41720_() instanceof CallFocus || focus.m_41720_() instanceof TroopFocus;
        if (recallFocus) {
            clearRecallSelection(focus);
        }
        if (recallFocus || dismiss(player, event.getTarget(), stack, 1)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    /**
     * Fails unless the tower is alive and in the player's level, a wand is held, one of the two
     * stance checks holds and the configured side matches; the negated stance checks are joined
     * with &&, which binds tighter than the surrounding ||. On a right click within 64 blocks, a
     * command or order focus that selects a servant of this player other than the tower returns
     * false, leaving the click free for commanding instead of dismissing.
     */
    private static boolean dismiss(ServerPlayer player, Entity target, ItemStack wand,
            int side) {
        if (!(target instanceof SageArcaneTowerNodeEntity tower)
                || !tower.m_6084_()
                || tower.m_9236_() != player.m_9236_()
                || !(wand.m_41720_() instanceof IWand)
                || !player.m_6144_() && !player.m_6047_()
                || SpellConfig.OwnerHitKill.get() != side) {
            return false;
        }
        var owner = tower.getTrueOwner();
        if (owner != player && !(owner instanceof IOwned parent && parent.getTrueOwner() == player)) {
            return false;
        }
        ItemStack focus = IWand.getFocus(wand);
        if (side == 1 && target.m_20270_(player) <= 64.0F) {
            if (focus.m_41720_() instanceof CommandFocus
                    && commands(CommandFocus.getServant(focus), player, tower)) {
                return false;
            }
            if (focus.m_41720_() instanceof OrderFocus
                    && OrderFocus.getServants(focus).stream().anyMatch(servant -> commands(servant, player, tower))) {
                return false;
            }
        }
        tower.dismiss();
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void teleport(EntityTeleportEvent.EnderEntity event) {
        if (event.getEntity() instanceof SageArcaneTowerNodeEntity) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void clearOldRecallSelections(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) {
            return;
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            clearRecallSelection(stack);
            if (stack.m_41720_() instanceof IWand) {
                clearRecallSelection(IWand.getFocus(stack));
            }
        }
    }

    /**
     * Removes only the key that points at a tower node: "Summoned" on a call focus whose summon is
     * a tower, or "Summon Type" on a troop focus set to the tower entity type. Other selections
     * are kept.
     */
    private static void clearRecallSelection(ItemStack focus) {
        if (focus.m_41720_() instanceof CallFocus
                && CallFocus.getSummon(focus) instanceof SageArcaneTowerNodeEntity) {
            focus.m_41749_("Summoned");
        } else if (focus.m_41720_() instanceof TroopFocus
                && TroopFocus.getSummonType(focus) == ModEntities.SAGE_ARCANE_TOWER_NODE.get()) {
            focus.m_41749_("Summon Type");
        }
    }

    /**
     * A null or non-servant selection fails the instanceof check; the tower itself never counts as
     * a commanded servant.
     */
    private static boolean commands(LivingEntity selected, ServerPlayer player, Entity target) {
        return selected instanceof IServant servant
                && selected != target
                && servant.getTrueOwner() == player;
    }
}

/*
 * Drives the phylactery's pact state machine from server-side main-hand entity clicks: each click
 * reads the held stack's state through PhylacteryHandler, advances it, and messages the player.
 * Binding takes two clicks on the same owned, contractable servant within the handler's confirm
 * window and ends in PhylacteryItem.captureServant. Releasing takes two shift-clicks while bound
 * and ends in PhylacteryItem.finalizeRelease. Each handled step cancels the event so the entity's
 * own interaction does not also run, while unhandled cases return without cancelling.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.utils.goety.TemporarySummonUtil;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhylacteryEvents {

   private static final Logger LOGGER = LoggerFactory.getLogger(PhylacteryEvents.class);

   @SubscribeEvent
   public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
      // Only the server side, a ServerPlayer and the main hand get past these guards; the hand
      // filter keeps one click from being handled once per hand.
      if (event.getEntity().m_9236_().f_46443_) return;
      if (!(event.getEntity() instanceof ServerPlayer player)) return;
      if (event.getHand() != InteractionHand.MAIN_HAND) return;

      ItemStack phylacteryStack = player.m_21205_();
      if (!(phylacteryStack.m_41720_() instanceof PhylacteryItem)) {
         return;
      }

      LivingEntity target = event.getTarget() instanceof LivingEntity living ? living : null;
      boolean shiftDown = player.m_6144_();
      PhylacteryHandler handler = new PhylacteryHandler(phylacteryStack);
      UUID vesselId = handler.getOrCreateVesselId();
      // A stack that is not the player's primary instance of its vessel id is rejected with FAIL
      // before any pact state is read, so duplicated copies cannot drive the pact.
      if (!PhylacteryItem.isPrimaryVesselInstance(player, phylacteryStack, vesselId)) {
         PhylacteryMessages.send(player, net.minecraft.network.chat.Component.m_237113_("检测到重复命匣，当前命匣已停用"));
         event.setCanceled(true);
         event.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
         return;
      }
      PactState state = handler.getPactState();
      long gameTime = player.m_9236_().m_46467_();
      boolean isServant = target instanceof IServant;
      // owned needs a non-null target; isServant feeds only the debug line below.
      boolean owned = target != null && PhylacteryItem.isOwnedServantOf(player, target);
      LOGGER.debug("[Phylactery] {} 右键实体 {} (class={}, IServant={}, owned={}), state={}, shift={}",
              player.m_36316_().getName(),
              target != null ? target.m_5446_().getString() : "null",
              target != null ? target.getClass().getSimpleName() : "null",
              isServant, owned, state, shiftDown);

      // Release handling comes before the null-target return, so a shift-click on a non-living
      // entity can still start or confirm a release.
      if (shiftDown && state == PactState.BOUND) {
         if (handler.isAnyCooldownActive(gameTime)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.release_cooldown"));
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
            return;
         }
         handler.setPactState(PactState.CONFIRMING_RELEASE);
         // The window opens with no target UUID because the release branch never checks which
         // entity was clicked.
         handler.openConfirmWindow(gameTime, null);
         PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.confirm_release_start"));
         event.setCanceled(true);
         event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
         return;
      }

      // On the second shift-click, a live window with no cooldown attempts the release. A lapsed
      // window drops back to BOUND, so the player must shift-click twice again.
      if (shiftDown && state == PactState.CONFIRMING_RELEASE) {
         if (handler.isConfirmWindowActive(gameTime)) {
            if (handler.isAnyCooldownActive(gameTime)) {
               PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.release_cooldown"));
               event.setCanceled(true);
               event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
               return;
            }
            // A false result is reported as a distance failure; neither outcome sets the pact
            // state in this method.
            if (PhylacteryItem.finalizeRelease(player, phylacteryStack)) {
               PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.released"));
            } else {
               PhylacteryMessages.send(player, net.minecraft.network.chat.Component.m_237113_("本体或灵体距离过远，解除契约已中止"));
            }
         } else {
            handler.closeConfirmWindow();
            handler.setPactState(PactState.BOUND);
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.confirm_timeout"));
         }
         event.setCanceled(true);
         event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
         return;
      }

      if (target == null) return;

      // Binding starts only from UNBOUND on a servant the player owns. An unowned target falls
      // through uncancelled, as does a non-shift click while BOUND or CONFIRMING_RELEASE.
      if (state == PactState.UNBOUND && owned) {
         if (!isContractable(target)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.target_unavailable"));
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
            return;
         }
         handler.setPactState(PactState.CONFIRMING_BIND);
         // The window records the target's UUID so that the confirming click must hit the same
         // entity.
         handler.openConfirmWindow(gameTime, target.m_20148_());
         PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.confirm_bind_start", target.m_5446_()));
         event.setCanceled(true);
         event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
         LOGGER.debug("[Phylactery] {} -> CONFIRMING_BIND, target={}", player.m_36316_().getName(), target.m_20148_());
         return;
      }

      if (state == PactState.CONFIRMING_BIND) {
         // All four conditions are checked again because ownership or contractability may have
         // changed between the two clicks.
         if (handler.isConfirmWindowActive(gameTime) && handler.matchesConfirmTarget(target.m_20148_()) && owned && isContractable(target)) {
            // The window closes before the capture, so a failed capture or a non-Mob target ends
            // in UNBOUND rather than leaving a confirmation open.
            handler.closeConfirmWindow();
            if (target instanceof Mob mob && PhylacteryItem.captureServant(player, mob, phylacteryStack)) {
               handler.setPactState(PactState.BOUND);
               PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.bound", target.m_5446_()));
               LOGGER.debug("[Phylactery] {} -> BOUND, target={}", player.m_36316_().getName(), target.m_20148_());
            } else {
               handler.setPactState(PactState.UNBOUND);
               PhylacteryMessages.send(player, net.minecraft.network.chat.Component.m_237113_("契约失败，目标状态未发生改变"));
            }
         } else {
            // Any mismatch resets to UNBOUND with the timeout message, whether the window lapsed
            // or a different entity was clicked. If the clicked target qualifies, a new window
            // opens on it at once, so clicking B while confirming A restarts the bind on B.
            handler.closeConfirmWindow();
            handler.setPactState(PactState.UNBOUND);
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.confirm_timeout"));
            if (owned && isContractable(target)) {
               handler.setPactState(PactState.CONFIRMING_BIND);
               handler.openConfirmWindow(gameTime, target.m_20148_());
               PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.confirm_bind_start", target.m_5446_()));
            }
         }
         event.setCanceled(true);
         event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
      }
   }

   /**
    * An owned servant is still refused if it is a projection, already carries a
    * PhylacteryVesselOwner entry, or is a temporary summon.
    */
   private static boolean isContractable(LivingEntity target) {
      if (PhylacteryItem.isProjectionEntity(target)) {
         return false;
      }
      if (target.getPersistentData().m_128403_("PhylacteryVesselOwner")) {
         return false;
      }
      return !TemporarySummonUtil.isTemporarySummon(target);
   }
}

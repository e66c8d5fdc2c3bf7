/*
 * Handles a server player's main-hand right-click on an entity while holding a phylactery, and
 * drives a two-click pact state machine that is stored through PhylacteryHandler on the stack. A
 * duplicate vessel instance is rejected first. Sneak-clicks open and then confirm a release, and
 * these work whatever the target is. Plain clicks on an owned, contractable servant open a bind
 * window, and a second click on the same entity inside the window captures it. Handled branches
 * cancel the event. Other cases, such as a plain click in BOUND or on a servant the player does
 * not own, fall through and leave the event alone.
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
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Together with the level check above, this limits processing to server-side player
        // instances.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The event fires for each hand, so ignoring the off hand keeps one click from being
        // processed twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        ItemStack phylacteryStack = player.m_21205_();
        if (!(phylacteryStack.m_41720_() instanceof PhylacteryItem)) {
            return;
        }

        LivingEntity target = event.getTarget() instanceof LivingEntity living ? living : null;
        boolean shiftDown = player.m_6144_();

        // The vessel id is created on first use. A stack that is not the primary instance for its
        // id is stopped here with FAIL before any state change.
        PhylacteryHandler handler = new PhylacteryHandler(phylacteryStack);
        UUID vesselId = handler.getOrCreateVesselId();
        if (!PhylacteryItem.isPrimaryVesselInstance(player, phylacteryStack, vesselId)) {
            PhylacteryMessages.send(player, Component.m_237113_("检测到重复命匣，当前命匣已停用"));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        PactState state = handler.getPactState();
        // Game time is the clock for both the confirm window and the cooldown checks below.
        long gameTime = player.m_9236_().m_46467_();

        boolean isServant = target instanceof IServant;
        // Ownership is false when the clicked entity is not living.
        boolean owned = target != null && PhylacteryItem.isOwnedServantOf(player, target);

        LOGGER.debug("[Phylactery] {} 右键实体 {} (class={}, IServant={}, owned={}), state={}, shift={}",
                player.m_36316_().getName(),
                target != null ? target.m_5446_().getString() : "null",
                target != null ? target.getClass().getSimpleName() : "null",
                isServant,
                owned,
                state,
                shiftDown);

        // Shift + 右键 (已契约) -> 打开解除契约确认窗口
        if (shiftDown && state == PactState.BOUND) {
            // The sneak branches come before the target null check, so a release can start or
            // finish while clicking any entity. An active cooldown blocks the confirm window from
            // opening.
            if (handler.isAnyCooldownActive(gameTime)) {
                PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.release_cooldown"));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.CONSUME);
                return;
            }
            handler.setPactState(PactState.CONFIRMING_RELEASE);
            // The window gets no target UUID because release confirmation does not need to hit the
            // original entity.
            handler.openConfirmWindow(gameTime, null);
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.confirm_release_start"));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            return;
        }

        // Shift + 右键 -> 确认解除契约 (无需对准原目标)
        if (shiftDown && state == PactState.CONFIRMING_RELEASE) {
            // A second sneak-click inside the window attempts the release; a false result from
            // finalizeRelease leaves the pact in place and reports that the bodies were too far
            // apart. A click after the window has expired returns the state to BOUND.
            if (handler.isConfirmWindowActive(gameTime)) {
                if (handler.isAnyCooldownActive(gameTime)) {
                    PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.release_cooldown"));
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.CONSUME);
                    return;
                }
                if (PhylacteryItem.finalizeRelease(player, phylacteryStack)) {
                    PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.released"));
                } else {
                    PhylacteryMessages.send(player, Component.m_237113_("本体或灵体距离过远，解除契约已中止"));
                }
            } else {
                handler.closeConfirmWindow();
                handler.setPactState(PactState.BOUND);
                PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.confirm_timeout"));
            }
            // Every path through the release confirmation consumes the click, whether it succeeds,
            // fails or times out.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            return;
        }

        // The bind branches need a living target for its UUID, its name and the ownership check.
        if (target == null) {
            return;
        }

        // === 状态：未契约 — 右键己方仆从发起契约确认 ===
        if (state == PactState.UNBOUND && owned) {
            if (!isContractable(target)) {
                PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.target_unavailable"));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.CONSUME);
                return;
            }
            handler.setPactState(PactState.CONFIRMING_BIND);
            // The target UUID is recorded so that matchesConfirmTarget can require the confirming
            // click to hit this same entity.
            handler.openConfirmWindow(gameTime, target.m_20148_());
            PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.confirm_bind_start",
                    target.m_5446_()));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            LOGGER.debug("[Phylactery] {} -> CONFIRMING_BIND, target={}",
                    player.m_36316_().getName(), target.m_20148_());
            return;
        }

        // === 状态：确认绑定 — 再次右键目标完成契约 ===
        if (state == PactState.CONFIRMING_BIND) {
            // Window, target match, ownership and contractability must all hold again, because the
            // entity may have changed since the first click.
            if (handler.isConfirmWindowActive(gameTime) && handler.matchesConfirmTarget(target.m_20148_())
                    && owned && isContractable(target)) {
                handler.closeConfirmWindow();
                // Only a Mob can be captured. A non-Mob target or a failed capture resets the
                // state to UNBOUND.
                if (target instanceof Mob mob && PhylacteryItem.captureServant(player, mob, phylacteryStack)) {
                    handler.setPactState(PactState.BOUND);
                    PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.bound", target.m_5446_()));
                    LOGGER.debug("[Phylactery] {} -> BOUND, target={}", player.m_36316_().getName(), target.m_20148_());
                } else {
                    handler.setPactState(PactState.UNBOUND);
                    PhylacteryMessages.send(player, Component.m_237113_("契约失败，目标状态未发生改变"));
                }
            } else {
                // A mismatch or expiry resets the state first. If the clicked entity is itself
                // valid, a new window opens on it; for example, clicking servant B while the
                // window for A is open switches the pending bind to B.
                handler.closeConfirmWindow();
                handler.setPactState(PactState.UNBOUND);
                PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.confirm_timeout"));
                // 当前目标可契约时，直接对其重新发起确认
                if (owned && isContractable(target)) {
                    handler.setPactState(PactState.CONFIRMING_BIND);
                    handler.openConfirmWindow(gameTime, target.m_20148_());
                    PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.confirm_bind_start",
                            target.m_5446_()));
                }
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }

    /**
     * Rejects entities flagged as phylactery projections, entities that already carry a
     * PhylacteryVesselOwner UUID, and temporary summons.
     */
    private static boolean isContractable(LivingEntity target) {
        if (target.getPersistentData().m_128471_("PhylacteryProjection")) {
            return false;
        }
        if (target.getPersistentData().m_128403_("PhylacteryVesselOwner")) {
            return false;
        }
        return !TemporarySummonUtil.isTemporarySummon(target);
    }
}

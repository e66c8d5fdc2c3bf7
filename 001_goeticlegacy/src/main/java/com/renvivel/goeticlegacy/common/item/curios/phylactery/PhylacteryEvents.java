/*
 * Connects the phylactery to Forge server events. Each player tick runs the vessel tick for
 * lanterns from the projection scan, each server tick advances projection batches, and server stop
 * or logout clears cached messages. Right-clicking an entity with a carrier in the main hand
 * drives a two-click pact state machine held through PhylacteryHandler: UNBOUND, then
 * CONFIRMING_BIND, then BOUND to bind, and BOUND, then CONFIRMING_RELEASE to release, with the
 * second click counting only inside an open confirm window. Branches that act on the click cancel
 * the event with FAIL or CONSUME.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.common.entity.VizierSoulAuxiliary;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternItemCooldowns;
import com.renvivel.goeticlegacy.utils.goety.TemporarySummonUtil;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 亡魂之遗物事件处理器（Goety 召唤）。
 * <p>
 * 处理玩家 tick（灯笼载体 tick）、服务器 tick（投影批处理）、实体交互（右键仆从绑定/解除）、
 * 服务器关闭与玩家登出（缓存清理）。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhylacteryEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhylacteryEvents.class);

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Only lanterns are ticked here; equipped phylacteries also returned by projectionVessels
        // are skipped.
        for (ItemStack stack : PhylacteryCarrierPolicy.projectionVessels(sp)) {
            if (PhylacteryCarrierPolicy.isLantern(stack)) PhylacteryItem.tickVessel(sp, stack);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        PhylacteryItem.tickProjectionBatches(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PhylacteryItem.onServerStopped();
        PhylacteryMessages.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears by the leaving player's UUID, whereas server stop calls the no-argument clear.
        PhylacteryMessages.clear(event.getEntity().m_20148_());
    }

    /**
     * 右键实体：主手持载体时处理仆从绑定与解除的确认流程。
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        ItemStack phylacteryStack = sp.m_21205_();
        // Off-hand interactions return without cancelling, so only the main-hand event drives the
        // pact.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!PhylacteryCarrierPolicy.isCarrier(phylacteryStack)) return;
        // A stack whose tag has either content key is refused outright, so a lantern reserved for
        // souls never enters the pact flow.
        if (!PhylacteryContentPolicy.canUseServant(phylacteryStack.m_41783_())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        LivingEntity target = event.getTarget() instanceof LivingEntity living ? living : null;
        boolean shiftDown = sp.m_6144_();
        if (LanternItemCooldowns.blocked(sp, phylacteryStack)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        PhylacteryHandler h = new PhylacteryHandler(phylacteryStack);
        // The id is created if it is missing, so the primary-instance check always has an id to
        // compare.
        UUID vesselId = h.getOrCreateVesselId();
        if (!PhylacteryItem.isPrimaryVesselInstance(sp, phylacteryStack, vesselId)) {
            PhylacteryMessages.send(sp, Component.m_237115_("phylactery.message.action_failed"));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        // Pending death is settled before the state is read, so the branches below see the state
        // after that step.
        PhylacteryItem.settlePendingDeath(sp, h, vesselId);
        PactState state = h.getPactState();
        long gameTime = sp.m_9236_().m_46467_();

        boolean isServant = target instanceof IServant;
        boolean owned = target != null && PhylacteryItem.isOwnedServantOf(sp, target);
        LOGGER.debug("[Phylactery] {} 右键实体 {} (class={}, IServant={}, owned={}), state={}, shift={}",
                sp.m_36316_().getName(),
                target != null ? target.m_5446_().getString() : "null",
                target != null ? target.getClass().getSimpleName() : "null",
                isServant, owned, state, shiftDown);

        // A shift-click on a bound vessel opens the release window with no target; an active
        // cooldown blocks it with CONSUME, not FAIL.
        if (shiftDown && state == PactState.BOUND) {
            if (h.isAnyCooldownActive(gameTime)) {
                PhylacteryMessages.send(sp, Component.m_237115_("phylactery.message.cooldown"));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.CONSUME);
                return;
            }
            h.setPactState(PactState.CONFIRMING_RELEASE);
            h.openConfirmWindow(gameTime, null);
            PhylacteryMessages.send(sp, Component.m_237115_("phylactery.message.confirm_release_start"));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            return;
        }

        // Second shift-click: inside the window and off cooldown it finalizes the release; once
        // the window has lapsed it only reverts to BOUND, and the player must start again. A
        // failed finalize leaves the state unchanged here.
        if (shiftDown && state == PactState.CONFIRMING_RELEASE) {
            if (h.isConfirmWindowActive(gameTime)) {
                if (h.isAnyCooldownActive(gameTime)) {
                    PhylacteryMessages.send(sp, Component.m_237115_("phylactery.message.cooldown"));
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.CONSUME);
                    return;
                }
                if (!PhylacteryItem.finalizeRelease(sp, phylacteryStack)) {
                    PhylacteryMessages.send(sp, Component.m_237115_("phylactery.message.action_failed"));
                }
            } else {
                h.closeConfirmWindow();
                h.setPactState(PactState.BOUND);
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            return;
        }

        // From here on a living target is needed; a non-living target, an unowned target while
        // UNBOUND, or a BOUND vessel clicked without shift returns without cancelling.
        if (target == null) return;
        if (state == PactState.UNBOUND && owned) {
            if (!isContractable(target)) {
                PhylacteryMessages.send(sp, Component.m_237115_("phylactery.message.target_unavailable"));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.CONSUME);
                return;
            }
            h.setPactState(PactState.CONFIRMING_BIND);
            h.openConfirmWindow(gameTime, target.m_20148_());
            PhylacteryMessages.send(sp, Component.m_237110_("phylactery.message.confirm_bind_start", target.m_5446_()));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            LOGGER.debug("[Phylactery] {} -> CONFIRMING_BIND, target={}", sp.m_36316_().getName(), target.m_20148_());
        } else if (state == PactState.CONFIRMING_BIND) {
            // The confirming click must hit the same entity inside the window and still pass the
            // ownership and contract checks. The window closes before capture, so a failed capture
            // ends in UNBOUND with no open window.
            if (h.isConfirmWindowActive(gameTime) && h.matchesConfirmTarget(target.m_20148_())
                    && owned && isContractable(target)) {
                h.closeConfirmWindow();
                if (target instanceof Mob mob && PhylacteryItem.captureServant(sp, mob, phylacteryStack)) {
                    h.setPactState(PactState.BOUND);
                    LOGGER.debug("[Phylactery] {} -> BOUND, target={}", sp.m_36316_().getName(), target.m_20148_());
                } else {
                    h.setPactState(PactState.UNBOUND);
                    PhylacteryMessages.send(sp, Component.m_237115_("phylactery.message.action_failed"));
                }
            } else {
                // Any mismatch resets to UNBOUND first, then restarts confirmation if the new
                // target qualifies; clicking a second owned servant mid-confirmation moves the
                // window to that servant.
                h.closeConfirmWindow();
                h.setPactState(PactState.UNBOUND);
                if (owned && isContractable(target)) {
                    h.setPactState(PactState.CONFIRMING_BIND);
                    h.openConfirmWindow(gameTime, target.m_20148_());
                    PhylacteryMessages.send(sp, Component.m_237110_("phylactery.message.confirm_bind_start", target.m_5446_()));
                }
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }

    /**
     * 目标是否允许建立契约。
     * <p>
     * 排除 {@link VizierSoulAuxiliary}、雕像守卫（{@link CoreGuards}）、亡魂投影（{@link PhylacteryItem#isProjectionEntity}）、
     * 已归属容器的实体与临时召唤物。
     */
    static boolean isContractable(LivingEntity target) {
        // Compared with PhylacteryContainerPolicy.canCapture, this also rejects temporary summons
        // but does not check player earth spirits, root projections or the vessel-id marker.
        if (target instanceof VizierSoulAuxiliary) return false;
        if (CoreGuards.marked(target)) return false;
        if (PhylacteryItem.isProjectionEntity(target)) return false;
        if (target.getPersistentData().m_128403_("PhylacteryVesselOwner")) return false;
        return !TemporarySummonUtil.isTemporarySummon(target);
    }
}

/*
 * Forge event handlers that drive the phylactery on the server. Player ticks refresh the lantern
 * vessels a player carries, server ticks advance projection batches, and server stop or player
 * logout clear message and item state. Right-clicking an entity with a carrier in the main hand
 * runs a two-click state machine kept on the stack through PhylacteryHandler. Shift in BOUND opens
 * a release window, and a second Shift inside it finalizes the release. In UNBOUND, clicking an
 * owned contractable servant opens a bind window tied to that entity, and a second click on it
 * captures the servant.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.common.entity.VizierSoulAuxiliary;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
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

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhylacteryEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(PhylacteryEvents.class);

    /**
     * 每 tick 刷新玩家身上作为投影载体的灯笼。
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Works only in the end phase and only for server players, so client ticks do nothing.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        for (ItemStack stack : PhylacteryCarrierPolicy.projectionVessels(player)) {
            // Vessels that are not lanterns are skipped.
            if (PhylacteryCarrierPolicy.isLantern(stack)) {
                PhylacteryItem.tickVessel(player, stack);
            }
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
        // Clears only the messages of the player who is logging out, keyed by their UUID.
        PhylacteryMessages.clear(event.getEntity().m_20148_());
    }

    // === 按键状态机（BOUND -> CONFIRMING_RELEASE -> UNBOUND） ===
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Client-side interactions return early; the pact state changes only on the server.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack phylacteryStack = player.m_21205_();
        // The main-hand stack is read above, but off-hand events stop here, so the phylactery acts
        // only from the main hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!PhylacteryCarrierPolicy.isCarrier(phylacteryStack)) return;
        // A carrier whose contents forbid servant use cancels the click with FAIL, so no vanilla
        // interaction runs either.
        if (!PhylacteryContentPolicy.canUseServant(phylacteryStack.m_41783_())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        LivingEntity target = event.getTarget() instanceof LivingEntity living ? living : null;
        boolean shiftDown = player.m_6144_();

        // Checked before a handler exists, so a blocked click never assigns a vessel id.
        if (LanternItemCooldowns.blocked(player, phylacteryStack)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        PhylacteryHandler handler = new PhylacteryHandler(phylacteryStack);
        // The first interaction with a stack gives it a vessel id, which the primary-instance
        // check below needs.
        UUID vesselId = handler.getOrCreateVesselId();
        // Only the primary instance of this vessel may act; any other stack carrying the id fails
        // with action_failed.
        if (!PhylacteryItem.isPrimaryVesselInstance(player, phylacteryStack, vesselId)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.action_failed"));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        // Pending deaths are settled before the state is read, so the branches below see the
        // settled state.
        PhylacteryItem.settlePendingDeath(player, handler, vesselId);
        PactState state = handler.getPactState();
        long gameTime = player.m_9236_().m_46467_();
        boolean isServant = target instanceof IServant;
        // Null-safe: a non-living target counts as not owned.
        boolean owned = target != null && PhylacteryItem.isOwnedServantOf(player, target);
        LOGGER.debug("[Phylactery] {} 右键实体 {} (class={}, IServant={}, owned={}), state={}, shift={}",
                player.m_36316_().getName(),
                target != null ? target.m_5446_().getString() : "null",
                target != null ? target.getClass().getSimpleName() : "null",
                isServant, owned, state, shiftDown);

        // BOUND + Shift：进入 CONFIRMING_RELEASE（需要冷却检查）
        if (shiftDown && state == PactState.BOUND) {
            // A cooldown refuses to open the window, yet CONSUME still swallows the click.
            if (handler.isAnyCooldownActive(gameTime)) {
                PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.cooldown"));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.CONSUME);
                return;
            }
            handler.setPactState(PactState.CONFIRMING_RELEASE);
            // Release is not tied to an entity, so the window stores no target.
            handler.openConfirmWindow(gameTime, null);
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.confirm_release_start"));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            return;
        }

        // CONFIRMING_RELEASE + Shift：窗口有效且无冷却时完成释放
        if (shiftDown && state == PactState.CONFIRMING_RELEASE) {
            if (handler.isConfirmWindowActive(gameTime)) {
                if (handler.isAnyCooldownActive(gameTime)) {
                    PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.cooldown"));
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.CONSUME);
                    return;
                }
                // On failure only a message is sent; this handler leaves the pact state as it was.
                if (!PhylacteryItem.finalizeRelease(player, phylacteryStack)) {
                    PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.action_failed"));
                }
            } else {
                // 窗口过期：恢复 BOUND
                handler.closeConfirmWindow();
                handler.setPactState(PactState.BOUND);
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            return;
        }

        // 非 Shift：处理 UNBOUND / CONFIRMING_BIND
        if (target == null) return;

        // UNBOUND + 非 Shift：点击自己的仆从 -> 进入 CONFIRMING_BIND
        if (state == PactState.UNBOUND && owned) {
            if (!isContractable(target)) {
                PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.target_unavailable"));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.CONSUME);
                return;
            }
            handler.setPactState(PactState.CONFIRMING_BIND);
            // The window records the target's UUID, so only a second click on that same entity can
            // confirm.
            handler.openConfirmWindow(gameTime, target.m_20148_());
            PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.confirm_bind_start", target.m_5446_()));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            LOGGER.debug("[Phylactery] {} -> CONFIRMING_BIND, target={}", player.m_36316_().getName(), target.m_20148_());
            return;
        }

        // CONFIRMING_BIND + 非 Shift：二次确认（窗口检查 + UUID 匹配）
        if (state == PactState.CONFIRMING_BIND) {
            // The window, target, ownership and contractability are all checked again, since any
            // of them may have changed between the two clicks.
            if (handler.isConfirmWindowActive(gameTime) && handler.matchesConfirmTarget(target.m_20148_()) && owned && isContractable(target)) {
                // The window closes before capture, so a failed capture cannot be confirmed again
                // without a new first click.
                handler.closeConfirmWindow();
                // A LivingEntity that is not a Mob cannot be captured and falls into the failure
                // branch.
                if (target instanceof Mob mob && PhylacteryItem.captureServant(player, mob, phylacteryStack)) {
                    handler.setPactState(PactState.BOUND);
                    LOGGER.debug("[Phylactery] {} -> BOUND, target={}", player.m_36316_().getName(), target.m_20148_());
                } else {
                    handler.setPactState(PactState.UNBOUND);
                    PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.action_failed"));
                }
            } else {
                // 窗口过期或目标不匹配：恢复 UNBOUND 并视情况刷新新窗口
                handler.closeConfirmWindow();
                handler.setPactState(PactState.UNBOUND);
                // Example: after clicking owned servant A, a click on owned servant B restarts the
                // window for B, and a third click on B binds it.
                if (owned && isContractable(target)) {
                    handler.setPactState(PactState.CONFIRMING_BIND);
                    handler.openConfirmWindow(gameTime, target.m_20148_());
                    PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.confirm_bind_start", target.m_5446_()));
                }
            }
            // Every click in CONFIRMING_BIND is consumed, whichever branch ran.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }

    /**
     * Differs from PhylacteryContainerPolicy.canCapture: it adds the temporary summon check, and
     * it does not test player earth spirits, the root-projection flag or the vessel id entry.
     */
    static boolean isContractable(LivingEntity target) {
        if (target instanceof SageArcaneTowerNodeEntity) return false;
        if (target instanceof VizierSoulAuxiliary) return false;
        if (CoreGuards.marked(target)) return false;
        // 投影、已归属载体的实体和临时召唤都不能作为契约目标。
        if (PhylacteryItem.isProjectionEntity(target)) return false;
        if (target.getPersistentData().m_128403_("PhylacteryVesselOwner")) return false;
        return !TemporarySummonUtil.isTemporarySummon(target);
    }
}

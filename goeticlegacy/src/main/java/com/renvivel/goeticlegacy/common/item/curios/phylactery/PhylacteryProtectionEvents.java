/*
 * Keeps a phylactery-bound body from dying by hooking three Forge events: a hurt hook that turns
 * DISMISSED damage into a recall, a lowest-priority damage hook for hits at or above current
 * health, and a death hook as a last fallback. Each hook reads the owner and vessel UUIDs from the
 * body's persistent data, looks the owner up on the server and searches their accessible vessels
 * with findVessel. With a primary vessel found the body is recaptured into it; without one, an
 * entry keyed by owner and vessel id goes to PhylacteryPendingDeathData and the body is removed.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternItemCooldowns;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分裂本体保护事件监听器。
 * <p>
 * 拦截本体受到的解散伤害、致命伤害以及本体死亡，尝试将本体召回命匣；
 * 命匣不可访问时记录待结算条目并移除本体。
 * <p>
 * 虚空、{@code genericKill}、创造模式玩家造成的伤害，以及带有 {@link #UNPROTECTED_TAG} 标记的本体
 * 由 {@link #isUnprotected(DamageSource, LivingEntity)} 判定为不受保护。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhylacteryProtectionEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhylacteryProtectionEvents.class);

    /**
     * Persistent-data boolean on a body; when true, isUnprotected returns true for every damage
     * source.
     */
    public static final String UNPROTECTED_TAG = "goetic_legacy.life_vessel_unprotected";

    // ==================== Dismiss-to-Recapture ====================

    /**
     * 本体受到 {@code ModDamageSource.DISMISSED} 解散伤害时取消伤害并尝试召回命匣。
     * <p>
     * 召回失败且本体带有 VesselId 时，记录带解散标记的待结算条目并移除本体。
     * <p>
     * 使用 {@link EventPriority#HIGHEST} 在其他监听器之前拦截。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBodyDismissed(LivingHurtEvent event) {
        LivingEntity body = event.getEntity();
        CompoundTag data = body.getPersistentData();
        if (body.m_9236_().f_46443_) return;
        // Bodies flagged PhylacteryProjection and bodies without an owner UUID are ignored; all
        // three hooks share these two guards.
        if (data.m_128471_("PhylacteryProjection")) return;
        if (!data.m_128403_("PhylacteryVesselOwner")) return;
        if (!event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;

        // The hurt is cancelled before the server-level check and before recall is tried, so
        // DISMISSED damage never lands even when recall fails.
        event.setCanceled(true);
        if (!(body.m_9236_() instanceof ServerLevel serverLevel)) return;

        ServerPlayer owner = serverLevel.m_7654_().m_6846_()
                .m_11259_(data.m_128342_("PhylacteryVesselOwner"));
        UUID vesselId = data.m_128403_("PhylacteryVesselId")
                ? data.m_128342_("PhylacteryVesselId") : null;
        // An offline owner gives a null lookup and so the empty stack, which skips recapture and
        // falls through to the pending-entry path.
        ItemStack vessel = owner == null ? ItemStack.f_41583_
                : findVessel(owner, body.m_20148_(), vesselId);
        if (!vessel.m_41619_() && PhylacteryItem.recaptureBody(owner, vessel)) {
            return; // 本体已回收至命匣
        }

        // Without a VesselId, or for a body that is not a Mob, a failed recall leaves the body in
        // the world unharmed, because the hurt is already cancelled.
        if (vesselId != null && body instanceof Mob mob) {
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            if (type == null) return;
            CompoundTag snapshot = PhylacteryItem.snapshotMob(mob);
            // Unlike entries from createProtectedEntry, this snapshot carries the dismissal flag
            // and keeps the mob's current and max health unchanged.
            snapshot.m_128379_("PhylacteryPendingDismissal", true);
            PhylacteryPendingDeathData.get(serverLevel).put(
                    data.m_128342_("PhylacteryVesselOwner"),
                    vesselId,
                    new PhylacteryPendingDeathData.Entry(
                            false, type, snapshot, mob.m_21223_(), mob.m_21233_(),
                            serverLevel.m_46467_()
                    )
            );
            // Removal follows the put, so the pending entry exists before the body leaves the
            // world.
            mob.m_146870_();
        }
    }

    // ==================== 抵挡性拦截 ====================

    /**
     * 本体即将受到致命伤害时尝试保护；保护成功则取消伤害。
     * <p>
     * {@link EventPriority#LOWEST} 在其他监听器调整伤害量之后再判断是否致命。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFatalDamage(LivingDamageEvent event) {
        LivingEntity dying = event.getEntity();
        if (dying.m_9236_().f_46443_) return;
        // Only hits that reach zero health go on: 20 damage against 20 health continues, 19.5
        // returns.
        if (event.getAmount() < dying.m_21223_()) return;

        CompoundTag data = dying.getPersistentData();
        if (data.m_128471_("PhylacteryProjection")) return;
        if (!data.m_128403_("PhylacteryVesselOwner")) return;

        if (!(dying.m_9236_() instanceof ServerLevel serverLevel)) return;

        // 不受保护的伤害来源放行常规死亡处理
        if (isUnprotected(event.getSource(), dying)) return;

        UUID ownerUuid = data.m_128342_("PhylacteryVesselOwner");
        UUID vesselId = data.m_128403_("PhylacteryVesselId")
                ? data.m_128342_("PhylacteryVesselId") : null;
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerUuid);
        ItemStack vessel = owner == null ? ItemStack.f_41583_
                : findVessel(owner, dying.m_20148_(), vesselId);
        // protectBody has either written a pending entry or stored the body in the vessel, and
        // removed it in both cases; cancelling keeps the damage from being applied.
        if (protectBody(serverLevel, ownerUuid, owner, vesselId, vessel, dying)) {
            event.setCanceled(true);
        }
    }

    // ==================== 真实死亡兜底 ====================

    /**
     * 本体真正死亡时的兜底结算。
     * <p>
     * 来源不受保护时终结契约（命匣不可访问时记录终结条目），否则尝试保护本体，保护成功则取消死亡。
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dying = event.getEntity();
        if (dying.m_9236_().f_46443_) return;
        CompoundTag data = dying.getPersistentData();
        if (data.m_128471_("PhylacteryProjection")) return;
        if (!data.m_128403_("PhylacteryVesselOwner")) return;

        if (!(dying.m_9236_() instanceof ServerLevel serverLevel)) return;
        UUID ownerUuid = data.m_128342_("PhylacteryVesselOwner");
        ServerPlayer owner = serverLevel.m_7654_()
                .m_6846_()
                .m_11259_(ownerUuid);

        DamageSource source = event.getSource();
        UUID vesselId = data.m_128403_("PhylacteryVesselId")
                ? data.m_128342_("PhylacteryVesselId") : null;
        ItemStack vessel = owner == null ? ItemStack.f_41583_
                : findVessel(owner, dying.m_20148_(), vesselId);

        // With no accessible primary vessel, the death is settled through pending data alone.
        if (vessel.m_41619_()) {
            if (vesselId == null) {
                // 缺少 VesselId 时无法确定对应的命匣，不做结算
                LOGGER.warn("[Phylactery] 本体 {} 死亡但旧实体缺少 VesselId，无法持久结算", dying.m_5446_().getString());
                return;
            }
            if (isUnprotected(source, dying)) {
                // 不受保护的来源：记录契约终结
                PhylacteryPendingDeathData.get(serverLevel).put(ownerUuid, vesselId,
                        PhylacteryPendingDeathData.Entry.terminate(serverLevel.m_46467_()));
                return;
            }

            // protectBody sees the same empty vessel here, so on success it writes a wounded
            // pending entry and removes the body.
            if (protectBody(serverLevel, ownerUuid, owner, vesselId, vessel, dying)) {
                event.setCanceled(true);
            }
            return;
        }

        // With the vessel in hand, an unprotected death clears the vessel and unbinds the pact,
        // and the death is not cancelled.
        if (isUnprotected(source, dying)) {
            terminatePact(serverLevel, owner, vessel, dying);
            return;
        }

        if (protectBody(serverLevel, ownerUuid, owner, vesselId, vessel, dying)) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns true only when the body was taken out of the world, by a pending entry when the
     * vessel is empty or by recapture into it. Bodies that are not Mobs, unregistered types, and
     * vessels without a bonded-servant record all give false, leaving the caller to let the damage
     * or death stand.
     */
    private static boolean protectBody(ServerLevel serverLevel, UUID ownerUuid,
                                       ServerPlayer owner, UUID vesselId,
                                       ItemStack vessel, LivingEntity dying) {
        if (vessel.m_41619_()) {
            if (vesselId == null) {
                LOGGER.warn("[Phylactery] 本体 {} 遭受致命伤害但旧实体缺少 VesselId，无法持久结算",
                        dying.m_5446_().getString());
                return false;
            }
            PhylacteryPendingDeathData.Entry entry = createProtectedEntry(serverLevel, dying);
            if (entry == null) {
                return false;
            }
            PhylacteryPendingDeathData.get(serverLevel).put(ownerUuid, vesselId, entry);
            dying.m_146870_();
            LOGGER.debug("[Phylactery] 本体 {} 在命匣不可访问时触发保护，已记录待结算",
                    dying.m_5446_().getString());
            return true;
        }
        return owner != null
                && recaptureAfterProtection(serverLevel, owner, vessel, dying);
    }

    /**
     * Scans the owner's accessible vessels in order and stops at the first that matches, either by
     * stored VesselId or by a carrier stack whose out-in-world body UUID equals bodyUuid. That
     * stack is returned only if it is the primary instance for its id; otherwise the empty stack
     * is returned and later candidates are not checked.
     */
    private static ItemStack findVessel(Player owner, UUID bodyUuid, UUID vesselId) {
        for (ItemStack candidate : PhylacteryItem.findAccessibleVessels(owner)) {
            PhylacteryHandler handler = new PhylacteryHandler(candidate);
            if ((vesselId == null || !vesselId.equals(handler.getVesselId()))
                    && !matchesVessel(candidate, bodyUuid)) {
                continue;
            }
            UUID id = handler.getOrCreateVesselId();
            return PhylacteryItem.isPrimaryVesselInstance(owner, candidate, id)
                    ? candidate : ItemStack.f_41583_;
        }
        return ItemStack.f_41583_;
    }

    private static boolean matchesVessel(ItemStack stack, UUID bodyUuid) {
        if (!PhylacteryCarrierPolicy.isCarrier(stack)) return false;
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        return bodyUuid.equals(handler.getBodyOutEntityUUID());
    }

    private static boolean isUnprotected(DamageSource source, LivingEntity dying) {
        String msgId = source.m_19385_();
        // Message ids are compared as exact strings, so every other source is protected unless the
        // other two checks apply.
        if (msgId.equals("outOfWorld") || msgId.equals("genericKill")) return true;
        Entity direct = source.m_7640_();
        if (direct instanceof Player player && player.m_7500_()) return true;
        return dying.getPersistentData().m_128471_(UNPROTECTED_TAG);
    }

    private static PhylacteryPendingDeathData.Entry createProtectedEntry(
            ServerLevel serverLevel, LivingEntity dying
    ) {
        if (!(dying instanceof Mob mob)) return null;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (type == null) return null;
        CompoundTag snapshot = PhylacteryItem.snapshotMob(mob);
        // Health is 5% of max with a floor of 1: max 40 gives 2.0, while max 10 gives 0.5, raised
        // to 1.0.
        float woundedHealth = Math.max(1.0f, mob.m_21233_() * 0.05f);
        // The snapshot's Health entry is overwritten, so the snapshot and the entry's health field
        // carry the same wounded value.
        snapshot.m_128350_("Health", woundedHealth);
        return new PhylacteryPendingDeathData.Entry(
                false, type, snapshot, woundedHealth, mob.m_21233_(), serverLevel.m_46467_()
        );
    }

    /**
     * Needs an existing bonded-servant record; the new record keeps its entity UUID, bind time and
     * display name but takes a fresh snapshot, type and wounded health from the mob.
     */
    private static boolean recaptureAfterProtection(ServerLevel serverLevel, ServerPlayer owner,
                                                    ItemStack vessel, LivingEntity dying) {
        PhylacteryHandler handler = new PhylacteryHandler(vessel);
        long gameTime = serverLevel.m_46467_();

        BondedServantRecord old = handler.getBondedServant();
        if (old != null && dying instanceof Mob mob) {
            CompoundTag snap = PhylacteryItem.snapshotMob(mob);
            ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            if (typeKey == null) return false;
            float woundedHealth = Math.max(1.0f, mob.m_21233_() * 0.05f);
            BondedServantRecord updated = new BondedServantRecord(
                    typeKey, old.entityUUID(), snap,
                    old.boundAtGameTime(), woundedHealth, mob.m_21233_(), old.displayName()
            );
            // Marks the body as stored inside and not out in the world, clears the out-body UUID
            // that matchesVessel compares against, flags it wounded and starts the body cooldown
            // from the current game time.
            handler.setBondedServant(updated);
            handler.setStoredInsideVessel(true);
            handler.setBodyOutInWorld(false);
            handler.setBodyOutEntityUUID(null);
            handler.setWoundedInVessel(true);
            handler.startBodyCooldown(gameTime);
            LanternItemCooldowns.start(owner, vessel);

            // The mob is removed only after the vessel state is written.
            mob.m_146870_();
            serverLevel.m_5594_(null, mob.m_20183_(), SoundEvents.f_12377_.get(),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
            // The message prefers the stored display name and falls back to the mob's current
            // name.
            PhylacteryMessages.send(owner, Component.m_237110_(
                    "phylactery.message.body_protected",
                    old.displayName() != null
                            ? old.displayName()
                            : mob.m_5446_().getString()
            ));
            LOGGER.debug("[Phylactery] {} 的本体触发濒死保护，已召回命匣进入休眠",
                    owner.m_36316_().getName());
            return true;
        }
        return false;
    }

    /**
     * Clears all vessel progress, sets the pact UNBOUND and tells the owner; the death itself is
     * not cancelled. The name shown comes from m_7770_ when m_8077_ holds, otherwise from the
     * entity type.
     */
    private static void terminatePact(ServerLevel serverLevel, ServerPlayer owner,
                                      ItemStack vessel, LivingEntity dying) {
        PhylacteryHandler handler = new PhylacteryHandler(vessel);
        String name = dying.m_8077_() ? dying.m_7770_().getString() : dying.m_6095_().m_20676_().getString();
        handler.clearAllProgress();
        handler.setPactState(PactState.UNBOUND);
        PhylacteryMessages.send(owner, Component.m_237110_("phylactery.message.body_died", name));
        LOGGER.debug("[Phylactery] {} 的本体经豁免路径死亡，契约终结",
                owner.m_36316_().getName());
    }

}

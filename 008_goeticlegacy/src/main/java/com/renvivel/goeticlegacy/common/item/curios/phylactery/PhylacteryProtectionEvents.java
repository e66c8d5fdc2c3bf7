/*
 * Keeps a tagged body (an entity whose persistent data names a vessel owner and is not flagged
 * "PhylacteryProjection") from dying while its pact holds, by pulling it back into the owner's
 * vessel or parking it as a pending entry. Dismissal damage is cancelled, and the body is either
 * recaptured or snapshotted into a pending entry and removed. Lethal damage and the death event
 * both resolve the vessel through findVessel and hand off to protectBody. protectBody either
 * recaptures through recaptureAfterProtection or records a pending entry keyed by owner and vessel
 * id. Sources that isUnprotected exempts are not protected, and the death handler then ends the
 * pact on the item or records a terminate entry.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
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

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhylacteryProtectionEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhylacteryProtectionEvents.class);
    /**
     * Boolean persistent-data key; when it is true on the body, isUnprotected returns true, so
     * neither fatal handler protects it and the death handler ends the pact instead.
     */
    public static final String UNPROTECTED_TAG = "goetic_legacy.life_vessel_unprotected";

    /**
     * 本体受到 DISMISSED 伤害时取消该伤害并尝试收回命匣；
     * 收回失败时记录待结算数据并移除本体。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBodyDismissed(LivingHurtEvent event) {
        LivingEntity body = event.getEntity();
        var data = body.getPersistentData();
        if (body.m_9236_().f_46443_) return;
        if (data.m_128471_("PhylacteryProjection")) return;
        if (!data.m_128403_("PhylacteryVesselOwner")) return;
        DamageSource source = event.getSource();
        // Only DISMISSED damage goes on; every other hurt event on a body passes through
        // untouched.
        if (!source.m_276093_(ModDamageSource.DISMISSED)) return;

        // Cancelling comes before the ServerLevel check, so dismissal damage is dropped even when
        // a later step bails out.
        event.setCanceled(true);
        if (!(body.m_9236_() instanceof ServerLevel serverLevel)) return;
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(data.m_128342_("PhylacteryVesselOwner"));
        UUID vesselId = data.m_128403_("PhylacteryVesselId") ? data.m_128342_("PhylacteryVesselId") : null;
        ItemStack vessel = owner == null ? ItemStack.f_41583_ : findVessel(owner, body.m_20148_(), vesselId);
        // A successful recapture ends here; a null owner leaves the vessel empty, so control falls
        // through to the pending record.
        if (!vessel.m_41619_() && PhylacteryItem.recaptureBody(owner, vessel)) return;
        // A pending record needs both a stored vessel id and a Mob body; without them the damage
        // stays cancelled and the body stays in the world.
        if (vesselId != null && body instanceof Mob mob) {
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            if (type == null) return;
            CompoundTag snapshot = PhylacteryItem.snapshotMob(mob);
            // Marks the snapshot as a dismissal, unlike createProtectedEntry, which leaves this
            // flag out and overwrites Health instead.
            snapshot.m_128379_("PhylacteryPendingDismissal", true);
            // This entry keeps the mob's current health as it is; no rescue fraction is applied
            // here.
            PhylacteryPendingDeathData.get(serverLevel).put(data.m_128342_("PhylacteryVesselOwner"), vesselId,
                    new PhylacteryPendingDeathData.Entry(false, type, snapshot, mob.m_21223_(), mob.m_21233_(), serverLevel.m_46467_()));
            mob.m_146870_();
        }
    }

    /**
     * LOWEST priority lets this listener see the amount after the other listeners have adjusted
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFatalDamage(LivingDamageEvent event) {

        LivingEntity dying = event.getEntity();
        if (dying.m_9236_().f_46443_) return;

        // 只拦截会实际致死的伤害
        if (event.getAmount() < dying.m_21223_()) return;

        var data = dying.getPersistentData();
        if (data.m_128471_("PhylacteryProjection")) return;
        if (!data.m_128403_("PhylacteryVesselOwner")) return;
        if (!(dying.m_9236_() instanceof ServerLevel serverLevel)) return;
        // Exempt sources are let through here and settled by onLivingDeath.
        if (isUnprotected(event.getSource(), dying)) return;

        UUID ownerUuid = data.m_128342_("PhylacteryVesselOwner");
        UUID vesselId = data.m_128403_("PhylacteryVesselId")
                ? data.m_128342_("PhylacteryVesselId")
                : null;
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerUuid);
        ItemStack vessel = owner == null
                ? ItemStack.f_41583_
                : findVessel(owner, dying.m_20148_(), vesselId);

        // Cancelling only on success means a failed protection lets the damage land, and
        // onLivingDeath then gets a second try.
        if (protectBody(serverLevel, ownerUuid, owner, vesselId, vessel, dying)) {
            event.setCanceled(true);
        }
    }

    // 死亡事件兜底处理
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {

        LivingEntity dying = event.getEntity();
        if (dying.m_9236_().f_46443_) return;

        var data = dying.getPersistentData();
        if (data.m_128471_("PhylacteryProjection")) return;
        if (!data.m_128403_("PhylacteryVesselOwner")) return;
        if (!(dying.m_9236_() instanceof ServerLevel serverLevel)) return;

        UUID ownerUuid = data.m_128342_("PhylacteryVesselOwner");
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerUuid);
        DamageSource source = event.getSource();
        UUID vesselId = data.m_128403_("PhylacteryVesselId")
                ? data.m_128342_("PhylacteryVesselId")
                : null;
        ItemStack vessel = owner == null
                ? ItemStack.f_41583_
                : findVessel(owner, dying.m_20148_(), vesselId);
        // 命匣不可访问时记录待结算数据
        if (vessel.m_41619_()) {
            if (vesselId == null) {
                LOGGER.warn("[Phylactery] 本体 {} 死亡但旧实体缺少 VesselId，无法持久结算", dying.m_5446_().getString());
                return;
            }
            if (isUnprotected(source, dying)) {
                // An exempt death with no reachable vessel stores a terminate entry instead of
                // ending the pact on the item.
                PhylacteryPendingDeathData.get(serverLevel).put(ownerUuid, vesselId, PhylacteryPendingDeathData.Entry.terminate(serverLevel.m_46467_()));
                return;
            }
            // The vessel is empty here, so protectBody takes its pending-entry path.
            if (protectBody(serverLevel, ownerUuid, owner, vesselId, vessel, dying))
                event.setCanceled(true);
            return;
        }
        if (isUnprotected(source, dying)) {
            // With a reachable vessel and an exempt source, the pact ends at once and the death is
            // not cancelled.
            terminatePact(serverLevel, owner, vessel, dying);
            return;
        }
        if (protectBody(serverLevel, ownerUuid, owner, vesselId, vessel, dying))
            event.setCanceled(true);
    }

    /**
     * 命匣可访问时收回本体；不可访问时记录待结算数据并移除本体。
     */
    private static boolean protectBody(ServerLevel level, UUID ownerUuid, ServerPlayer owner, UUID vesselId,
                                       ItemStack vessel, LivingEntity dying) {
        if (vessel.m_41619_()) {
            if (vesselId == null) {
                LOGGER.warn("[Phylactery] 本体 {} 遭受致命伤害但旧实体缺少 VesselId，无法持久结算",
                        dying.m_5446_().getString());
                return false;
            }
            PhylacteryPendingDeathData.Entry pending = createProtectedEntry(level, dying);
            // Bodies that are not Mobs, or whose type has no registry key, get no entry, so
            // protection fails.
            if (pending == null) return false;
            PhylacteryPendingDeathData.get(level).put(ownerUuid, vesselId, pending);
            // The body is removed only after the entry is stored, so it does not stay in the world
            // beside its pending record.
            dying.m_146870_();
            LOGGER.debug("[Phylactery] 本体 {} 在命匣不可访问时触发保护，已记录待结算", dying.m_5446_().getString());
            return true;
        }
        // A non-empty vessel implies that an owner was found, so this is in effect the recapture
        // result.
        return owner != null && recaptureAfterProtection(level, owner, vessel, dying);
    }

    /**
     * Scans the owner's accessible vessels and stops at the first one whose stored id equals
     * vesselId or whose carried out-body UUID equals bodyUuid. It returns that stack only if it is
     * the primary instance; a non-primary match yields an empty stack without trying later
     * vessels.
     */
    private static ItemStack findVessel(Player owner, UUID bodyUuid, UUID vesselId) {
        for (ItemStack vessel : PhylacteryItem.findAccessibleVessels(owner)) {
            PhylacteryHandler handler = new PhylacteryHandler(vessel);
            if ((vesselId != null && vesselId.equals(handler.getVesselId())) || matchesVessel(vessel, bodyUuid)) {
                // Ensures the matched vessel has an id before the primary-instance check, since a
                // match by body UUID alone may find a stack without one.
                UUID id = handler.getOrCreateVesselId();
                return PhylacteryItem.isPrimaryVesselInstance(owner, vessel, id)
                        ? vessel : ItemStack.f_41583_;
            }
        }
        return ItemStack.f_41583_;
    }

    private static boolean matchesVessel(ItemStack stack, UUID bodyUuid) {
        // Stacks that are not carriers never match by body UUID.
        if (!PhylacteryCarrierPolicy.isCarrier(stack)) return false;
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        return bodyUuid.equals(handler.getBodyOutEntityUUID());
    }

    /**
     * 虚空、genericKill、创造模式玩家的直接伤害或带有豁免标记时不予保护。
     */
    private static boolean isUnprotected(DamageSource source, LivingEntity dying) {
        String msgId = source.m_19385_();
        if ("outOfWorld".equals(msgId) || "genericKill".equals(msgId)) return true;
        Entity direct = source.m_7640_();
        if (direct instanceof Player player && player.m_7500_()) return true;
        return dying.getPersistentData().m_128471_(UNPROTECTED_TAG);
    }

    private static PhylacteryPendingDeathData.Entry createProtectedEntry(ServerLevel level, LivingEntity dying) {
        if (!(dying instanceof Mob mob)) return null;
        ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (typeKey == null) return null;
        CompoundTag snapshot = PhylacteryItem.snapshotMob(mob);
        // Rescue health is max health times the configured fraction, floored at 1: max 20 with
        // fraction 0.25 gives 5, and 0.01 gives 0.2, which is raised to 1.
        float health = Math.max(1.0F, mob.m_21233_() * Config.read(Config.LANTERN_SOULS.contractRescueHealthFraction).floatValue());
        // Overwrites the snapshot's Health so a restored mob starts at rescue health rather than
        // the lethal value.
        snapshot.m_128350_("Health", health);
        return new PhylacteryPendingDeathData.Entry(
                false, typeKey, snapshot, health, mob.m_21233_(), level.m_46467_());
    }

    /**
     * 将濒死本体收回命匣并进入休眠。
     *
     * @return true 表示保护已生效（本体已收入命匣）
     */
    private static boolean recaptureAfterProtection(ServerLevel level, ServerPlayer owner,
                                                    ItemStack vessel, LivingEntity dying) {
        PhylacteryHandler handler = new PhylacteryHandler(vessel);
        long gameTime = level.m_46467_();

        // Recapture needs an existing bonded-servant record and a Mob body; otherwise it returns
        // false and protection fails.
        BondedServantRecord old = handler.getBondedServant();
        if (old != null && dying instanceof Mob mob) {
            CompoundTag snap = PhylacteryItem.snapshotMob(mob);
            ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            if (typeKey == null) return false;
            // 濒死时当前血量可能已是 0，入瓶血量至少为 1
            float woundedHealth = Math.max(1.0F,
                    mob.m_21233_() * Config.read(Config.LANTERN_SOULS.contractRescueHealthFraction).floatValue());
            // Keeps the original UUID, bind time and display name, and replaces only the type,
            // snapshot and health figures.
            BondedServantRecord updated = new BondedServantRecord(
                    typeKey, old.entityUUID(), snap, old.boundAtGameTime(), woundedHealth,
                    mob.m_21233_(), old.displayName()
            );
            handler.setBondedServant(updated);
            // These flags move the body from out-in-world to stored and wounded inside the vessel,
            // and start the body cooldown at the current game time.
            handler.setStoredInsideVessel(true);
            handler.setBodyOutInWorld(false);
            handler.setBodyOutEntityUUID(null);
            handler.setWoundedInVessel(true);
            handler.startBodyCooldown(gameTime);

            // Also puts the vessel item itself on cooldown for the death-protect duration.
            LanternItemCooldowns.start(owner, vessel, PhylacteryHandler.bodyDeathProtectCooldownTicks());

            // The mob is removed only after the record is saved, so its snapshot reflects the body
            // at the moment of rescue.
            mob.m_146870_();
            level.m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_12377_.get(),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
            PhylacteryMessages.send(owner, Component.m_237110_("phylactery.message.body_protected",
                    new Object[]{old.displayName() != null ? old.displayName() : mob.m_5446_().getString()}));

            LOGGER.debug("[Phylactery] {} 的本体触发濒死保护，已召回命匣进入休眠",
                    owner.m_36316_().getName());
            return true;
        }

        return false;
    }

    /**
     * 本体经豁免路径死亡时清空命匣进度并终结契约。
     */
    private static void terminatePact(ServerLevel level, ServerPlayer owner, ItemStack vessel,
                                      LivingEntity dying) {
        PhylacteryHandler handler = new PhylacteryHandler(vessel);
        String name;
        // Uses the entity's own name when m_8077_ holds, otherwise the entity type's description.
        if (dying.m_8077_()) {
            name = dying.m_7770_().getString();
        } else {
            name = dying.m_6095_().m_20676_().getString();
        }
        // All progress is cleared before the state is set to UNBOUND, so the vessel ends with no
        // carried body data.
        handler.clearAllProgress();
        handler.setPactState(PactState.UNBOUND);

        PhylacteryMessages.send(owner, Component.m_237110_("phylactery.message.body_died", new Object[]{name}));

        LOGGER.debug("[Phylactery] {} 的本体经豁免路径死亡，契约终结",
                owner.m_36316_().getName());
    }
}

/*
 * Keeps a bound body from dying. The body is an entity whose persistent data carries
 * "PhylacteryVesselOwner" and is not a "PhylacteryProjection". If its owner's matching equipped
 * vessel is found, the body is recaptured into that vessel in a wounded state. If not, a pending
 * entry is written to PhylacteryPendingDeathData and the entity is removed. Three handlers run in
 * order and share findVessel, isUnprotected and protectBody: a HIGHEST-priority hurt handler for
 * DISMISSED damage, a LOWEST-priority damage handler for fatal amounts, and a death handler as the
 * final fallback, which can also end the pact for exempt deaths.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.utils.ModDamageSource;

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
 * 命匣保护机制事件管理器
 * 在本体即将致命时，如果命匣携带仆从记录，触发保护：
 * 将本体以重伤状态收回命匣进入休眠。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhylacteryProtectionEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhylacteryProtectionEvents.class);

    /**
     * 不受保护标记：实体持久数据中带有此标记时，死亡不触发保护
     */
    public static final String UNPROTECTED_TAG = "goetic_legacy.life_vessel_unprotected";

    /**
     * Runs at HIGHEST priority so DISMISSED damage is cancelled before other hurt listeners act on
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBodyDismissed(LivingHurtEvent event) {
        LivingEntity body = event.getEntity();
        CompoundTag data = body.getPersistentData();
        if (body.m_9236_().f_46443_ || data.m_128471_("PhylacteryProjection") || !data.m_128403_("PhylacteryVesselOwner")) {
            return;
        }
        if (!event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }

        // The hurt is cancelled before the owner and vessel lookups, so a dismissed body takes no
        // damage even when neither is found and nothing is recaptured.
        event.setCanceled(true);
        if (!(body.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(data.m_128342_("PhylacteryVesselOwner"));
        if (owner == null) {
            return;
        }

        // VesselId is optional; when it is null, findVessel can still match a vessel by the body's
        // UUID stored in it.
        UUID vesselId = data.m_128403_("PhylacteryVesselId") ? data.m_128342_("PhylacteryVesselId") : null;
        ItemStack vessel = findVessel(owner, body.m_20148_(), vesselId);
        if (!vessel.m_41619_()) {
            PhylacteryItem.recaptureBody(owner, vessel);
        }
    }

    /**
     * Runs at LOWEST priority so it sees the amount after other listeners have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFatalDamage(LivingDamageEvent event) {
        LivingEntity dying = event.getEntity();
        if (dying.m_9236_().f_46443_) {
            return;
        }
        // Only damage at least equal to m_21223_ counts as fatal; an amount of 6 against 6
        // continues, while 5.9 returns.
        if (event.getAmount() < dying.m_21223_()) {
            return;
        }

        CompoundTag data = dying.getPersistentData();
        if (data.m_128471_("PhylacteryProjection") || !data.m_128403_("PhylacteryVesselOwner")) {
            return;
        }
        // Exempt sources are let through here, so the damage lands and onLivingDeath settles them.
        if (!(dying.m_9236_() instanceof ServerLevel level) || isUnprotected(event.getSource(), dying)) {
            return;
        }

        UUID ownerUuid = data.m_128342_("PhylacteryVesselOwner");
        UUID vesselId = data.m_128403_("PhylacteryVesselId") ? data.m_128342_("PhylacteryVesselId") : null;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerUuid);
        // An absent owner gives an empty stack, which sends protectBody down the pending-record
        // path.
        ItemStack vessel = owner == null ? ItemStack.f_41583_ : findVessel(owner, dying.m_20148_(), vesselId);
        if (protectBody(level, ownerUuid, owner, vesselId, vessel, dying)) {
            event.setCanceled(true);
        }
    }

    /**
     * Catches deaths that onFatalDamage let through, including exempt sources, and cancels the
     * death when protection succeeds.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dying = event.getEntity();
        if (dying.m_9236_().f_46443_) return;

        CompoundTag data = dying.getPersistentData();
        if (data.m_128471_("PhylacteryProjection") || !data.m_128403_("PhylacteryVesselOwner")) {
            return;
        }
        if (!(dying.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        UUID ownerUuid = data.m_128342_("PhylacteryVesselOwner");
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerUuid);
        DamageSource source = event.getSource();
        UUID vesselId = data.m_128403_("PhylacteryVesselId") ? data.m_128342_("PhylacteryVesselId") : null;
        ItemStack vessel = owner == null ? ItemStack.f_41583_ : findVessel(owner, dying.m_20148_(), vesselId);

        // With no reachable vessel the outcome can only be stored under the vessel id. An exempt
        // death stores a terminate entry, and any other death stores a wounded entry through
        // protectBody. Without a VesselId it only logs and the death proceeds.
        if (vessel.m_41619_()) {
            if (vesselId == null) {
                LOGGER.warn("[Phylactery] 本体 {} 死亡但旧实体缺少 VesselId，无法持久结算", dying.m_5446_().getString());
                return;
            }
            
            if (isUnprotected(source, dying)) {
                PhylacteryPendingDeathData.get(level).put(ownerUuid, vesselId, PhylacteryPendingDeathData.Entry.terminate(level.m_46467_()));
                return;
            }
            if (protectBody(level, ownerUuid, owner, vesselId, vessel, dying)) {
                event.setCanceled(true);
            }
            return;
        }

        // With the vessel at hand, an exempt death ends the pact at once and the death is not
        // cancelled.
        if (isUnprotected(source, dying)) {
            terminatePact(level, owner, vessel, dying);
            return;
        }
        if (protectBody(level, ownerUuid, owner, vesselId, vessel, dying)) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns true only when the body was actually saved, so callers cancel the event only then.
     * An empty vessel stores a pending snapshot keyed by owner and vessel id, then removes the
     * entity. Otherwise the body is recaptured directly, which needs a non-null owner.
     */
    private static boolean protectBody(ServerLevel level, UUID ownerUuid, ServerPlayer owner, UUID vesselId, ItemStack vessel, LivingEntity dying) {
        if (vessel.m_41619_()) {
            if (vesselId == null) {
                LOGGER.warn("[Phylactery] 本体 {} 遭受致命伤害但旧实体缺少 VesselId，无法持久结算", dying.m_5446_().getString());
                return false;
            }
            PhylacteryPendingDeathData.Entry pending = createProtectedEntry(level, dying);
            // Null for non-Mob entities or unregistered types; those are not protected and die
            // normally.
            if (pending == null) return false;
            PhylacteryPendingDeathData.get(level).put(ownerUuid, vesselId, pending);
            dying.m_146870_();
            LOGGER.debug("[Phylactery] 本体 {} 在命匣不可访问时触发保护，已记录待结算", dying.m_5446_().getString());
            return true;
        }
        return owner != null && recaptureAfterProtection(level, owner, vessel, dying);
    }

    /**
     * Returns the first equipped vessel that matches by stored vessel id or by the body UUID held
     * in the vessel. If that match is not the primary instance for its id, the result is empty and
     * no further vessels are checked. getOrCreateVesselId can assign an id to a vessel matched
     * only by body UUID.
     */
    private static ItemStack findVessel(Player owner, UUID bodyUuid, UUID vesselId) {
        for (ItemStack v : PhylacteryItem.findEquippedVessels(owner)) {
            PhylacteryHandler handler = new PhylacteryHandler(v);
            // && binds tighter than ||, so this is an id match when vesselId is known, or else a
            // body-UUID match.
            if (vesselId != null && vesselId.equals(handler.getVesselId()) || matchesVessel(v, bodyUuid)) {
                UUID id = handler.getOrCreateVesselId();
                return PhylacteryItem.isPrimaryVesselInstance(owner, v, id) ? v : ItemStack.f_41583_;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Non-PhylacteryItem stacks never match, and a vessel with no stored body UUID yields false.
     */
    private static boolean matchesVessel(ItemStack stack, UUID bodyUuid) {
        if (!(stack.m_41720_() instanceof PhylacteryItem)) {
            return false;
        }
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        return bodyUuid.equals(handler.getBodyOutEntityUUID());
    }

    /**
     * Exempt when msgId is "outOfWorld" or "genericKill", when the direct source is a Player for
     * whom m_7500_ is true, or when the entity carries UNPROTECTED_TAG.
     */
    private static boolean isUnprotected(DamageSource source, LivingEntity dying) {
        String msgId = source.m_19385_();
        if (msgId.equals("outOfWorld") || msgId.equals("genericKill")) {
            return true;
        }
        Entity direct = source.m_7640_();
        if (direct instanceof Player p && p.m_7500_()) {
            return true;
        }
        return dying.getPersistentData().m_128471_(UNPROTECTED_TAG);
    }

    private static PhylacteryPendingDeathData.Entry createProtectedEntry(ServerLevel level, LivingEntity dying) {
        if (dying instanceof Mob mob) {
            ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            if (typeKey == null) return null;
            CompoundTag snapshot = PhylacteryItem.snapshotMob(mob);
            // Wounded health is 5% of m_21233_ with a floor of 1: 40 gives 2.0, while 10 gives
            // 0.5, raised to 1.0. It is written into the snapshot so the stored data carries the
            // wounded value.
            float health = Math.max(1.0f, mob.m_21233_() * 0.05f);
            snapshot.m_128350_("Health", health);
            return new PhylacteryPendingDeathData.Entry(false, typeKey, snapshot, health, mob.m_21233_(), level.m_46467_());
        }
        return null;
    }

    /**
     * Needs an existing bonded record and a Mob, and returns false otherwise without changing the
     * vessel. The updated record keeps the old entityUUID, bind time and display name, and
     * replaces the type, snapshot and health with wounded values from the dying mob.
     */
    private static boolean recaptureAfterProtection(ServerLevel level, ServerPlayer owner, ItemStack vessel, LivingEntity dying) {
        PhylacteryHandler handler = new PhylacteryHandler(vessel);
        long gameTime = level.m_46467_();

        BondedServantRecord old = handler.getBondedServant();
        if (old != null && dying instanceof net.minecraft.world.entity.Mob mob) {
            CompoundTag snap = PhylacteryItem.snapshotMob(mob);
            net.minecraft.resources.ResourceLocation typeKey = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            // Returning here leaves the handler untouched, so a failed lookup does not half-update
            // the vessel.
            if (typeKey == null) return false;
            float woundedHealth = Math.max(1.0f, mob.m_21233_() * 0.05f);
            BondedServantRecord updated = new BondedServantRecord(
                    typeKey, old.entityUUID(), snap, old.boundAtGameTime(),
                    woundedHealth, mob.m_21233_(),
                    old.displayName());
            handler.setBondedServant(updated);
            // The record is marked stored inside, not out in the world, with no body UUID,
            // wounded, and a body cooldown started at the current game time.
            handler.setStoredInsideVessel(true);
            handler.setBodyOutInWorld(false);
            handler.setBodyOutEntityUUID(null);
            handler.setWoundedInVessel(true);
            handler.startBodyCooldown(gameTime);

            // 原实体移除
            mob.m_146870_();

            // 收回音效
            level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12377_.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

            // Falls back to the mob's own name when the record has no display name.
            PhylacteryMessages.send(owner, Component.m_237110_("phylactery.message.body_protected",
                    old.displayName() != null ? old.displayName() : mob.m_5446_().getString()));
            LOGGER.debug("[Phylactery] {} 的本体触发濒死保护，已召回命匣进入休眠",
                    owner.m_36316_().getName());
            return true;
        }
        return false;
    }

    /**
     * Ends the pact for an exempt death: it clears all vessel progress, sets UNBOUND and tells the
     * owner. The name comes from the custom name when m_8077_ is true, otherwise from the entity
     * type. The entity is not removed, so the death goes ahead.
     */
    private static void terminatePact(ServerLevel level, ServerPlayer owner, ItemStack vessel, LivingEntity dying) {
        PhylacteryHandler handler = new PhylacteryHandler(vessel);
        String name = dying.m_8077_() ? dying.m_7770_().getString() : dying.m_6095_().m_20676_().getString();
        handler.clearAllProgress();
        handler.setPactState(PactState.UNBOUND);
        PhylacteryMessages.send(owner, Component.m_237110_("phylactery.message.body_died", name));
        LOGGER.debug("[Phylactery] {} 的本体经豁免路径死亡，契约终结", owner.m_36316_().getName());
    }
}

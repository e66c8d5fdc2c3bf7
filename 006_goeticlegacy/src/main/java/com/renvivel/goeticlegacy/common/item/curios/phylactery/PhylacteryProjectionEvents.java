/*
 * Event handlers for phylactery projections (mobs flagged PhylacteryProjection in persistent data)
 * and the player who owns them. A join handler tags and repairs projections as they enter a level.
 * Hurt, damage and death handlers make the root projection vanish or return to its vessel instead
 * of dying, and set a cooldown on the owner's vessel. Other handlers suppress projection item
 * drops, scale projection damage, add bonded-entity damage to the vessel's total, and let a bound
 * vessel cancel its owner's death. Shared state is the persistent-data tags on entities, the
 * vessel data read through PhylacteryHandler, and PhylacteryPendingDeathData for owners who are
 * offline.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.ModDamageSource;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhylacteryProjectionEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhylacteryProjectionEvents.class);

    // ==================== Minion Join ====================

    @SubscribeEvent
    public static void onProjectionMinionJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_) return;
        if (!(event.getEntity() instanceof Mob mob)) return;

        // Recalled projections are discarded instead of rejoining the level.
        if (event.getLevel() instanceof ServerLevel sl) {
            // The pending-death data is per server level, so this branch only runs on a
            // ServerLevel.
            PhylacteryPendingDeathData pendingData = PhylacteryPendingDeathData.get(sl);

            // A projection recalled while it was unloaded is cancelled and removed here, before
            // any tagging below can run on it.
            if (pendingData.isProjectionRecalled(mob.m_20148_())) {
                event.setCanceled(true);
                mob.m_146870_();
                return;
            }

            // Backfill the vessel id for bound mobs that only carry the owner.
            if (mob.getPersistentData().m_128403_("PhylacteryVesselOwner")
                    && !mob.getPersistentData().m_128403_("PhylacteryVesselId")) {
                // The vessel id is written back so that vanishProjection can record a pending
                // death later even when the owner is offline. Without it, an offline owner's
                // projection death leaves no record.
                UUID ownerUuid = mob.getPersistentData().m_128342_("PhylacteryVesselOwner");
                ServerPlayer owner = sl.m_7654_().m_6846_().m_11259_(ownerUuid);
                if (owner != null) {
                    ItemStack vessel = PhylacteryItem.findVesselByBoundEntity(owner, mob);
                    if (!vessel.m_41619_()) {
                        PhylacteryHandler handler = new PhylacteryHandler(vessel);
                        UUID vesselId = handler.getOrCreateVesselId();
                        mob.getPersistentData().m_128362_("PhylacteryVesselId", vesselId);
                    }
                }
            }
        }

        // Mobs without the projection flag only inherit it from a projection summoner, then
        // return. Attribute setup and root tagging below apply only to mobs already flagged when
        // they join.
        if (!mob.getPersistentData().m_128471_("PhylacteryProjection")) {
            // Minions summoned by a projection are marked as projections too.
            LivingEntity summoner = null;
            // The IOwned owner is checked first; OwnableEntity is a fallback for mobs that are not
            // IOwned.
            if (mob instanceof IOwned owned) {
                summoner = owned.getTrueOwner();
            } else if (mob instanceof OwnableEntity ownable) {
                summoner = ownable.m_269323_();
            }
            if (summoner != null && summoner.getPersistentData().m_128471_("PhylacteryProjection")) {
                PhylacteryItem.markSummonedProjection(mob, summoner);
            }
            return;
        }

        PhylacteryItem.ensureProjectionAttributes(mob);

        // A projection that carries a vessel owner is the root projection. Minions marked by a
        // projection summoner are not made roots here, and the combat handlers treat them as
        // ordinary mobs.
        if (mob.getPersistentData().m_128403_("PhylacteryVesselOwner")) {
            mob.getPersistentData().m_128379_("PhylacteryRootProjection", true);
        }
    }

    // ==================== Logout Cleanup ====================

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Per-player cleanup is left to PhylacteryItem and is keyed by the player's UUID.
        PhylacteryItem.onPlayerLoggedOut(player.m_20148_());
    }

    // ==================== Projection Combat Death ====================

    /**
     * Intercepts DISMISSED damage on the root projection: the damage is cancelled
     * and the projection is recalled into its owner's vessel instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectionDismissed(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        // HIGHEST priority lets this cancel the dismiss damage before other hurt listeners,
        // including the damage scaling and the damage tracking below, can act on it.
        if (entity.m_9236_().f_46443_) return;
        if (!entity.getPersistentData().m_128471_("PhylacteryRootProjection")
                || !event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;

        // The damage is cancelled even when no recall follows, for example when the owner is
        // offline or no vessel matches, so a root projection never takes DISMISSED damage.
        event.setCanceled(true);

        if (entity.m_9236_() instanceof ServerLevel sl
                && entity.getPersistentData().m_128403_("PhylacteryVesselOwner")) {
            UUID ownerUuid = entity.getPersistentData().m_128342_("PhylacteryVesselOwner");
            ServerPlayer owner = sl.m_7654_().m_6846_().m_11259_(ownerUuid);
            if (owner == null) return;
            ItemStack vessel = PhylacteryItem.findVesselByBoundEntity(owner, entity);
            if (!vessel.m_41619_()) {
                PhylacteryItem.recallProjection(owner, vessel);
            }
        }
    }

    /**
     * Cancels any damage that would kill the root projection and makes it vanish instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onProjectionFatalDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        if (!entity.getPersistentData().m_128471_("PhylacteryRootProjection")) return;
        // LOWEST priority means the amount has already been changed by other listeners. It counts
        // as fatal once it reaches current health: with 6 health, 6 damage vanishes the
        // projection, while 5.9 passes through.
        if (event.getAmount() < entity.m_21223_()) return;

        event.setCanceled(true);
        if (entity.m_9236_() instanceof ServerLevel sl) {
            vanishProjection(entity, sl);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectionDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        // This catches deaths that did not go through the damage check above, for example ones
        // that bypass LivingDamageEvent.
        if (!entity.getPersistentData().m_128471_("PhylacteryRootProjection")) return;

        event.setCanceled(true);

        if (entity.m_9236_() instanceof ServerLevel sl) {
            vanishProjection(entity, sl);
        }
    }

    private static void vanishProjection(LivingEntity entity, ServerLevel sl) {
        // The entity is removed before any lookup, so it disappears even when the owner or vessel
        // cannot be found.
        entity.m_146870_();

        // Read ownerUuid and vesselId from the entity before looking up the vessel
        UUID ownerUuid = entity.getPersistentData().m_128403_("PhylacteryVesselOwner")
                ? entity.getPersistentData().m_128342_("PhylacteryVesselOwner") : null;
        if (ownerUuid == null) return;
        UUID vesselId = entity.getPersistentData().m_128403_("PhylacteryVesselId")
                ? entity.getPersistentData().m_128342_("PhylacteryVesselId") : null;

        ServerPlayer owner = sl.m_7654_().m_6846_().m_11259_(ownerUuid);
        // With the owner offline the vessel stack cannot be edited. The death is stored with the
        // current game time so it can be applied later. With no cached vessel id, nothing is
        // recorded.
        if (owner == null) {
            // Owner offline: save a pending death keyed by the cached vessel id
            if (vesselId != null) {
                PhylacteryPendingDeathData.get(sl).putProjectionDeath(ownerUuid, vesselId, sl.m_46467_());
            }
            return;
        }

        ItemStack vessel = PhylacteryItem.findVesselByBoundEntity(owner, entity);
        if (vessel.m_41619_()) {
            // Save pending death using cached UUID instead
            if (vesselId != null) {
                PhylacteryPendingDeathData.get(sl).putProjectionDeath(ownerUuid, vesselId, sl.m_46467_());
            }
            return;
        }

        PhylacteryHandler handler = new PhylacteryHandler(vessel);
        handler.setProjectionInWorld(false);
        handler.setProjectionUUID(null);
        // The recovery cooldown is 4800 ticks from now. At 20 ticks per second that is four
        // minutes.
        handler.startProjectionCooldown(sl.m_46467_(), 4800L);
        handler.incrementProjectionDeaths();
        PhylacteryMessages.send(owner, Component.m_237115_("phylactery.message.projection_vanished"));
        LOGGER.debug("[Phylactery] {} 的灵体假死，进入恢复冷却", owner.m_36316_().getName());
    }

    // ==================== Suppress Items ====================

    /**
     * Projections drop nothing on death.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectionDrops(LivingDropsEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Every projection, root or summoned minion, drops nothing.
        if (!event.getEntity().getPersistentData().m_128471_("PhylacteryProjection")) return;

        event.setCanceled(true);
    }

    /**
     * Removes item entities matching equipment a projection just lost.
     * Only freshly spawned ones (age ≤ 1 tick) near the projection are cleared.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onProjectionEquipmentRemoved(LivingEquipmentChangeEvent event) {
        LivingEntity entity = event.getEntity();
        ItemStack removed = event.getFrom();
        if (entity.m_9236_().f_46443_) return;
        if (!entity.getPersistentData().m_128471_("PhylacteryProjection")) return;
        // The change is ignored when nothing was removed, or when the old and new stacks compare
        // as the same item with the same tags, since nothing has then been lost.
        if (removed.m_41619_() || ItemStack.m_150942_(removed, event.getTo())) return;

        // Only stacks of exactly the removed count and item that are at most one tick old, within
        // 2 blocks around the projection's bounding box, are discarded. Older or partial stacks
        // nearby stay.
        List<ItemEntity> junk = entity.m_9236_().m_6443_(ItemEntity.class,
                entity.m_20191_().m_82400_(2.0),
                item -> item.f_19797_ <= 1
                        && item.m_32055_().m_41613_() == removed.m_41613_()
                        && ItemStack.m_150942_(item.m_32055_(), removed));
        for (ItemEntity ie : junk) {
            ie.m_146870_();
        }
    }

    // ==================== Projection Damage Scaling ====================

    @SubscribeEvent
    public static void onProjectionDealDamage(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        DamageSource source = event.getSource();
        // The direct entity, such as a projectile, is tried first, then the causing entity. So an
        // arrow shot by a projection is scaled only if it is not itself a LivingEntity.
        LivingEntity attacker = source.m_7640_() instanceof LivingEntity la ? la
                : source.m_7639_() instanceof LivingEntity la2 ? la2 : null;
        if (attacker == null) return;

        if (attacker.getPersistentData().m_128471_("PhylacteryProjection")) {
            float ratio = attacker.getPersistentData().m_128457_("PhylacteryProjectionRatio");
            // A missing or non-positive ratio falls back to 0.5. For example, 10 damage from a
            // projection with no stored ratio becomes 5, and with ratio 0.8 it becomes 8.
            event.setAmount(event.getAmount() * (ratio > 0 ? ratio : 0.5f));
        }
    }

    // ==================== Bonded Servant Damage Tracking ====================

    @SubscribeEvent
    public static void onBondedEntityHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        // DISMISSED damage is not counted, so a recall does not add to the vessel's damage total.
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;

        // Determine owner UUID from either a vessel projection or a bonded servant entity.
        UUID ownerUuid = null;
        // A projection without an owner tag leaves ownerUuid null and is skipped. Any other entity
        // is counted only if it has an owner tag.
        if (entity.getPersistentData().m_128471_("PhylacteryProjection")) {
            ownerUuid = entity.getPersistentData().m_128403_("PhylacteryVesselOwner")
                    ? entity.getPersistentData().m_128342_("PhylacteryVesselOwner") : null;
        } else if (entity.getPersistentData().m_128403_("PhylacteryVesselOwner")) {
            ownerUuid = entity.getPersistentData().m_128342_("PhylacteryVesselOwner");
        }
        if (ownerUuid == null) return;
        if (!(entity.m_9236_() instanceof ServerLevel sl)) return;
        ServerPlayer owner = sl.m_7654_().m_6846_().m_11259_(ownerUuid);
        if (owner == null) return;

        ItemStack vessel = PhylacteryItem.findVesselByBoundEntity(owner, entity);
        if (vessel.m_41619_()) return;

        PhylacteryHandler handler = new PhylacteryHandler(vessel);
        // Damage is added to the vessel only while its pact is BOUND.
        if (handler.getPactState() != PactState.BOUND) return;

        // The amount recorded is whatever this default-priority handler sees. Changes by later
        // listeners are not included.
        handler.addTotalDamage(event.getAmount());
    }

    // ==================== Player Death Guard ====================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // LOWEST priority lets every other death listener run first, so this guard decides last
        // whether the death is cancelled.
        if (player.m_9236_().f_46443_) return;

        String msgId = event.getSource().m_19385_();
        // Allow /kill, void fall to pass through
        if (msgId.equals("outOfWorld") || msgId.equals("genericKill")) return;

        long gameTime = player.m_9236_().m_46467_();
        ItemStack guardVessel = ItemStack.f_41583_;
        PhylacteryHandler guardHandler = null;
        for (ItemStack candidate : PhylacteryItem.findEquippedVessels(player)) {
            PhylacteryHandler h = new PhylacteryHandler(candidate);
            // Only the primary instance of each vessel id is considered, so duplicate copies of
            // one vessel cannot both act as guards.
            if (!PhylacteryItem.isPrimaryVesselInstance(player, candidate, h.getOrCreateVesselId())) continue;
            // The projection branch needs a bound pact and a root projection that is both in the
            // world and loaded, with no guard, projection or body cooldown running. The first
            // vessel that qualifies is used.
            if (h.getPactState() == PactState.BOUND && h.isProjectionInWorld()
                    && PhylacteryItem.isRootProjectionLoaded(player, h)) {
                if (!h.isProjectionGuardOnCooldown(gameTime)
                        && !h.isProjectionOnCooldown(gameTime)
                        && !h.isBodyOnCooldown(gameTime)) {
                    guardVessel = candidate;
                    guardHandler = h;
                    break; // projection branch wins over body branch
                }
            }
        }
        // Body branch only if no projection branch was selected
        for (ItemStack candidate : PhylacteryItem.findEquippedVessels(player)) {
            // This loop has no break of its own, so when several vessels qualify for the body
            // branch, the last one found is used.
            if (guardHandler != null) break; // projection takes priority
            PhylacteryHandler h = new PhylacteryHandler(candidate);
            if (!PhylacteryItem.isPrimaryVesselInstance(player, candidate, h.getOrCreateVesselId())) continue;
            if (h.getPactState() != PactState.BOUND || h.getBondedServant() == null) continue;
            // A vessel whose body is already out in the world, or whose projection is in the world
            // but not loaded, cannot guard.
            if (h.isBodyOutInWorld()) continue;
            if (h.isProjectionInWorld() && !PhylacteryItem.isRootProjectionLoaded(player, h)) continue;
            if (!h.isProjectionGuardOnCooldown(gameTime)
                    && !h.isProjectionOnCooldown(gameTime)
                    && !h.isBodyOnCooldown(gameTime)) {
                var bodyRecord = h.getBondedServant();
                // A body stored in the vessel as wounded, with health below its maximum, cannot
                // guard. One at full health, or one not marked wounded, can.
                if (!h.isWoundedInVessel() || bodyRecord == null || !(bodyRecord.health() < bodyRecord.maxHealth())) {
                    guardVessel = candidate;
                    guardHandler = h;
                }
            }
        }
        ItemStack vessel = guardVessel;
        PhylacteryHandler handler = guardHandler;

        // With no qualifying vessel, nothing is changed and the death goes ahead.
        if (vessel.m_41619_() || handler == null) return;

        // Spawn first, then commit. If spawning fails the death proceeds with no state changes.
        if (!handler.isProjectionInWorld()) {
            // The body branch spawns a projection first. If spawning fails, the method returns
            // before health, cancellation or the cooldown are touched, so the player dies with the
            // vessel unchanged.
            if (!PhylacteryItem.spawnProjection(player, vessel)) return;
        }

        // Block death — all validation and spawning succeeded
        player.m_21153_(1.0f);
        event.setCanceled(true);
        // The guard cooldown starts at the same game time used for the checks above, and it blocks
        // both branches on the next fatal hit.
        handler.startProjectionGuardCooldown(gameTime);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 1.0f);
        PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.guard_blocked"));
        LOGGER.debug("[Phylactery] {} 受到致命伤害，灵体抵挡（护主冷却开始）",
                player.m_36316_().getName());
    }
}

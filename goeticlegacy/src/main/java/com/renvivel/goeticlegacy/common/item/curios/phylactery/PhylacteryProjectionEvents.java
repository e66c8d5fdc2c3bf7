/*
 * Forge event handlers run on the server to stop phylactery projections, which are marked in
 * persistent entity data, from behaving like ordinary mobs. When a mob joins a level, stale
 * projections are dropped, a missing vessel id is copied from the owner's vessel, and both
 * projections and the minions they summon are tagged; a tick check then discards projections their
 * vessel no longer points at. Dismissal, fatal damage, death and drops are cancelled and sent to
 * discard, recall or vanishProjection, which settles the death on the vessel or in
 * PhylacteryPendingDeathData. Damage dealt by projections is scaled, damage taken by bound
 * entities is added to the vessel's total, and an eligible vessel can absorb a player's fatal
 * death.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternItemCooldowns;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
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
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every handler is static, so the class itself is registered on the FORGE event bus without any
 * instance.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhylacteryProjectionEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(PhylacteryProjectionEvents.class);

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectionInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // Runs at highest priority so that later listeners and the entity's own interaction never
        // run on a projection; PASS is the result that the cancelled event reports.
        if (event.getTarget() instanceof LivingEntity livingEntity && PhylacteryItem.isProjectionEntity(livingEntity)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.PASS);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectionItemJoin(EntityJoinLevelEvent event) {
        // Client-side levels are skipped. Item entities whose stack ProjectionInventoryPolicy
        // flags as a copy are refused before they join, so such stacks never appear on the ground.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof ItemEntity itemEntity
                && ProjectionInventoryPolicy.isCopy(itemEntity.m_32055_())) {
            event.setCanceled(true);
            // Discards the entity object too, not only the join.
            itemEntity.m_146870_();
        }
    }

    @SubscribeEvent
    public static void onProjectionMinionJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Runs before any tag is written, so a stale projection (for example one reloaded from a
        // chunk after its recall) is removed and never re-stamped below.
        if (event.getLevel() instanceof ServerLevel serverLevel && isStaleProjection(mob, serverLevel)) {
            event.setCanceled(true);
            mob.m_146870_();
            return;
        }
        if (mob.getPersistentData().m_128403_("PhylacteryVesselOwner") && !mob.getPersistentData().m_128403_("PhylacteryVesselId")
                && event.getLevel() instanceof ServerLevel serverLevel) {
            // Bound mob without a vessel id: take it from the owner's matching vessel.
            UUID ownerId = mob.getPersistentData().m_128342_("PhylacteryVesselOwner");
            // Resolves only online players; if the owner is offline the id stays unset and is
            // filled in on a later join.
            ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerId);
            if (owner != null) {
                ItemStack vesselStack = PhylacteryItem.findVesselByBoundEntity(owner, mob);
                // An empty stack means the owner holds no vessel bound to this mob, so nothing is
                // written.
                if (!vesselStack.m_41619_()) {
                    mob.getPersistentData().m_128362_("PhylacteryVesselId", new PhylacteryHandler(vesselStack).getOrCreateVesselId());
                }
            }
        }
        if (PhylacteryItem.isProjectionEntity(mob)) {
            // The projection flag is written again on every join because the damage handlers below
            // read this flag directly instead of calling isProjectionEntity.
            mob.getPersistentData().m_128379_("PhylacteryProjection", true);
            PhylacteryItem.ensureProjectionAttributes(mob);
            if (mob.getPersistentData().m_128403_("PhylacteryVesselOwner")) {
                // An owner tag makes this a root projection. Its spawn id is set once, to the
                // mob's own UUID at first join, so a later mob that carries the same tags under a
                // different UUID is judged stale by isStaleProjection.
                mob.getPersistentData().m_128379_("PhylacteryRootProjection", true);
                if (!mob.getPersistentData().m_128403_("PhylacteryProjectionId")) {
                    mob.getPersistentData().m_128362_("PhylacteryProjectionId", mob.m_20148_());
                }
            }
            // Returns so that a projection is never also treated as a minion summoned by another
            // projection.
            return;
        }
        LivingEntity owner = null;
        // IOwned is checked first, so a mob that implements both interfaces takes its owner from
        // getTrueOwner.
        if (mob instanceof IOwned owned) {
            owner = owned.getTrueOwner();
        } else if (mob instanceof OwnableEntity ownable) {
            owner = ownable.m_269323_();
        }
        if (owner != null && PhylacteryItem.isProjectionEntity(owner)) {
            // Only mobs owned by a projection are marked; minions of ordinary owners are left
            // untouched.
            PhylacteryItem.markSummonedProjection(mob, owner);
        }
    }

    /**
     * Periodically discards stale projections and keeps their equipment drops disabled.
     */
    @SubscribeEvent
    public static void onProjectionTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Only check once per second.
        if (mob.f_19797_ % 20 != 0) {
            return;
        }
        if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!PhylacteryItem.isProjectionEntity(mob)) {
            return;
        }
        if (isStaleProjection(mob, serverLevel)) {
            mob.m_146870_();
            return;
        }
        // Re-applied every second for any projection that is still live, not only once at spawn.
        PhylacteryItem.disableProjectionEquipmentDrops(mob);
    }

    /**
     * Decides whether a projection should be removed. Recall marks apply to every projection,
     * while the vessel comparison applies to root projections only. Non-projections and any case
     * that can't be resolved return false, so the mob is kept.
     */
    private static boolean isStaleProjection(Mob mob, ServerLevel serverLevel) {
        CompoundTag persisted = mob.getPersistentData();
        if (!PhylacteryItem.isProjectionEntity(mob)) {
            return false;
        }
        PhylacteryPendingDeathData deathData = PhylacteryPendingDeathData.get(serverLevel);
        // Recall marks are checked first by the entity's current UUID and then by its spawn id, so
        // a copy that carries a recalled root's spawn id is also caught.
        if (deathData.isProjectionRecalled(mob.m_20148_())) {
            return true;
        }

        UUID projectionSpawnId = persisted.m_128403_("PhylacteryProjectionId") ? persisted.m_128342_("PhylacteryProjectionId") : null;
        if (projectionSpawnId != null && deathData.isProjectionRecalled(projectionSpawnId)) {
            return true;
        }

        // Either tag counts as root, which covers a mob that has an owner tag but no root flag
        // written yet. Summoned, non-root projections stop here and are removed only through
        // recall.
        boolean rootProjection = persisted.m_128471_("PhylacteryRootProjection") || persisted.m_128403_("PhylacteryVesselOwner");
        if (!rootProjection) {
            return false;
        }
        // Example: spawn id A stored on a mob whose UUID is B means this is a duplicate of the
        // original root, so it is stale.
        if (projectionSpawnId != null && !projectionSpawnId.equals(mob.m_20148_())) {
            return true;
        }
        // Without both the owner and the vessel id there is no vessel to compare against, so the
        // mob is kept.
        if (!persisted.m_128403_("PhylacteryVesselOwner") || !persisted.m_128403_("PhylacteryVesselId")) {
            return false;
        }

        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(persisted.m_128342_("PhylacteryVesselOwner"));
        if (owner == null) {
            // Do not discard while the owner is offline.
            return false;
        }
        // The first accessible vessel whose id matches decides the result; if no vessel matches,
        // the loop ends and the mob is kept.
        for (ItemStack stack : PhylacteryItem.findAccessibleVessels(owner)) {
            PhylacteryHandler handler = new PhylacteryHandler(stack);
            if (persisted.m_128342_("PhylacteryVesselId").equals(handler.getVesselId())) {
                // A matching stack that is not the primary instance settles nothing and keeps the
                // mob, so duplicate stacks can't cause a discard.
                if (!PhylacteryItem.isPrimaryVesselInstance(owner, stack, handler.getVesselId())) {
                    return false;
                }
                // Stale if the vessel records no projection out in the world, or records a
                // different projection UUID than this mob's.
                return !handler.isProjectionInWorld() || !mob.m_20148_().equals(handler.getProjectionUUID());
            }
        }
        return false;
    }

    /**
     * Notifies the phylactery item when a player leaves.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof Player) {
            PhylacteryItem.onPlayerLoggedOut(event.getEntity().m_20148_());
        }
    }

    /**
     * Handles {@link ModDamageSource#DISMISSED} damage on a projection: non-root projections are
     * discarded, root projections are recalled into their vessel or otherwise marked recalled and discarded.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectionDismissed(LivingHurtEvent event) {
        LivingEntity investigatedLivingEntity = event.getEntity();
        if (investigatedLivingEntity.m_9236_().f_46443_) {
            return;
        }
        if (!PhylacteryItem.isProjectionEntity(investigatedLivingEntity)) {
            return;
        }
        // Only damage of the DISMISSED type is handled here; onBondedEntityHurt also ignores this
        // type, so dismissal is never counted as damage.
        if (!event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        // Cancelled before branching, so dismissal damage never reaches a projection's health.
        event.setCanceled(true);
        // Non-root projections, such as summoned minions, have no vessel state and are simply
        // discarded.
        if (!investigatedLivingEntity.getPersistentData().m_128471_("PhylacteryRootProjection")) {
            investigatedLivingEntity.m_146870_();
            return;
        }
        if (!(investigatedLivingEntity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (investigatedLivingEntity.getPersistentData().m_128403_("PhylacteryVesselOwner")) {
            ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(
                investigatedLivingEntity.getPersistentData().m_128342_("PhylacteryVesselOwner"));
            // With the owner offline the stack stays empty, which skips the recall and falls
            // through to the recall mark.
            ItemStack vesselStack = owner == null ? ItemStack.f_41583_ : PhylacteryItem.findVesselByBoundEntity(owner, investigatedLivingEntity);
            // A successful recall returns at once and leaves the entity to recallProjection.
            // Otherwise the UUID is marked recalled, so that the join check drops the mob if it
            // loads again, and it is discarded.
            if (!vesselStack.m_41619_() && PhylacteryItem.recallProjection(owner, vesselStack)) {
                return;
            }
            PhylacteryPendingDeathData.get(serverLevel).markProjectionRecalled(investigatedLivingEntity.m_20148_());
            investigatedLivingEntity.m_146870_();
        }
    }

    /**
     * Cancels damage that would kill a projection; root projections vanish, others are discarded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onProjectionFatalDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        if (!PhylacteryItem.isProjectionEntity(entity)) {
            return;
        }
        // Compared with current health: at health 10, an amount of 10 is cancelled and an amount
        // of 9.5 passes through.
        if (event.getAmount() < entity.m_21223_()) {
            return;
        }
        event.setCanceled(true);
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (entity.getPersistentData().m_128471_("PhylacteryRootProjection")) {
            vanishProjection(entity, serverLevel);
        } else {
            entity.m_146870_();
        }
    }

    /**
     * Cancels a projection's death; root projections vanish, others are discarded.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectionDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        if (!PhylacteryItem.isProjectionEntity(entity)) {
            return;
        }
        event.setCanceled(true);
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (entity.getPersistentData().m_128471_("PhylacteryRootProjection")) {
            vanishProjection(entity, serverLevel);
        } else {
            entity.m_146870_();
        }
    }

    /**
     * Immediately removes a root projection. With the owner online and the vessel found, the vessel's
     * projection state is cleared and the death cooldown started; otherwise the death is stored as pending.
     */
    private static void vanishProjection(LivingEntity entity, ServerLevel serverLevel) {
        // discard() before any early return so no live root projection is left behind.
        PhylacteryPendingDeathData.get(serverLevel).markProjectionRecalled(entity.m_20148_());
        entity.m_146870_();

        // Without an owner tag there is no vessel to update, so only the recall mark and the
        // discard apply.
        UUID ownerUuid = entity.getPersistentData().m_128403_("PhylacteryVesselOwner")
            ? entity.getPersistentData().m_128342_("PhylacteryVesselOwner") : null;
        if (ownerUuid == null) {
            return;
        }
        UUID vesselId = entity.getPersistentData().m_128403_("PhylacteryVesselId")
            ? entity.getPersistentData().m_128342_("PhylacteryVesselId") : null;

        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerUuid);
        if (owner == null) {
            // With the owner offline, the death is stored under owner and vessel id with the
            // current game time, so settlePendingDeath can apply it later (as onPlayerDeath does).
            if (vesselId != null) {
                PhylacteryPendingDeathData.get(serverLevel).putProjectionDeath(ownerUuid, vesselId, entity.m_20148_(), serverLevel.m_46467_());
            }
            return;
        }

        ItemStack vesselStack = PhylacteryItem.findVesselByBoundEntity(owner, entity);
        // The same pending record is used when the owner is online but no vessel bound to this
        // entity can be found.
        if (vesselStack.m_41619_()) {
            if (vesselId != null) {
                PhylacteryPendingDeathData.get(serverLevel).putProjectionDeath(ownerUuid, vesselId, entity.m_20148_(), serverLevel.m_46467_());
            }
            return;
        }

        PhylacteryHandler handler = new PhylacteryHandler(vesselStack);
        handler.setProjectionInWorld(false);
        handler.setProjectionUUID(null);
        // The cooldown is the summon cooldown plus the death extra ticks, counted from the current
        // game time. The same length is applied to the lantern item cooldown, so both checks in
        // onPlayerDeath block the vessel.
        handler.startProjectionCooldown(serverLevel.m_46467_(),
            PhylacteryHandler.projectionSummonCooldownTicks() + PhylacteryHandler.projectionDeathExtraTicks());
        handler.incrementProjectionDeaths();
        LanternItemCooldowns.start(owner, vesselStack,
            PhylacteryHandler.projectionSummonCooldownTicks() + PhylacteryHandler.projectionDeathExtraTicks());

        LOGGER.debug("[Phylactery] {} 的灵体假死，进入恢复冷却", owner.m_36316_().getName());
    }

    /**
     * Suppresses all drops of projection entities.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectionDrops(LivingDropsEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (!PhylacteryItem.isProjectionEntity(event.getEntity())) {
            return;
        }
        // Cancelling the event stops every item the projection would drop, equipment included,
        // from spawning.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onProjectionDealDamage(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        DamageSource source = event.getSource();
        // The direct entity takes precedence, as in a melee hit; otherwise the causing entity is
        // used, as when the shooter of a projectile is the source.
        LivingEntity attacker = source.m_7640_() instanceof LivingEntity direct
            ? direct
            : source.m_7639_() instanceof LivingEntity indirect ? indirect : null;
        // Reads only the persistent flag written at join, so scaling applies to summoned
        // projections as well as root projections.
        if (attacker == null || !attacker.getPersistentData().m_128471_("PhylacteryProjection")) {
            return;
        }
        float ratio = attacker.getPersistentData().m_128457_("PhylacteryProjectionRatio");
        // A missing ratio reads as 0, so the default is used: 8 damage becomes 4, while a stored
        // 1.5 turns 8 into 12.
        event.setAmount(event.getAmount() * (ratio > 0 ? ratio : 0.5f));
    }

    @SubscribeEvent
    public static void onBondedEntityHurt(LivingHurtEvent event) {
        LivingEntity hurtEntity = event.getEntity();
        if (hurtEntity.m_9236_().f_46443_) {
            return;
        }
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        UUID boundOwner = null;
        // For a projection, the owner tag is optional; with no owner tag, boundOwner stays null
        // and nothing is counted.
        if (hurtEntity.getPersistentData().m_128471_("PhylacteryProjection")) {
            boundOwner = hurtEntity.getPersistentData().m_128403_("PhylacteryVesselOwner")
                ? hurtEntity.getPersistentData().m_128342_("PhylacteryVesselOwner") : null;
        } else if (hurtEntity.getPersistentData().m_128403_("PhylacteryVesselOwner")) {
            boundOwner = hurtEntity.getPersistentData().m_128342_("PhylacteryVesselOwner");
        }
        if (boundOwner == null || !(hurtEntity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(boundOwner);
        if (owner == null) {
            return;
        }
        ItemStack vesselStack = PhylacteryItem.findVesselByBoundEntity(owner, hurtEntity);
        if (vesselStack.m_41619_()) {
            return;
        }
        PhylacteryHandler handler = new PhylacteryHandler(vesselStack);
        // Damage is added to the vessel's total only while the pact is BOUND.
        if (handler.getPactState() != PactState.BOUND) {
            return;
        }
        handler.addTotalDamage(event.getAmount());
    }

    /**
     * 致命伤触发 → 灵体抵挡（玩家不死，护主冷却开始）。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_9236_().f_46443_) {
            return;
        }

        String msgId = event.getSource().m_19385_();
        // Deaths from these two damage message ids are never absorbed.
        if (msgId.equals("outOfWorld") || msgId.equals("genericKill")) {
            return;
        }

        long gameTime = player.m_9236_().m_46467_();
        ItemStack triggerVessel = ItemStack.f_41583_;
        PhylacteryHandler triggerHandler = null;
        // Pass 1: a bound vessel whose root projection is already loaded in the world.
        for (ItemStack candidate : PhylacteryItem.findEquippedVessels(player)) {
            // Both passes skip vessels whose tag fails the servant content policy and stacks that
            // are not the primary instance, which keeps duplicate stacks from triggering.
            if (!PhylacteryContentPolicy.canUseServant(candidate.m_41783_())) {
                continue;
            }
            PhylacteryHandler h = new PhylacteryHandler(candidate);
            if (!PhylacteryItem.isPrimaryVesselInstance(player, candidate, h.getOrCreateVesselId())) {
                continue;
            }
            // Pending deaths are settled before the state is read, so a projection that died while
            // the owner was offline has its cooldown in place first.
            PhylacteryItem.settlePendingDeath(player, h, h.getOrCreateVesselId());
            if (h.getPactState() == PactState.BOUND && h.isProjectionInWorld()
                    && PhylacteryItem.isRootProjectionLoaded(player, h)
                    && !h.isProjectionGuardOnCooldown(gameTime)
                    && !LanternItemCooldowns.blocked(player, candidate)
                    && !h.isProjectionOnCooldown(gameTime)
                    && !h.isBodyOnCooldown(gameTime)) {
                triggerVessel = candidate;
                triggerHandler = h;
                break;
            }
        }
        // Pass 2: a bound vessel with a servant that is not out in the world and not wounded.
        if (triggerHandler == null) {
            for (ItemStack candidate : PhylacteryItem.findEquippedVessels(player)) {
                if (!PhylacteryContentPolicy.canUseServant(candidate.m_41783_())) {
                    continue;
                }
                PhylacteryHandler h = new PhylacteryHandler(candidate);
                if (!PhylacteryItem.isPrimaryVesselInstance(player, candidate, h.getOrCreateVesselId())) {
                    continue;
                }
                PhylacteryItem.settlePendingDeath(player, h, h.getOrCreateVesselId());
                // A vessel qualifies only if it is bound, holds a servant whose body is not out,
                // has no projection marked out but unloaded, and has every cooldown clear.
                if (h.getPactState() != PactState.BOUND || h.getBondedServant() == null
                        || h.isBodyOutInWorld()
                        || (h.isProjectionInWorld()
                            && !PhylacteryItem.isRootProjectionLoaded(player, h))
                        || h.isProjectionGuardOnCooldown(gameTime)
                        || LanternItemCooldowns.blocked(player, candidate)
                        || h.isProjectionOnCooldown(gameTime)
                        || h.isBodyOnCooldown(gameTime)) {
                    continue;
                }
                BondedServantRecord record = h.getBondedServant();
                // A wounded servant below full health is skipped: 15 of 20 is rejected, 20 of 20
                // is accepted.
                if (h.isWoundedInVessel() && record != null && record.health() < record.maxHealth()) {
                    continue;
                }
                triggerVessel = candidate;
                triggerHandler = h;
                break;
            }
        }
        if (triggerVessel.m_41619_() || triggerHandler == null) {
            return;
        }

        // A vessel found in pass 2 with no projection out must summon one first; if that summon
        // fails, the death goes ahead.
        if (!triggerHandler.isProjectionInWorld()
                && !PhylacteryItem.spawnProjection(player, triggerVessel)) {
            return;
        }

        // The player survives at 1 health. The guard cooldown then blocks this vessel in both
        // passes until it ends.
        player.m_21153_(1.0f);
        event.setCanceled(true);
        triggerHandler.startProjectionGuardCooldown(gameTime);

        // The null player argument means the sound is not excluded for any nearby player, the
        // dying player included.
        player.m_9236_().m_5594_(null, player.m_20183_(),
            SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 1.0f);

        LOGGER.debug("[Phylactery] {} 受到致命伤害，灵体抵挡（护主冷却开始）",
            player.m_36316_().getName());
    }
}

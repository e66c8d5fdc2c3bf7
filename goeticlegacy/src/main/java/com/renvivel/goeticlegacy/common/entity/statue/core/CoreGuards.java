/*
 * Decides whether statue guards and paired cavalry horses spawned from a statue core may exist,
 * move and fight, by matching each entity against its live record in the core ledger. `mark`
 * stamps a guard with its core identity, and `record` later resolves that stamp back to the ledger
 * entry. That entry is returned only when world, nonce, member UUID, dimension and owner all
 * agree. `beforeTick` and `decide` run each guard's phase logic on that record: they freeze,
 * discard or steer the guard and move the phase between ACTIVE and RETURNING. The event handlers
 * stop marked entities from dropping loot or experience, griefing, changing dimension, or joining
 * a level without a valid record.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.Polarice3.Goety.api.entities.IOwned;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class CoreGuards {
    private CoreGuards() {
    }

    /**
     * A cheap presence test: true if the persistent tag holds the core identity key, or if a
     * statue or horse flags itself as a core projection. It never consults the ledger, so a marked
     * entity can still have no valid record.
     */
    public static boolean marked(Entity entity) {
        return entity.getPersistentData().m_128441_("StatueCoreSource")
                || entity instanceof StatueEntity statue && statue.coreProjectionMarked()
                || entity instanceof SageCavalryHorseEntity horse && horse.coreProjectionMarked();
    }

    /**
     * True only when the rider's record names this horse's UUID as its HorseMember and the horse
     * resolves to a record of its own.
     */
    public static boolean pairedVehicle(Entity rider, Entity horse) {
        CompoundTag record = record(rider);
        return record != null && record.m_128403_("HorseMember")
                && horse.m_20148_().equals(record.m_128342_("HorseMember")) && record(horse) != null;
    }

    /**
     * Stores the serialized identity under the same key that `marked` and `record` read, switches
     * the entity's projection state, and disables loot pickup for mobs.
     */
    public static void mark(Entity guard, CoreIdentity identity) {
        guard.getPersistentData().m_128365_("StatueCoreSource", identity.save());
        if (guard instanceof StatueEntity statue) {
            statue.setCoreProjection("sealed");
        }
        if (guard instanceof SageCavalryHorseEntity horse) {
            horse.setCoreProjection();
        }
        if (guard instanceof Mob mob) {
            mob.m_21553_(false);
        }
    }

    /**
     * Returns null on the client, when the ledger is missing or sealed, or when the stored
     * identity is unreadable or belongs to another ledger world.
     */
    public static CompoundTag record(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        CoreLedger store = runtime.ledger();
        if (store == null || !store.healthy()) {
            return null;
        }
        Optional<CoreIdentity> identity = CoreIdentity.read(entity.getPersistentData().m_128469_("StatueCoreSource"));
        if (identity.isEmpty() || !identity.get().world().equals(store.world())) {
            return null;
        }
        CompoundTag record = runtime.current(identity.get().asset());
        // Every check must pass to get the record: matching nonce; this entity as Member, or as
        // HorseMember if it is a cavalry horse; the same dimension string (for example
        // "minecraft:overworld"); and an IOwned owner equal to the recorded Owner. Any entity that
        // is not IOwned always gets null.
        return store.healthy() && record != null && identity.get().nonce().equals(record.m_128342_("Nonce"))
                && record.m_128403_("Member")
                && (entity.m_20148_().equals(record.m_128342_("Member"))
                || record.m_128403_("HorseMember") && entity instanceof SageCavalryHorseEntity
                && entity.m_20148_().equals(record.m_128342_("HorseMember")))
                && record.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
                && entity instanceof IOwned owned && record.m_128342_("Owner").equals(owned.getOwnerId()) ? record : null;
    }

    /**
     * The casts below cannot fail, because a non-null record already implies a ServerLevel. Combat
     * also needs phase ACTIVE, the Enabled flag, a valid core and a resolvable owner.
     */
    public static boolean combatAllowed(StatueEntity guard) {
        CompoundTag record = record(guard);
        return record != null && record.m_128461_("Phase").equals("ACTIVE")
                && record.m_128471_("Enabled") && CorePostService.validCore((ServerLevel) guard.m_9236_(), record)
                && CorePostService.owner((ServerLevel) guard.m_9236_(), record) != null;
    }

    public static boolean returning(StatueEntity guard) {
        CompoundTag record = record(guard);
        return record != null && record.m_128461_("Phase").equals("RETURNING")
                && CorePostService.validCore((ServerLevel) guard.m_9236_(), record);
    }

    public static boolean allowsTarget(StatueEntity guard, LivingEntity target) {
        CompoundTag record = record(guard);
        return record != null && CorePostService.targetAllowed((ServerLevel) guard.m_9236_(), record, target);
    }

    /**
     * Halts the guard in place without discarding it: player-driven movement is cancelled, the
     * target is cleared, navigation stops, velocity is set to zero and the projection shows
     * "waiting".
     */
    private static void freeze(StatueEntity guard) {
        guard.cancelPlayerMovement();
        guard.m_6710_(null);
        guard.m_21573_().m_26573_();
        guard.m_20256_(Vec3.f_82478_);
        guard.setCoreProjection("waiting");
    }

    static void revokeMissingCore(CoreRuntime runtime, ServerLevel level, CompoundTag record) throws IOException {
        BlockPos pos = BlockPos.m_122022_(record.m_128454_("CorePos"));
        // Only revoke once the core's chunk is loaded
        if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
            return;
        }
        CorePostService.closeMissing(runtime, level, record);
    }

    /**
     * Returns whether the guard's normal tick may run. Client-side guards always proceed, while
     * every failing server check either freezes the guard or discards it.
     */
    public static boolean beforeTick(StatueEntity guard) {
        if (!(guard.m_9236_() instanceof ServerLevel level)) {
            return true;
        }
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        if (runtime.ledger() == null || !runtime.ledger().healthy()) {
            freeze(guard);
            return false;
        }
        CompoundTag record = record(guard);
        // While the runtime is saving, or is waiting on this record, the guard is frozen rather
        // than discarded, so it resumes once that clears.
        if (!runtime.ledger().healthy() || runtime.saving() || (record != null && runtime.waiting(record))) {
            freeze(guard);
            return false;
        }
        // Any phase other than ACTIVATING, ACTIVE or RETURNING, or no record at all, means the
        // guard should not exist, so it is discarded.
        if (record == null || !Set.of("ACTIVATING", "ACTIVE", "RETURNING").contains(record.m_128461_("Phase"))) {
            guard.m_6710_(null);
            guard.m_146870_();
            return false;
        }
        if (!CorePostService.validCore(level, record)) {
            try {
                revokeMissingCore(runtime, level, record);
                // Discarding happens only if the record now reads CLOSED after the revocation
                // attempt; otherwise the guard just stays frozen.
                if (record.m_128461_("Phase").equals("CLOSED")) {
                    guard.m_146870_();
                }
            } catch (IOException failure) {
                LogUtils.getLogger().error("Missing core revocation sealed", failure);
            }
            freeze(guard);
            return false;
        }
        if (record.m_128461_("Phase").equals("ACTIVATING")) {
            freeze(guard);
            return false;
        }
        if (!CoreCavalry.pairReady(guard, record)) {
            freeze(guard);
            return false;
        }
        // Decisions run on ticks whose count is a multiple of 20, roughly once per second at the
        // normal tick rate.
        if (guard.f_19797_ % 20 == 0) {
            decide(runtime, level, guard, record);
        }
        // `decide` may have restored the guard, which removes it, so the projection must not be
        // updated afterwards.
        if (guard.m_213877_()) {
            return false;
        }
        guard.setCoreProjection(returning(guard) ? "returning" : "guard");
        return true;
    }

    /**
     * Picks a target and moves the phase between ACTIVE and RETURNING, committing each phase
     * change to the runtime. An IOException freezes the guard instead of spreading.
     */
    private static void decide(CoreRuntime runtime, ServerLevel level, StatueEntity guard, CompoundTag record) {
        try {
            // The first matching reason wins, in this order: lost horse (cavalry only), disabled,
            // missing owner, then the guard's body outside the 24/12 bounds passed to `within`. An
            // empty string means no forced return.
            String forced = record.m_128461_("Role").equals("CAVALRY") && record.m_128471_("HorseLost") ? "horse" : !record.m_128471_("Enabled") ? "paused"
                    : CorePostService.owner(level, record) == null ? "owner"
                    : !CorePostService.within(guard.playerMovementBody().m_20182_(), record, 24.0, 12.0) ? "leash" : "";
            // Targets are sought only when no return is forced. A fresh scan is tried first, then
            // the current target is kept if it is still allowed.
            LivingEntity target = forced.isEmpty() ? CorePostService.scan(runtime, level, record, guard) : null;
            if (target == null && forced.isEmpty() && CorePostService.targetAllowed(level, record, guard.m_5448_())) {
                target = guard.m_5448_();
            }
            int idle = guard.getPersistentData().m_128451_("StatueCoreIdle");
            // Idle rises by 20 per decision without a target and caps at 100, so five target-less
            // decisions in a row (about 100 ticks) reach the threshold. Any target resets it to 0.
            idle = target == null ? Math.min(100, idle + 20) : 0;
            guard.getPersistentData().m_128405_("StatueCoreIdle", idle);
            // An ACTIVE guard returns either for a forced reason or for being idle. Only an idle
            // return is reversed when a new target appears; forced returns are not.
            if (record.m_128461_("Phase").equals("ACTIVE") && (!forced.isEmpty() || idle >= 100)) {
                record.m_128359_("Phase", "RETURNING");
                record.m_128359_("ReturnReason", forced.isEmpty() ? "idle" : forced);
                runtime.commit(record);
                guard.cancelPlayerMovement();
                guard.m_6710_(null);
            } else if (record.m_128461_("Phase").equals("RETURNING") && record.m_128461_("ReturnReason").equals("idle")
                    && forced.isEmpty() && target != null) {
                record.m_128359_("Phase", "ACTIVE");
                runtime.commit(record);
                guard.m_6710_(target);
            } else if (record.m_128461_("Phase").equals("ACTIVE") && target != null) {
                guard.m_6710_(target);
            }
            // These are squared distances: wide bodies (over 1 block) arrive within 0.9 blocks of
            // home, others within 0.6. The height must also be within 0.6 blocks before `restore`
            // runs.
            double arrival = guard.playerMovementBody().m_20205_() > 1 ? 0.81 : 0.36;
            if (returning(guard) && guard.playerMovementBody().m_20238_(CorePostService.home(record)) <= arrival
                    && Math.abs(guard.playerMovementBody().m_20186_() - CorePostService.home(record).f_82480_) <= 0.6) {
                CorePostService.restore(guard, false);
            }
        } catch (IOException failure) {
            freeze(guard);
            LogUtils.getLogger().error("Core guard decision sealed", failure);
        }
    }

    /**
     * Does nothing for dead or unrecorded guards. Otherwise it runs targeting and counts down the
     * lifespan, unless the true owner has the laurel accessory.
     */
    public static void ownedTick(StatueEntity guard) {
        if (!(guard.m_9236_() instanceof ServerLevel) || !guard.m_6084_() || record(guard) == null) {
            return;
        }
        guard.targetingTick();
        if (SageAccessoryRules.hasLaurel(guard.getTrueOwner())) {
            guard.setHasLifespan(false);
        } else {
            guard.setHasLifespan(true);
            // Lifespan drops by one per call. Once it reaches 1, the guard is flagged exhausted,
            // reset to 20 and dealt 1 damage. With a reset to 20, damage repeats every 19 calls.
            guard.setLifespan(guard.getLifespan() - 1);
            if (guard.getLifespan() <= 1) {
                guard.getPersistentData().m_128379_("StatueCoreExhausted", true);
                guard.setLifespan(20);
                guard.m_6469_(guard.m_269291_().m_269064_(), 1);
            }
        }
    }

    /**
     * Cancels the join only when the ledger is healthy and the entity has no valid record. While
     * the ledger is missing or sealed, marked entities are let in, and `beforeTick` freezes them.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !marked(event.getEntity())) {
            return;
        }
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        if (runtime.ledger() != null && runtime.ledger().healthy() && record(event.getEntity()) == null) {
            event.setCanceled(true);
        }
    }

    /**
     * Marked entities drop no loot on death.
     */
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (marked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Marked entities give no experience on death.
     */
    @SubscribeEvent
    public static void xp(LivingExperienceDropEvent event) {
        if (marked(event.getEntity())) {
            event.setDroppedExperience(0);
        }
    }

    /**
     * Denies mob griefing, which covers item pickup and block changes, for marked entities.
     */
    @SubscribeEvent
    public static void pickup(EntityMobGriefingEvent event) {
        if (marked(event.getEntity())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Marked entities can never change dimension; records are bound to a single dimension.
     */
    @SubscribeEvent
    public static void dimension(EntityTravelToDimensionEvent event) {
        if (marked(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}

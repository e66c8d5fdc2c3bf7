/*
 * Keeps a core post record and its live cavalry pair in step on the server. The record's Member
 * and HorseMember UUIDs point at the rider and horse, while HorseLost and CoreCavalryStock.single
 * decide whether a separate horse should exist at all. Readiness and capture checks return true
 * early for non-cavalry statues, lost horses and single-body stock, so callers only wait on a real
 * two-entity pair. The Phase value gates what a horse may do each tick. The defeat and death
 * handlers set the record to RETURNING and commit it through CoreRuntime before they touch the
 * rider.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryService;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSummonRules;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class CoreCavalry {
    private CoreCavalry() {
    }

    /**
     * Returns the horse named by the record's HorseMember UUID only when the level finds that
     * entity, it is a SageCavalryHorseEntity, it passes both entity state checks and CoreGuards
     * still resolves a core record for it. Any miss yields null, which callers treat as having no
     * usable horse.
     */
    public static SageCavalryHorseEntity horse(ServerLevel level, CompoundTag record) {
        return record.m_128403_("HorseMember")
                && level.m_8791_(record.m_128342_("HorseMember")) instanceof SageCavalryHorseEntity horse
                && horse.m_6084_() && !horse.m_213877_() && CoreGuards.record(horse) != null ? horse : null;
    }

    /**
     * Reports whether a rider can proceed with its horse; any statue that is not a
     * SageCavalryEntity counts as ready.
     */
    public static boolean pairReady(StatueEntity entity, CompoundTag record) {
        if (!(entity instanceof SageCavalryEntity rider)) {
            return true;
        }
        // With the horse lost the rider goes on foot, so it is forced out of mounted form if
        // needed and reported ready.
        if (record.m_128471_("HorseLost")) {
            if (!rider.isDismounted()) {
                SageCavalryService.coreDismount(rider);
            }
            return true;
        }
        // Single-body stock carries the mount inside the rider, so only the rider's own singleBody
        // check matters.
        if (CoreCavalryStock.single(record)) {
            return rider.singleBody();
        }
        // Otherwise the horse must resolve and either already be the rider's vehicle, or be within
        // 9.0 by the distance call and accept the forced mount call; && binds tighter than ||, so
        // the distance test only guards the mount attempt.
        SageCavalryHorseEntity horse = horse((ServerLevel) entity.m_9236_(), record);
        return horse != null && (rider.m_20202_() == horse || rider.m_20280_(horse) <= 9.0
                && rider.m_7998_(horse, true));
    }

    /**
     * Runs before each horse tick, and false means the horse must not act this tick. The checks go
     * from runtime state to the record to the rider, and every refusal either calls stop or
     * removes the horse.
     */
    public static boolean beforeHorseTick(SageCavalryHorseEntity horse) {
        ServerLevel level = (ServerLevel) horse.m_9236_();
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        // A missing or unhealthy ledger freezes the horse rather than removing it, because the
        // record cannot be updated.
        if (runtime.ledger() == null || !runtime.ledger().healthy()) {
            stop(horse);
            return false;
        }
        CompoundTag record = CoreGuards.record(horse);
        // The horse holds still while the runtime is saving or the record is waiting; a null
        // record passes this test and is handled by the phase check next.
        if (!runtime.ledger().healthy() || runtime.saving()
                || record != null && runtime.waiting(record)) {
            stop(horse);
            return false;
        }
        // Only ACTIVATING, ACTIVE and RETURNING may own a horse; with no record or any other
        // phase, the horse is removed outright.
        if (record == null || !Set.of("ACTIVATING", "ACTIVE", "RETURNING")
                .contains(record.m_128461_("Phase"))) {
            horse.m_146870_();
            return false;
        }
        // revokeMissingCore updates the record, and the horse is removed only if that leaves Phase
        // at CLOSED. An IOException is logged and swallowed, so the horse is still frozen.
        if (!CorePostService.validCore(level, record)) {
            try {
                CoreGuards.revokeMissingCore(runtime, level, record);
                if (record.m_128461_("Phase").equals("CLOSED")) {
                    horse.m_146870_();
                }
            } catch (IOException failure) {
                LogUtils.getLogger().error("Horse missing core revocation sealed", failure);
            }
            stop(horse);
            return false;
        }
        // During ACTIVATING, or when the Member rider can't be resolved with a core record, the
        // horse waits in place instead of acting on its own.
        if (record.m_128461_("Phase").equals("ACTIVATING")
                || !(level.m_8791_(record.m_128342_("Member")) instanceof SageCavalryEntity rider)
                || !rider.m_6084_() || CoreGuards.record(rider) == null) {
            stop(horse);
            return false;
        }
        return true;
    }

    /**
     * Halts the horse's navigation and sets its motion to the Vec3.f_82478_ constant without
     * removing the horse.
     */
    private static void stop(SageCavalryHorseEntity horse) {
        horse.m_21573_().m_26573_();
        horse.m_20256_(Vec3.f_82478_);
    }

    /**
     * Rebuilds the horse for the given rider from the HorseBody snapshot, and throws IOException
     * if the entity type cannot be created, so no pairing happens with null.
     */
    public static SageCavalryHorseEntity restoreHorse(
            ServerLevel level, CompoundTag record, SageCavalryEntity rider, Player owner) throws IOException {
        SageCavalryHorseEntity horse = ModEntities.SAGE_CAVALRY_HORSE.get().m_20615_(level);
        if (horse == null) {
            throw new IOException("Core horse type unavailable");
        }
        // The elapsed time given to loadStock is now minus HorseSnapshotAt, falling back to
        // SnapshotAt when no horse capture exists; for example, now 1200 and HorseSnapshotAt 1000
        // gives 200.
        CoreSnapshot.loadStock(horse, record.m_128469_("HorseBody"),
                CorePostService.now(level) - record.m_128454_(record.m_128441_("HorseSnapshotAt")
                        ? "HorseSnapshotAt" : "SnapshotAt"));
        // Set after loading, so this replaces any UUID the snapshot may have applied.
        horse.m_20084_(UUID.randomUUID());
        SageCavalryService.linkCore(rider, horse, owner, CorePostService.home(record),
                CorePostService.yaw(record));
        return horse;
    }

    /**
     * Writes the mounted horse's state into the record; false means the horse is missing or not
     * carrying this entity, and nothing is written.
     */
    public static boolean captureHorse(StatueEntity entity, CompoundTag record) throws IOException {
        if (!(entity instanceof SageCavalryEntity)) {
            return true;
        }
        if (record.m_128471_("HorseLost")) {
            return true;
        }
        if (CoreCavalryStock.single(record)) {
            return true;
        }
        SageCavalryHorseEntity horse = horse((ServerLevel) entity.m_9236_(), record);
        if (horse == null || entity.m_20202_() != horse) {
            return false;
        }
        // The horse's enhancement is refreshed from the owner's Sage Robe first, so HorseBody
        // reflects current equipment; an owner that is not a player leaves it unchanged.
        if (entity.getTrueOwner() instanceof Player player) {
            horse.syncPlayerEnhancement(StatueSummonRules.hasSageRobe(player));
        }
        record.m_128365_("HorseBody", CoreSnapshot.captureLiving(horse));
        record.m_128350_("HorseMaxHealth", horse.m_21233_());
        // Uses the same clock restoreHorse subtracts from, so elapsed time on restore counts from
        // this capture.
        record.m_128356_("HorseSnapshotAt", CorePostService.now((ServerLevel) entity.m_9236_()));
        return true;
    }

    /**
     * Handles defeat of a single-body rider in mounted form by marking the horse lost and sending
     * the post home.
     */
    public static boolean singleMountedDefeated(SageCavalryEntity rider) {
        ServerLevel level = (ServerLevel) rider.m_9236_();
        CompoundTag record = CoreGuards.record(rider);
        // Only single-body cavalry in ACTIVE or RETURNING is handled; anything else returns false
        // with the record unchanged.
        if (record == null || !CoreCavalryStock.single(record)
                || !Set.of("ACTIVE", "RETURNING").contains(record.m_128461_("Phase"))) {
            return false;
        }
        record.m_128379_("HorseLost", true);
        record.m_128359_("Phase", "RETURNING");
        record.m_128359_("ReturnReason", "horse");
        try {
            // The rider's target is cleared only after the commit succeeds; a failed commit is
            // logged and returns false.
            CoreRuntime.get(level.m_7654_()).commit(record);
            rider.m_6710_(null);
            return true;
        } catch (IOException failure) {
            LogUtils.getLogger().error("Core mounted-form defeat sealed", failure);
            return false;
        }
    }

    /**
     * On the horse's death during ACTIVE or RETURNING, the record drops HorseMember and HorseBody
     * so no dead horse is restored, marks HorseLost and starts the return.
     */
    public static void horseDied(SageCavalryHorseEntity horse) {
        ServerLevel level = (ServerLevel) horse.m_9236_();
        CompoundTag record = CoreGuards.record(horse);
        if (record == null || !Set.of("ACTIVE", "RETURNING").contains(record.m_128461_("Phase"))) {
            return;
        }
        record.m_128379_("HorseLost", true);
        record.m_128473_("HorseMember");
        record.m_128473_("HorseBody");
        record.m_128359_("Phase", "RETURNING");
        record.m_128359_("ReturnReason", "horse");
        try {
            // The rider is dismounted and its target cleared only after the commit succeeds; on
            // failure the rider is left as it was.
            CoreRuntime.get(level.m_7654_()).commit(record);
            if (level.m_8791_(record.m_128342_("Member")) instanceof SageCavalryEntity rider) {
                SageCavalryService.coreDismount(rider);
                rider.m_6710_(null);
            }
        } catch (IOException failure) {
            LogUtils.getLogger().error("Core horse death receipt sealed", failure);
        }
    }

    /**
     * Removes the horse an old record links to, through the service's dismiss path when dismiss is
     * true or by direct removal otherwise; a missing HorseMember or unresolved horse is ignored.
     */
    public static void retireHorse(ServerLevel level, CompoundTag old, boolean dismiss) {
        if (old.m_128403_("HorseMember")
                && level.m_8791_(old.m_128342_("HorseMember")) instanceof SageCavalryHorseEntity horse) {
            if (dismiss) {
                SageCavalryService.coreHorseDismiss(horse);
            } else {
                horse.m_146870_();
            }
        }
    }

    /**
     * Starts dismissal of the rider named by the record's Member; entities outside a ServerLevel
     * or without a core record are ignored.
     */
    public static void dismiss(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag record = CoreGuards.record(entity);
        if (record == null) {
            return;
        }
        if (level.m_8791_(record.m_128342_("Member")) instanceof SageCavalryEntity rider) {
            rider.beginDismissal();
        }
    }
}

/*
 * Keeps a core-bound cavalry rider and its horse paired through one shared CompoundTag record,
 * which names the horse by "HorseMember", the rider by "Member" and flags a dead horse with
 * "HorseLost". horse() resolves the live horse from that record and is reused by pairReady and
 * captureHorse. beforeHorseTick decides each tick whether the horse may act, freezing or
 * discarding it otherwise. captureHorse writes the "HorseBody" snapshot with its time, and
 * restoreHorse rebuilds a horse from it. horseDied, retireHorse and dismiss handle the horse or
 * the pair leaving.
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
     * Returns a horse only when the record holds a "HorseMember" UUID that resolves in this level
     * to a SageCavalryHorseEntity which passes both liveness checks and still has its own core
     * record; a stale or foreign UUID yields null, the same as no horse.
     */
    public static SageCavalryHorseEntity horse(ServerLevel level, CompoundTag record) {
        return record.m_128403_("HorseMember") && level.m_8791_(record.m_128342_("HorseMember")) instanceof SageCavalryHorseEntity horse
                && horse.m_6084_() && !horse.m_213877_() && CoreGuards.record(horse) != null ? horse : null;
    }

    /**
     * Non-cavalry statues are always ready. With a lost horse, readiness only needs the rider
     * dismounted, which is done here if needed. Otherwise the horse must resolve, and the rider
     * must already have it as vehicle or be within the 9.0D bound and succeed in the forced mount
     * call.
     */
    public static boolean pairReady(StatueEntity entity, CompoundTag record) {
        if (!(entity instanceof SageCavalryEntity rider)) return true;
        if (record.m_128471_("HorseLost")) {
            if (!rider.isDismounted()) SageCavalryService.coreDismount(rider);
            return true;
        }
        SageCavalryHorseEntity horse = horse((ServerLevel) entity.m_9236_(), record);
        // Short-circuiting means the mount attempt runs only when the rider is not yet on this
        // horse and is close enough; a failed mount makes the result false.
        return horse != null && (rider.m_20202_() == horse || rider.m_20280_(horse) <= 9.0D && rider.m_7998_(horse, true));
    }

    /**
     * Returns true only when the horse may act this tick. Every false path either freezes it
     * through stop or discards it; discarding is kept for a missing record, a phase outside
     * ACTIVATING, ACTIVE and RETURNING, or a revocation that closed the record.
     */
    public static boolean beforeHorseTick(SageCavalryHorseEntity horse) {
        ServerLevel level = (ServerLevel) horse.m_9236_();
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        if (runtime.ledger() == null || !runtime.ledger().healthy()) { stop(horse); return false; }
        CompoundTag record = CoreGuards.record(horse);
        // healthy() is read again after the record lookup; the horse is also held while the
        // runtime saves or its record is waiting. A null record gets past this line and is
        // discarded by the next check.
        if (!runtime.ledger().healthy() || runtime.saving() || record != null && runtime.waiting(record)) { stop(horse); return false; }
        if (record == null || !Set.of("ACTIVATING", "ACTIVE", "RETURNING").contains(record.m_128461_("Phase"))) {
            horse.m_146870_(); return false;
        }
        // An invalid core revokes the record; the horse is discarded only if the phase became
        // CLOSED, and an IOException is logged and leaves the horse merely stopped.
        if (!CorePostService.validCore(level, record)) {
            try {
                CoreGuards.revokeMissingCore(runtime, level, record);
                if (record.m_128461_("Phase").equals("CLOSED")) horse.m_146870_();
            } catch (IOException failure) {
                LogUtils.getLogger().error("Horse missing core revocation sealed", failure);
            }
            stop(horse); return false;
        }
        // The horse moves only after ACTIVATING ends and while its "Member" rider is loaded, alive
        // and still carries a core record; during ACTIVATING it is always held still.
        if (!record.m_128461_("Phase").equals("ACTIVATING") && level.m_8791_(record.m_128342_("Member")) instanceof SageCavalryEntity rider
                && rider.m_6084_() && CoreGuards.record(rider) != null) return true;
        stop(horse); return false;
    }

    /**
     * Halts navigation and zeroes motion but keeps the entity in the world, so a later tick can
     * let it act again.
     */
    private static void stop(SageCavalryHorseEntity horse) {
        horse.m_21573_().m_26573_();
        horse.m_20256_(Vec3.f_82478_);
    }

    /**
     * Rebuilds the horse from "HorseBody", passing loadStock the time since the snapshot:
     * "HorseSnapshotAt" if present, else the rider's "SnapshotAt". With now 1200 and a snapshot at
     * 1000, the elapsed value is 200. Throws IOException if the entity type yields no instance.
     */
    public static SageCavalryHorseEntity restoreHorse(ServerLevel level, CompoundTag record, SageCavalryEntity rider, Player owner)
            throws IOException {
        SageCavalryHorseEntity horse = ModEntities.SAGE_CAVALRY_HORSE.get().m_20615_(level);
        if (horse == null) throw new IOException("Core horse type unavailable");
        CoreSnapshot.loadStock(horse, record.m_128469_("HorseBody"),
                CorePostService.now(level) - record.m_128454_(record.m_128441_("HorseSnapshotAt") ? "HorseSnapshotAt" : "SnapshotAt"));
        // A fresh UUID is set after loadStock, so it overrides any UUID the snapshot carried.
        horse.m_20084_(UUID.randomUUID());
        SageCavalryService.linkCore(rider, horse, owner, CorePostService.home(record), CorePostService.yaw(record));
        return horse;
    }

    /**
     * Non-cavalry statues and lost horses need no capture and return true. False means the horse
     * cannot be resolved or the statue is not riding it. The robe-based enhancement is synced
     * before capture so the stored body reflects the owner's current state.
     */
    public static boolean captureHorse(StatueEntity entity, CompoundTag record) throws IOException {
        if (!(entity instanceof SageCavalryEntity) || record.m_128471_("HorseLost")) return true;
        SageCavalryHorseEntity horse = horse((ServerLevel) entity.m_9236_(), record);
        if (horse == null || entity.m_20202_() != horse) return false;
        if (entity.getTrueOwner() instanceof Player player) horse.syncPlayerEnhancement(StatueSummonRules.hasSageRobe(player));
        record.m_128365_("HorseBody", CoreSnapshot.captureLiving(horse));
        record.m_128350_("HorseMaxHealth", horse.m_21233_());
        record.m_128356_("HorseSnapshotAt", CorePostService.now((ServerLevel) entity.m_9236_()));
        return true;
    }

    /**
     * Acts only in ACTIVE or RETURNING. Dropping "HorseMember" and "HorseBody" means restoreHorse
     * has nothing to rebuild, and the record heads home with reason "horse". The rider is
     * dismounted and its target cleared only after commit succeeds; a failed commit is logged and
     * the rider stays as it was.
     */
    public static void horseDied(SageCavalryHorseEntity horse) {
        ServerLevel level = (ServerLevel) horse.m_9236_();
        CompoundTag record = CoreGuards.record(horse);
        if (record == null || !Set.of("ACTIVE", "RETURNING").contains(record.m_128461_("Phase"))) return;
        record.m_128379_("HorseLost", true);
        record.m_128473_("HorseMember");
        record.m_128473_("HorseBody");
        record.m_128359_("Phase", "RETURNING");
        record.m_128359_("ReturnReason", "horse");
        try {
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
     * Does nothing when the old record has no horse UUID or it is not loaded; dismiss chooses the
     * service's dismissal path, otherwise the horse is discarded at once.
     */
    public static void retireHorse(ServerLevel level, CompoundTag old, boolean dismiss) {
        if (old.m_128403_("HorseMember") && level.m_8791_(old.m_128342_("HorseMember")) instanceof SageCavalryHorseEntity horse) {
            if (dismiss) SageCavalryService.coreHorseDismiss(horse); else horse.m_146870_();
        }
    }

    /**
     * Client-side entities and entities without a core record are ignored; dismissal always starts
     * on the record's rider, whether the rider or its horse was passed in.
     */
    public static void dismiss(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag record = CoreGuards.record(entity);
        if (record == null) return;
        if (level.m_8791_(record.m_128342_("Member")) instanceof SageCavalryEntity rider) rider.beginDismissal();
    }
}

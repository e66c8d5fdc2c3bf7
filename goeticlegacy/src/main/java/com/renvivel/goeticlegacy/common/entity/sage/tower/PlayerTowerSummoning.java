/*
 * Runs the in-memory servant batches for SUMMON-mode player towers, at most one per tower id. open
 * finds a free ground site near the tower, sets up a timed gate and publishes it. tick then spawns
 * one statue per slot (spearman, shield guard, archer) 60 ticks after the gate starts and every 24
 * ticks after that. A batch is cancelled, which publishes a null gate, when its tower, owner,
 * ground or capacity no longer fits. Capacity counts the owner's living statues in the level
 * against both the guard spell limit and a fixed tower cap of 6.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.utils.CuriosFinder;
import com.renvivel.goeticlegacy.common.entity.sage.GroundPortalSummonPlanner;
import com.renvivel.goeticlegacy.common.entity.sage.SageStatueSummonService;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.spell.StatueGuardSpell;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Runtime summoning arbiter for player towers; durable entry state lives in PlayerTowerData. */
final class PlayerTowerSummoning {
    private static final StatueGuardSpell GUARD_FOCUS = new StatueGuardSpell();
    /**
     * Persistent-data flag on statues spawned here; hasCapacity counts these against the tower
     * cap.
     */
    static final String TOWER_OFFSPRING = "GoeticPlayerTowerOffspring";
    private static final int STEP = 24;
    /**
     * Ticks the gate stays open after the last spawn slot.
     */
    private static final int AWAKENING_AND_TAIL = 50;
    private final PlayerArcaneTowers players;
    private final SageArcaneTowerService towers;
    private final Map<UUID, Batch> batches = new HashMap<>();

    /**
     * spawned is both the number placed so far and the index of the next position.
     */
    private static final class Batch {
        final EncounterPrefabRequest request;
        final ServerLevel level;
        final SageStatueSummonService.Gate gate;
        final List<Vec3> positions;
        final boolean weak;
        int spawned;

        Batch(EncounterPrefabRequest request, ServerLevel level, SageStatueSummonService.Gate gate,
                List<Vec3> positions, boolean weak) {
            this.request = request;
            this.level = level;
            this.gate = gate;
            this.positions = positions;
            this.weak = weak;
        }
    }

    PlayerTowerSummoning(PlayerArcaneTowers players, SageArcaneTowerService towers) {
        this.players = players;
        this.towers = towers;
    }

    boolean open(EncounterPrefabService.Snapshot snapshot, boolean weak) {
        var request = snapshot.request();
        var owner = players.supportedOwner(snapshot);
        // Only a SUMMON tower with a supported owner and no running batch may open one.
        if (owner == null || !"SUMMON".equals(request.mode()) || batches.containsKey(request.towerId())) return false;
        var level = owner.m_284548_();
        // Weak towers summon one statue, others three.
        int count = weak ? 1 : 3;
        if (!hasBatchCapacity(level, owner, count)) return false;
        double yaw = Math.toRadians(owner.m_146908_());
        // Searches around the tower origin offset by (3, 0, 3). An anchor is accepted only if it
        // yields three squad positions, none within squared distance 9.0 (three blocks) of any
        // position in another batch in this level.
        var sites = GroundPortalSummonPlanner.planSites(level,
                Vec3.m_82539_(request.origin().m_7918_(3, 0, 3)), 1, 1, 12.0, 6.0,
                anchor -> {
                    var squad = SageStatueSummonService.squadPositions(level, anchor, yaw);
                    return squad.size() == 3 && batches.values().stream().filter(batch -> batch.level == level)
                            .noneMatch(batch -> batch.positions.stream().anyMatch(position -> squad.stream()
                                    .anyMatch(candidate -> candidate.m_82546_(position).m_165925_() < 9.0)));
                });
        if (sites.isEmpty()) return false;
        long now = level.m_46467_();
        // The gate ends at now + 60 + (count - 1) × 24 + 50, which is 158 ticks for three statues
        // and 110 for one. The pulse is seeded from the tower id and the 120-tick bucket.
        var gate = new SageStatueSummonService.Gate(SageTowerEncounter.summoningPulse(request.towerId(), now / 120L),
                sites.get(0), yaw, false, now, now + 60L + (long) (count - 1) * STEP + AWAKENING_AND_TAIL, false, true);
        var positions = SageStatueSummonService.squadPositions(level, gate.anchor(), yaw);
        // A weak batch keeps only the middle squad position, index 1.
        var batch = new Batch(request, level, gate, weak ? List.of(positions.get(1)) : positions, weak);
        batches.put(request.towerId(), batch);
        publish(batch, gate);
        return true;
    }

    void tick() {
        for (var batch : List.copyOf(batches.values())) {
            var snapshot = towers.towerSnapshot(batch.request.towerId());
            var owner = snapshot == null ? null : players.supportedOwner(snapshot);
            long now = batch.level.m_46467_();
            // The batch is cancelled if the snapshot is gone or changed, the owner is unsupported
            // or fails the state check, or the gate has ended.
            if (snapshot == null || !snapshot.request().equals(batch.request) || owner == null
                    || owner.m_5833_() || now >= batch.gate.end()) {
                cancel(batch.request.towerId());
                continue;
            }
            // Slot i becomes due at start + 60 + i × 24, that is 60, 84 and 108 ticks.
            if (batch.spawned >= batch.positions.size() || now < batch.gate.start() + 60L + (long) batch.spawned * STEP) continue;
            // Capacity is rechecked against current statues before each spawn, and one shortfall
            // ends the whole batch.
            if (!hasCapacity(batch.level, owner, 1L)) { cancel(batch.request.towerId()); continue; }
            var position = batch.positions.get(batch.spawned);
            List<EntityType<? extends StatueEntity>> types = List.of(ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                    ModEntities.STATUE_SHIELD_GUARD_SERVANT.get(), ModEntities.STATUE_ARCHER_SERVANT.get());
            // The type index is the spawn count, so a weak batch's single statue is always the
            // spearman.
            EntityType<? extends StatueEntity> type = types.get(batch.spawned);
            // The probe exists only to test ground support and is discarded right away. If
            // grounding moves the point by more than 1.0E-4 squared, the batch is cancelled.
            StatueEntity probe = type.m_20615_(batch.level);
            if (probe == null) { cancel(batch.request.towerId()); continue; }
            Optional<Vec3> supported = StatueFocusSummoner.ground(batch.level, position, probe);
            probe.m_146870_();
            if (supported.isEmpty() || supported.get().m_82557_(position) > 1.0E-4) {
                cancel(batch.request.towerId());
                continue;
            }
            boolean permanent = batch.request.expiresAtGameTime() == Long.MAX_VALUE
                    || SageAccessoryRules.hasLaurel(owner) || CuriosFinder.hasGeoSet(owner);
            // Lifespan is capped by LIFETIME and by the tower's remaining time; a tower expiring
            // in 300 ticks gives 300, and a Long.MAX_VALUE expiry gives 1200.
            int lifespan = (int) Math.min(PlayerArcaneTowers.LIFETIME, batch.request.expiresAtGameTime() - now);
            Optional<StatueEntity> spawned = StatueFocusSummoner.statue(batch.level, owner, type, position,
                    (float) Math.toDegrees(batch.gate.yaw()), lifespan, permanent);
            if (spawned.isEmpty()) { cancel(batch.request.towerId()); continue; }
            // The tag lets hasCapacity count this statue toward the tower cap of 6.
            spawned.get().getPersistentData().m_128379_(TOWER_OFFSPRING, true);
            if (batch.weak) StatueFocusSummoner.weakenLevelZero(spawned.get());
            StatueFocusSummoner.summonVisuals(batch.level, owner, spawned.get());
            batch.spawned++;
        }
    }

    void cancel(UUID towerId) {
        var batch = batches.remove(towerId);
        if (batch != null) publish(batch, null);
    }

    void close() {
        for (var towerId : List.copyOf(batches.keySet())) cancel(towerId);
    }

    private boolean hasBatchCapacity(ServerLevel level, ServerPlayer owner, int count) {
        // Unspawned slots in the owner's other batches in this level are added to the request, so
        // concurrent batches cannot overshoot the limits together.
        long reserved = batches.values().stream().filter(batch -> batch.level == level
                && batch.request.ownerId().equals(owner.m_20148_())).mapToLong(batch -> batch.positions.size() - batch.spawned).sum();
        return hasCapacity(level, owner, reserved + count);
    }

    /**
     * Fails fast when the additions alone exceed either limit. Otherwise, for example, with a
     * guard limit of 8 and 5 owned statues (4 tagged), adding 3 gives 8 ≤ 8 but 7 > 6, so it
     * fails.
     */
    private static boolean hasCapacity(ServerLevel level, ServerPlayer owner, long additions) {
        int guardLimit = GUARD_FOCUS.summonLimit();
        int towerLimit = 6;
        if (additions > guardLimit || additions > towerLimit) return false;
        long occupied = 0L;
        long towerBorn = 0L;
        Predicate<LivingEntity> family = GUARD_FOCUS.summonPredicate();
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof StatueEntity statue) || !statue.m_6084_() || statue.m_213877_()
                    || statue.getTrueOwner() != owner || !family.test(statue)) continue;
            occupied++;
            if (statue.getPersistentData().m_128471_(TOWER_OFFSPRING)) towerBorn++;
        }
        return occupied + additions <= guardLimit && towerBorn + additions <= towerLimit;
    }

    /**
     * A null gate clears the published gate for that request.
     */
    private void publish(Batch batch, SageStatueSummonService.Gate gate) {
        towers.publishSummonGate(batch.request, gate);
    }
}

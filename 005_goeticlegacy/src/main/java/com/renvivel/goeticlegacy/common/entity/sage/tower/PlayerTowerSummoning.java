/*
 * Turns a tower encounter request in SUMMON mode into a timed batch of statue servants for the
 * player who supports that tower. open checks the guard summon limit, searches for a ground site
 * that keeps clear of other batches, builds a gate, stores the batch under the tower id and
 * publishes the gate to the tower service. tick must be called repeatedly: it re-validates each
 * batch and spawns one statue per due slot, and any failure cancels the whole batch. cancel and
 * close remove batches and publish a null gate. Capacity checks add statues still owed by
 * unfinished batches to the live statues the player already owns.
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

final class PlayerTowerSummoning {
    /**
     * Shared spell instance that supplies the summon limit and the predicate deciding which
     * statues count toward it.
     */
    private static final StatueGuardSpell GUARD_FOCUS = new StatueGuardSpell();
    /**
     * Ticks between two spawns in one batch, after a fixed 60-tick lead.
     */
    private static final int STEP = 24;
    private static final int AWAKENING_AND_TAIL = 50;

    private final PlayerArcaneTowers players;
    private final SageArcaneTowerService towers;
    /**
     * At most one batch per tower id, because open refuses a tower that already has one.
     */
    private final Map<UUID, Batch> batches = new HashMap<>();

    PlayerTowerSummoning(PlayerArcaneTowers players, SageArcaneTowerService towers) { this.players = players; this.towers = towers; }

    /**
     * level0 plans a single statue at the squad's middle position and weakens it, while any other
     * call plans three statues.
     */
    boolean open(EncounterPrefabService.Snapshot encounter, boolean level0) {
        EncounterPrefabRequest request = encounter.request();
        ServerPlayer owner = players.supportedOwner(encounter);
        if (owner == null || !"SUMMON".equals(request.mode()) || batches.containsKey(request.towerId())) return false;
        ServerLevel level = owner.m_284548_();
        int count = level0 ? 1 : 3;
        // Counts statues reserved by this owner's pending batches as well as the new ones, so two
        // quick opens cannot together overshoot the limit.
        if (!hasBatchCapacity(level, owner, count)) return false;
        double yaw = Math.toRadians(owner.m_146908_());
        // The search starts 3 blocks off the request origin on x and z. An anchor is accepted only
        // if it yields exactly three squad positions and none lies closer than 3 blocks (squared
        // distance under 9) to a position of another batch in the same level.
        List<Vec3> sites = GroundPortalSummonPlanner.planSites(level, Vec3.m_82539_(request.origin().m_7918_(3, 0, 3)), 1, 1, 12, 6,
                anchor -> {
                    List<Vec3> positions = SageStatueSummonService.squadPositions(level, anchor, yaw);
                    return positions.size() == 3 && batches.values().stream().filter(batch -> batch.level == level)
                            .noneMatch(batch -> batch.positions.stream().anyMatch(existing -> positions.stream().anyMatch(next -> next.m_82546_(existing).m_165925_() < 9)));
                });
        // With no site, nothing is stored or published.
        if (sites.isEmpty()) return false;
        long now = level.m_46467_();
        // The gate ends at now + 60 + (count - 1) * 24 + 50, so a three-statue batch lasts 158
        // ticks and a single statue 110. The pulse argument buckets game time into 160-tick
        // windows.
        SageStatueSummonService.Gate gate = new SageStatueSummonService.Gate(
                SageTowerEncounter.summoningPulse(request.towerId(), now / 160L),
                sites.get(0), yaw, false, now, now + 60L + (count - 1) * STEP + 50L, false, true);
        List<Vec3> positions = SageStatueSummonService.squadPositions(level, gate.anchor(), yaw);
        // For level0 only index 1 is kept, and the batch still spawns types in list order, so that
        // statue is a spearman.
        Batch batch = new Batch(request, level, gate, level0 ? List.of(positions.get(1)) : positions, level0);
        batches.put(request.towerId(), batch);
        publish(batch, gate);
        return true;
    }

    void tick() {
        // Iterates over a copy because cancel removes entries from the map during the loop.
        for (Batch batch : List.copyOf(batches.values())) {
            EncounterPrefabService.Snapshot current = towers.towerSnapshot(batch.request.towerId());
            ServerPlayer owner = current == null ? null : players.supportedOwner(current);
            long now = batch.level.m_46467_();
            // The batch is dropped when the tower's snapshot is gone, its request was replaced,
            // the owner is no longer supported or the gate has expired.
            if (current == null || !current.request().equals(batch.request) || owner == null
                    || owner.m_5833_() || now >= batch.gate.end()) { cancel(batch.request.towerId()); continue; }
            // Statue i is due at gate start + 60 + i * 24, so a start of 1000 gives 1060, 1084 and
            // 1108. A finished batch waits here until the gate expiry check above cancels it.
            if (batch.spawned >= batch.positions.size() || now < batch.gate.start() + 60 + batch.spawned * STEP) continue;
            // The limit is checked again at each spawn, because other summons may have filled it
            // since open.
            if (!hasGuardCapacity(batch.level, owner, 1L)) { cancel(batch.request.towerId()); continue; }
            Vec3 position = batch.positions.get(batch.spawned);
            List<EntityType<? extends StatueEntity>> types = List.of(ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                    ModEntities.STATUE_SHIELD_GUARD_SERVANT.get(), ModEntities.STATUE_ARCHER_SERVANT.get());
            EntityType<? extends StatueEntity> type = types.get(batch.spawned);
            // The probe serves only the ground query and is not summoned.
            StatueEntity probe = type.m_20615_(batch.level);
            if (probe == null) { cancel(batch.request.towerId()); continue; }
            Optional<Vec3> ground = StatueFocusSummoner.ground(batch.level, position, probe);
            probe.m_146870_();
            // The ground found must match the planned spot to within 0.01 blocks (squared 0.0001),
            // otherwise the batch is cancelled instead of shifting the statue.
            if (ground.isEmpty() || ground.get().m_82557_(position) > 0.0001D) { cancel(batch.request.towerId()); continue; }
            boolean persistent = batch.request.expiresAtGameTime() == Long.MAX_VALUE
                    || SageAccessoryRules.hasLaurel(owner) || CuriosFinder.hasGeoSet(owner);
            // The lifetime is the time left before the request expires, capped at 1200 ticks. A
            // never-expiring request (Long.MAX_VALUE) therefore gets 1200.
            int lifetime = (int) Math.min(1200L, batch.request.expiresAtGameTime() - now);
            Optional<StatueEntity> statue = StatueFocusSummoner.statue(batch.level, owner, type, position,
                    (float) Math.toDegrees(batch.gate.yaw()), lifetime, persistent);
            if (statue.isEmpty()) { cancel(batch.request.towerId()); continue; }
            if (batch.level0) StatueFocusSummoner.weakenLevelZero(statue.get());
            StatueFocusSummoner.summonVisuals(batch.level, owner, statue.get());
            // Only a successful spawn advances the index that selects both position and type.
            batch.spawned++;
        }
    }

    /**
     * Publishing a null gate clears it in the tower service, and an unknown id does nothing.
     */
    void cancel(UUID towerId) {
        Batch batch = batches.remove(towerId);
        if (batch != null) publish(batch, null);
    }

    void close() {
        // Iterates over a copy of the keys because cancel removes them from the map.
        for (UUID towerId : List.copyOf(batches.keySet())) cancel(towerId);
    }

    /**
     * Reserved means planned minus spawned across this owner's batches in the same level. For
     * example, one batch with 3 planned and 1 spawned reserves 2, so a new three-statue batch asks
     * for 5 additions.
     */
    private boolean hasBatchCapacity(ServerLevel level, ServerPlayer owner, int count) {
        long reserved = batches.values().stream()
                .filter(batch -> batch.level == level && batch.request.ownerId().equals(owner.m_20148_()))
                .mapToLong(batch -> batch.positions.size() - batch.spawned).sum();
        return hasGuardCapacity(level, owner, reserved + count);
    }

    private static boolean hasGuardCapacity(ServerLevel level, ServerPlayer owner, long additions) {
        int limit = GUARD_FOCUS.summonLimit();
        // A limit of zero or less, or additions that alone exceed it, fails before any entities
        // are scanned.
        if (limit <= 0 || additions > limit) return false;
        long occupied = 0;
        Predicate<LivingEntity> family = GUARD_FOCUS.summonPredicate();
        for (Entity entity : level.m_8583_())
            if (entity instanceof StatueEntity statue && statue.m_6084_() && !statue.m_213877_()
                    && statue.getTrueOwner() == owner && family.test(statue)) occupied++;
        return occupied + additions <= limit;
    }

    private void publish(Batch batch, SageStatueSummonService.Gate gate) {
        towers.publishSummonGate(batch.request, gate);
    }

    private static final class Batch {
        final EncounterPrefabRequest request;
        final ServerLevel level;
        final SageStatueSummonService.Gate gate;
        final List<Vec3> positions;
        final boolean level0;
        /**
         * The only mutable field, counting statues placed and indexing the next position and type.
         */
        int spawned;
        Batch(EncounterPrefabRequest request, ServerLevel level, SageStatueSummonService.Gate gate,
                List<Vec3> positions, boolean level0) {
            this.request = request; this.level = level; this.gate = gate; this.positions = positions; this.level0 = level0;
        }
    }
}

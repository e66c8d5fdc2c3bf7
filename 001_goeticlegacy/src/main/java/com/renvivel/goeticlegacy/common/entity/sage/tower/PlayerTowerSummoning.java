/*
 * Spawns squads of statue servants for player-owned towers whose request is in SUMMON mode. open()
 * checks the owner, the mode, that the tower has no batch yet, and a 60-statue cap. It then plans
 * a ground site clear of every other batch, builds a Gate, stores a Batch under the tower id and
 * publishes the gate through the tower service. Each tick() call rechecks every batch and spawns
 * at most one statue per batch once that statue's time slot arrives. Any failed check cancels the
 * whole batch, and cancelling publishes a null gate for that request.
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
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

final class PlayerTowerSummoning {
    /**
     * Ticks between the spawn slots of successive statues in one batch.
     */
    private static final int STEP = 24;
    /**
     * Ticks added after the last spawn slot before the gate ends.
     */
    private static final int AWAKENING_AND_TAIL = 50;

    private final PlayerArcaneTowers players;
    private final SageArcaneTowerService towers;
    /**
     * One batch per tower id; open() refuses a tower that already has one.
     */
    private final Map<UUID, Batch> batches = new HashMap<>();

    PlayerTowerSummoning(PlayerArcaneTowers players, SageArcaneTowerService towers) {
        this.players = players; this.towers = towers;
    }

    boolean open(EncounterPrefabService.Snapshot snapshot, boolean weak) {
        EncounterPrefabRequest request = snapshot.request();
        ServerPlayer owner = players.supportedOwner(snapshot);
        if (owner == null || !"SUMMON".equals(request.mode())
                || batches.containsKey(request.towerId())) return false;
        ServerLevel level = owner.serverLevel();
        // A weak summon spawns one statue, a normal one spawns three.
        int count = weak ? 1 : 3;
        int roster = 0;
        // Counts the owner's live statues across the whole level, whatever their source.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof StatueEntity statue && statue.isAlive() && !statue.isRemoved()
                    && owner.getUUID().equals(statue.getOwnerId())) roster++;
        }
        // Adds the slots this owner's open batches have not yet filled; a batch with 3 positions
        // and 1 spawned reserves 2.
        int reserved = batches.values().stream()
                .filter(b -> b.request.ownerId().equals(owner.getUUID()))
                .mapToInt(b -> b.positions.size() - b.spawned).sum();
        // With 57 statues, 2 reserved and a normal summon of 3, the total is 62 > 60 and the
        // request is refused.
        if (roster + reserved + count > 60) return false;
        double yaw = Math.toRadians(owner.getYRot());
        List<Vec3> sites = GroundPortalSummonPlanner.planSites(level,
                Vec3.atBottomCenterOf(request.origin().offset(3, 0, 3)), 1, 1, 12, 6,
                anchor -> {
                    List<Vec3> candidatePositions = SageStatueSummonService.squadPositions(
                            level, anchor, yaw);
                    return candidatePositions.size() == 3 && batches.values().stream()
                            .filter(b -> b.level == level)
                            .noneMatch(b -> b.positions.stream().anyMatch(p -> candidatePositions
                                    .stream().anyMatch(candidate -> candidate.subtract(p).horizontalDistanceSqr() < 9.0)));
                });
        if (sites.isEmpty()) return false;
        // The pulse uses the game time in 160-tick buckets. The gate ends 60 + (count - 1) * 24 +
        // 50 ticks after now: 158 for a squad of three and 110 for a weak single statue.
        long now = level.getGameTime();
        SageStatueSummonService.Gate gate = new SageStatueSummonService.Gate(
                SageTowerEncounter.summoningPulse(request.towerId(), now / 160L), sites.get(0), yaw,
                false, now, now + 60 + (long) (count - 1) * STEP + AWAKENING_AND_TAIL, false, true);
        // Positions are recomputed at the chosen anchor; a weak batch keeps only the middle one.
        List<Vec3> positions = SageStatueSummonService.squadPositions(level, gate.anchor(), yaw);
        Batch batch = new Batch(request, level, gate, weak
                ? List.of(positions.get(1)) : positions, weak);
        // Stored before publishing so the gate is already tracked when the tower service sees it.
        batches.put(request.towerId(), batch);
        publish(batch, gate);
        return true;
    }

    void tick() {
        // Iterates a copy because cancel() removes entries from the map.
        for (Batch batch : List.copyOf(batches.values())) {
            EncounterPrefabService.Snapshot snapshot = towers.towerSnapshot(batch.request.towerId());
            ServerPlayer owner = snapshot == null ? null : players.supportedOwner(snapshot);
            long now = batch.level.getGameTime();
            // Cancels when the tower is gone, its request changed, the owner is missing or a
            // spectator, or the gate has expired.
            if (snapshot == null || !snapshot.request().equals(batch.request)
                    || owner == null || owner.isSpectator() || now >= batch.gate.end()) {
                cancel(batch.request.towerId());
                continue;
            }
            // Statue i becomes due at start + 60 + i * 24; the third is due at start + 108, before
            // the end at start + 158.
            if (batch.spawned >= batch.positions.size()
                    || now < batch.gate.start() + 60 + batch.spawned * STEP) continue;
            Vec3 position = batch.positions.get(batch.spawned);
            List<EntityType<? extends StatueEntity>> types = List.of(ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                    ModEntities.STATUE_SHIELD_GUARD_SERVANT.get(),
                    ModEntities.STATUE_ARCHER_SERVANT.get());
            // The spawn index picks the type: spearman, then shield guard, then archer. A weak
            // batch therefore places a spearman at the middle position.
            EntityType<? extends StatueEntity> type = types.get(batch.spawned);
            // A throwaway probe of the right type is used only to test grounding and is discarded
            // whatever the result.
            StatueEntity probe = type.create(batch.level);
            if (probe == null) { cancel(batch.request.towerId()); continue; }
            Optional<Vec3> ground = StatueFocusSummoner.ground(batch.level, position, probe);
            probe.discard();
            // The ground found must match the planned position within 0.01 blocks (squared
            // 0.0001); otherwise the whole batch is cancelled.
            if (ground.isEmpty() || ground.get().distanceToSqr(position) > 0.0001) {
                cancel(batch.request.towerId()); continue;
            }
            // The statue is permanent when the request never expires, or when
            // SageAccessoryRules.hasLaurel or CuriosFinder.hasGeoSet holds for the owner.
            boolean permanent = batch.request.expiresAtGameTime() == Long.MAX_VALUE
                    || SageAccessoryRules.hasLaurel(owner)
                    || CuriosFinder.hasGeoSet(owner);
            // Lifespan is the time left until the request expires, capped at 1200 ticks; the cap
            // also keeps the int cast in range when the expiry is Long.MAX_VALUE.
            int lifespan = (int) Math.min(1_200L,
                    batch.request.expiresAtGameTime() - now);
            Optional<StatueEntity> spawned = StatueFocusSummoner.statue(batch.level, owner,
                    type, position, (float) Math.toDegrees(batch.gate.yaw()), lifespan,
                    permanent);
            if (spawned.isEmpty()) { cancel(batch.request.towerId()); continue; }
            if (batch.weak) StatueFocusSummoner.weakenLevelZero(spawned.get());
            StatueFocusSummoner.summonVisuals(batch.level, owner, spawned.get());
            // The counter advances only after a successful spawn, so it indexes both the next
            // position and the next type.
            batch.spawned++;
        }
    }

    /**
     * Unknown tower ids are a no-op; a known batch is removed and its gate withdrawn by publishing
     * null.
     */
    void cancel(UUID towerId) {
        Batch batch = batches.remove(towerId);
        if (batch != null) publish(batch, null);
    }

    /**
     * Iterates over a copy of the keys because cancel() removes them.
     */
    void close() { for (UUID id : List.copyOf(batches.keySet())) cancel(id); }

    private void publish(Batch batch, SageStatueSummonService.Gate gate) {
        towers.publishSummonGate(batch.request, gate);
    }

    /**
     * Per-tower summon state; only spawned changes after construction.
     */
    private static final class Batch {
        final EncounterPrefabRequest request;
        final ServerLevel level;
        final SageStatueSummonService.Gate gate;
        final List<Vec3> positions;
        final boolean weak;
        int spawned;

        Batch(EncounterPrefabRequest request, ServerLevel level,
                SageStatueSummonService.Gate gate, List<Vec3> positions, boolean weak) {
            this.request = request; this.level = level; this.gate = gate;
            this.positions = positions; this.weak = weak;
        }
    }
}

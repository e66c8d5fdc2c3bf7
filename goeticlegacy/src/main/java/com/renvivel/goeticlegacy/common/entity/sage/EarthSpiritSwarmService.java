/*
 * Runs a Sage's multi-portal spirit summon in two steps. `plan` chooses ground sites around a live
 * Sage in phase 0 or 2 and builds portals with spawn positions. The caller then supplies one lease
 * per spirit, in portal order, and calls `commit` within 200 ticks of planning. `commit` rechecks
 * the plan, the owner and every lease before spawning. Leases are consumed by a running index over
 * the portals, and any lease that does not produce a spirit is returned to the Sage's ledger. The
 * Result reports spawn counts per portal.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritLease;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritOwnerBridge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Plans a multi-portal spirit swarm and spawns it from reserved leases. A stale
 * plan, an owner-state change or an invalid lease cancels every reservation; a
 * portal whose ground moved or became obstructed returns only its own leases.
 */
public final class EarthSpiritSwarmService {
    public static final double FIELD_RADIUS = 24.0;

    /**
     * A portal holds 2 to 4 spawn positions; anything else throws.
     */
    public record Portal(UUID groupId, Vec3 groundAnchor, List<Vec3> spawnPositions) {
        public Portal {
            if (groupId == null || groundAnchor == null || spawnPositions == null
                    || spawnPositions.size() < 2 || spawnPositions.size() > 4
                    || spawnPositions.stream().anyMatch(position -> position == null)) {
                throw new IllegalArgumentException("Invalid spirit portal group");
            }
            spawnPositions = List.copyOf(spawnPositions);
        }
        public int spiritCount() { return spawnPositions.size(); }
    }

    public record Plan(UUID ownerId, int phaseId, String dimension, long plannedAt,
                       List<Portal> portals) {
        /**
         * Phase must be 0 or 2, with 3 to 5 portals, otherwise the constructor throws.
         */
        public Plan {
            if (ownerId == null || phaseId != 0 && phaseId != 2 || dimension == null
                    || plannedAt < 0 || portals == null || portals.size() < 3 || portals.size() > 5)
                throw new IllegalArgumentException("Invalid spirit swarm plan");
            portals = List.copyOf(portals);
        }

        /**
         * This is the exact lease count that `commit` expects; for example, portals of 3, 2 and 4
         * spirits need 9 leases.
         */
        public int totalSpirits() {
            return portals.stream().mapToInt(Portal::spiritCount).sum();
        }
    }

    public record PortalOutcome(UUID groupId, Vec3 groundAnchor,
                                long startTick, int spawnedCount) {}

    public record Result(int spawnedCount, List<PortalOutcome> portals) {
        public Result { portals = List.copyOf(portals); }
    }

    private EarthSpiritSwarmService() {}

    public static Plan plan(ServerLevel level, SageEntity owner) {
        if (level == null || owner == null || owner.m_9236_() != level || !owner.m_6084_()) return null;
        int phase = owner.currentPhase().id();
        if (phase != 0 && phase != 2) return null;
        int count = SageCombatTuning.configuredSpiritPerPortal();
        int preferred = SageCombatTuning.configuredSpiritPortalCount();
        // Capacity is checked for the full preferred size before any site search; for example, 4
        // portals of 3 spirits need 12 reservable slots.
        if (!owner.spiritLedger().canReserve(preferred * count, level.m_46467_())) return null;

        List<Vec3> anchors = GroundPortalSummonPlanner.planSites(
                level, owner.m_20182_(), preferred, 3, FIELD_RADIUS, 6.0,
                site -> withinSummonRange(owner.m_20182_(), site)
                        && portalClear(level, site));
        if (anchors.isEmpty()) return null;
        List<Portal> portals = new ArrayList<>(anchors.size());
        for (Vec3 anchor : anchors) {
            UUID groupId = UUID.randomUUID();
            portals.add(new Portal(groupId, anchor,
                    SpiritPortalPlacement.spawnPositions(anchor, groupId, count)));
        }
        // Returning null here avoids the exception the `Plan` constructor throws below 3 portals.
        if (portals.size() < 3) return null;
        return new Plan(owner.m_20148_(), phase,
                level.m_46472_().m_135782_().toString(), level.m_46467_(), portals);
    }

    public static Result commit(ServerLevel level, Plan plan, List<EarthSpiritLease> leases) {
        // Resolves to null unless the plan's owner UUID finds a `SageEntity`. A null owner makes
        // `cancelPending` do nothing.
        SageEntity owner = level == null || plan == null
                || !(level.m_8791_(plan.ownerId()) instanceof SageEntity sage) ? null : sage;
        // The plan must be 0 to 200 ticks old and in the same dimension. For example, planned at
        // 1000 and committed at 1201 is rejected, and a clock earlier than `plannedAt` is rejected
        // too.
        if (level == null || plan == null || leases == null || leases.size() != plan.totalSpirits()
                || level.m_46467_() < plan.plannedAt()
                || level.m_46467_() - plan.plannedAt() > 200L
                || !level.m_46472_().m_135782_().toString().equals(plan.dimension())) {
            cancelPending(owner, leases);
            return new Result(0, List.of());
        }
        if (owner == null || !owner.m_6084_() || owner.currentPhase().id() != plan.phaseId()) {
            cancelPending(owner, leases);
            return new Result(0, List.of());
        }
        // Every lease must be valid, unexpired and issued for this owner, dimension and phase,
        // with no capacity token repeated. One bad lease cancels the whole batch before anything
        // spawns.
        HashSet<UUID> tokens = new HashSet<>();
        for (EarthSpiritLease lease : leases) {
            if (lease == null || !lease.isValid() || lease.isExpired(level.m_46467_())
                    || !lease.matchesOwner(plan.ownerId(), plan.dimension(), plan.phaseId())
                    || !tokens.add(lease.capacityToken())) {
                cancelPending(owner, leases);
                return new Result(0, List.of());
            }
        }
        // Leases are consumed in portal order. With portal sizes 3, 2 and 4, the second portal
        // uses indices 3 and 4.
        int index = 0;
        int spawned = 0;
        long now = level.m_46467_();
        List<PortalOutcome> outcomes = new ArrayList<>(plan.portals().size());
        for (Portal portal : plan.portals()) {
            int groupSpawned = 0;
            // A portal whose ground shifted or whose clearance is now blocked cancels only its own
            // lease slice, advances the index past it, and adds no outcome.
            if (!sameGround(level, portal.groundAnchor())
                    || !portalClear(level, portal.groundAnchor())) {
                cancelPending(owner, leases.subList(index, index + portal.spiritCount()));
                index += portal.spiritCount();
                continue;
            }
            EarthSpiritEntity.PortalOrigin origin = new EarthSpiritEntity.PortalOrigin(
                    portal.groupId(), portal.groundAnchor(), now);
            for (Vec3 position : portal.spawnPositions()) {
                EarthSpiritLease lease = leases.get(index++);
                if (EarthSpiritEntity.spawnReserved(level, lease, position, origin)
                        == EarthSpiritEntity.SpawnResult.SPAWNED) {
                    groupSpawned++;
                    spawned++;
                } else {
                    // A failed spawn returns just that lease, so the other spirits in the portal
                    // still count.
                    cancelPending(owner, List.of(lease));
                }
            }
            // A portal that passed its ground checks is reported even if none of its spirits
            // spawned.
            outcomes.add(new PortalOutcome(portal.groupId(), portal.groundAnchor(), now, groupSpawned));
        }
        return new Result(spawned, outcomes);
    }

    private static boolean portalClear(ServerLevel level, Vec3 anchor) {
        AABB clearance = SpiritPortalPlacement.clearance(anchor);
        // The clearance box must fit inside the level's height limits and pass every loaded,
        // border and collision check listed.
        return clearance.f_82289_ >= level.m_141937_()
                && clearance.f_82292_ < level.m_151558_()
                && AxisCombatGeometry.loaded(level, clearance)
                && level.m_6857_().m_61935_(clearance)
                && level.m_45772_(clearance)
                && !level.m_46855_(clearance)
                && AxisCombatGeometry.livingFootprintClear(level, clearance);
    }

    static boolean withinSummonRange(Vec3 center, Vec3 anchor) {
        // The bounds 64 and 576 are 8 squared and 24 squared; the upper one matches
        // `FIELD_RADIUS`.
        double distance = anchor.m_82546_(center).m_165925_();
        return distance >= 64.0
                && distance <= 576.0;
    }

    private static boolean sameGround(ServerLevel level, Vec3 planned) {
        Vec3 current = GroundPortalSummonPlanner.groundNear(
                level, planned.f_82479_, planned.f_82481_, planned.f_82480_, 0.5);
        // Ground is re-found at the planned x and z, and must sit within 0.01 of the planned
        // height; no ground found counts as moved.
        return current != null && Math.abs(current.f_82480_ - planned.f_82480_) < 0.01;
    }

    private static void cancelPending(SageEntity owner, List<EarthSpiritLease> leases) {
        if (owner == null || leases == null) {
            return;
        }
        EarthSpiritOwnerBridge bridge = EarthSpiritOwnerBridge.forOwner(owner);
        // Reservations are only returned when the owner's bridge is a `SageSpiritLedger`;
        // otherwise nothing is cancelled.
        if (bridge instanceof SageSpiritLedger ledger) {
            for (EarthSpiritLease lease : leases) {
                ledger.cancelReservation(lease);
            }
        }
    }
}

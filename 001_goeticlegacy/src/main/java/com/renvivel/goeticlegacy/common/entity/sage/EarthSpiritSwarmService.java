/*
 * Builds a two-step Earth Spirit summon for a SageEntity. plan() asks the owner's ledger about
 * capacity, picks three separated ground sites around the owner, and gives each site a fresh group
 * UUID and two spawn positions. It returns an immutable snapshot of owner, phase, dimension and
 * planning tick. commit() checks that snapshot and the caller's leases against the live level,
 * then spends the leases in portal order, one per spawn position. Any rejection passes the
 * affected leases to cancelPending, which returns them to the owner's SageSpiritLedger.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Plans ground portal groups for an Earth Spirit swarm and commits the leased spawns.
 * Every lease not consumed by spawning is cancelled by {@link #commit}.
 */
public final class EarthSpiritSwarmService {
    /**
     * Planning radius handed to planSites; withinSummonRange enforces the same limit, since 576 is
     * 24 squared.
     */
    public static final double FIELD_RADIUS = 24.0;

    /** One portal group.  The portal and every spawn position belong to its groupId. */
    public record Portal(UUID groupId, Vec3 groundAnchor, List<Vec3> spawnPositions) {
        /**
         * Enforces two to four non-null positions and stores an unmodifiable copy, so later edits
         * to the caller's list cannot change a planned group.
         */
        public Portal {
            if (groupId == null || groundAnchor == null || spawnPositions == null
                    || spawnPositions.size() < 2 || spawnPositions.size() > 4
                    || spawnPositions.stream().anyMatch(java.util.Objects::isNull)) {
                throw new IllegalArgumentException("Invalid spirit portal group");
            }
            spawnPositions = List.copyOf(spawnPositions);
        }

        public int spiritCount() {
            return spawnPositions.size();
        }
    }

    public record Plan(UUID ownerId, int phaseId, String dimension, long plannedAt, List<Portal> portals) {
        /**
         * The phase and portal-count limits repeat plan()'s own gates, so a Plan built by plan()
         * never trips this constructor.
         */
        public Plan {
            if (ownerId == null || (phaseId != 0 && phaseId != 2)
                    || dimension == null || plannedAt < 0L || portals == null
                    || portals.size() < 3 || portals.size() > 5) {
                throw new IllegalArgumentException("Invalid spirit swarm plan");
            }
            portals = List.copyOf(portals);
        }
        /**
         * commit() requires exactly this many leases, matched one-to-one with spawn positions in
         * portal order.
         */
        public int totalSpirits() {
            return portals.stream().mapToInt(Portal::spiritCount).sum();
        }
    }

    public record Result(int spawnedCount, List<PortalOutcome> portals) {
        public Result { portals = List.copyOf(portals); }
    }
    /**
     * startTick is the commit tick shared by the whole group; spawnedCount may be zero when the
     * portal passed its re-check but every spawn failed.
     */
    public record PortalOutcome(UUID groupId, Vec3 groundAnchor, long startTick, int spawnedCount) {}

    private EarthSpiritSwarmService() {}

    /**
     * Returns null, rather than a partial plan, whenever any gate fails.
     */
    public static Plan plan(ServerLevel level, SageEntity owner) {
        if (level == null || owner == null || owner.m_9236_() != level || !owner.m_6084_()) return null;
        int phase = owner.currentPhase().id();
        if (phase != 0 && phase != 2) return null;
        int count = 2;
        int portals = 3;
        // Checks capacity for portals * count = 6 spirits at the current tick before doing any
        // site search.
        if (!owner.spiritLedger().canReserve(portals * count, level.m_46467_())) return null;
        // Preferred and minimum are both 3, so planSites yields exactly three anchors or an empty
        // list; the filter keeps sites 8 to 24 blocks out with room for a portal.
        List<Vec3> anchors = GroundPortalSummonPlanner.planSites(level, owner.m_20182_(), portals,
                3,
                FIELD_RADIUS, 6.0,
                site -> withinSummonRange(owner.m_20182_(), site) && portalClear(level, site));
        if (anchors.isEmpty()) return null;
        List<Portal> planned = new ArrayList<>(anchors.size());
        for (Vec3 anchor : anchors) {
            // Each group gets its own UUID, which is also passed to spawnPositions when that
            // group's positions are laid out.
            UUID group = UUID.randomUUID();
            planned.add(new Portal(group, anchor,
                    SpiritPortalPlacement.spawnPositions(anchor, group, count)));
        }
        if (planned.size() < 3) return null;
        // The dimension string and tick are stored so commit() can detect a plan carried to
        // another dimension or kept too long.
        return new Plan(owner.m_20148_(), phase, level.m_46472_().m_135782_().toString(),
                level.m_46467_(), planned);
    }

    /**
     * leases must be ordered like the plan: portal by portal, and within a portal in
     * spawnPositions order.
     */
    public static Result commit(ServerLevel level, Plan plan, List<EarthSpiritLease> leases) {
        Entity found = level == null || plan == null ? null : level.m_8791_(plan.ownerId());
        SageEntity owner = found instanceof SageEntity sage ? sage : null;
        // Snapshot checks: the lease count must match, and the commit must fall within 200 ticks
        // after planning (planned at 1000: tick 1200 passes, 1201 fails), in the same dimension.
        if (level == null || plan == null || leases == null
                || leases.size() != plan.totalSpirits() || level.m_46467_() < plan.plannedAt()
                || level.m_46467_() - plan.plannedAt() > 200L
                || !level.m_46472_().m_135782_().toString().equals(plan.dimension())) {
            // The owner may still be null here; cancelPending then does nothing.
            cancelPending(owner, leases);
            return new Result(0, List.of());
        }
        if (owner == null || !owner.m_6084_() || owner.currentPhase().id() != plan.phaseId()) {
            cancelPending(owner, leases);
            return new Result(0, List.of());
        }
        // Every lease is validated before anything spawns, so one bad, expired, foreign or
        // duplicate-token lease rejects the whole batch.
        HashSet<UUID> seen = new HashSet<>();
        for (EarthSpiritLease lease : leases) {
            if (lease == null || !lease.isValid() || lease.isExpired(level.m_46467_())
                    || !lease.matchesOwner(plan.ownerId(), plan.dimension(), plan.phaseId())
                    || !seen.add(lease.capacityToken())) {
                cancelPending(owner, leases);
                return new Result(0, List.of());
            }
        }
        // next is the cursor into leases; each portal consumes spiritCount of them, whether it
        // spawns or is skipped.
        int next = 0;
        int spawned = 0;
        long tick = level.m_46467_();
        List<PortalOutcome> outcomes = new ArrayList<>(plan.portals().size());
        for (Portal portal : plan.portals()) {
            int groupSpawned = 0;
            // The ground may have changed since planning; a group whose anchor moved or is blocked
            // cancels only its own slice of leases.
            if (!sameGround(level, portal.groundAnchor()) || !portalClear(level, portal.groundAnchor())) {
                cancelPending(owner, leases.subList(next, next + portal.spiritCount()));
                next += portal.spiritCount();
                continue;
            }
            EarthSpiritEntity.PortalOrigin origin = new EarthSpiritEntity.PortalOrigin(
                    portal.groupId(), portal.groundAnchor(), tick);
            for (Vec3 position : portal.spawnPositions()) {
                EarthSpiritLease lease = leases.get(next++);
                EarthSpiritEntity.SpawnResult result = EarthSpiritEntity.spawnReserved(
                        level, lease, position, origin);
                // A SPAWNED result uses up the lease; any other result cancels that one lease and
                // leaves the rest of the group going.
                if (result == EarthSpiritEntity.SpawnResult.SPAWNED) {
                    spawned++;
                    groupSpawned++;
                } else {
                    cancelPending(owner, List.of(lease));
                }
            }
            outcomes.add(new PortalOutcome(portal.groupId(), portal.groundAnchor(), tick, groupSpawned));
        }
        return new Result(spawned, outcomes);
    }

    /**
     * The portal's clearance box must sit between the level's m_141937_ and m_151558_ bounds, be
     * loaded, and pass the m_6857_, collision, m_46855_ and living-footprint checks.
     */
    private static boolean portalClear(ServerLevel level, Vec3 anchor) {
        AABB clearance = SpiritPortalPlacement.clearance(anchor);
        return clearance.f_82289_ >= level.m_141937_() && clearance.f_82292_ < level.m_151558_()
                && AxisCombatGeometry.loaded(level, clearance)
                && level.m_6857_().m_61935_(clearance)
                && level.m_45772_(clearance) && !level.m_46855_(clearance)
                && AxisCombatGeometry.livingFootprintClear(level, clearance);
    }

    /**
     * 64 and 576 are the squares of 8 and FIELD_RADIUS.
     */
    static boolean withinSummonRange(Vec3 center, Vec3 anchor) {
        double distance = anchor.m_82546_(center).m_165925_();
        return distance >= 64.0 && distance <= 576.0;
    }

    /**
     * Searches again at the planned x and z within 0.5 of the planned height; the anchor holds
     * only if the surface found is the same height to within 0.01.
     */
    private static boolean sameGround(ServerLevel level, Vec3 planned) {
        Vec3 current = GroundPortalSummonPlanner.groundNear(level, planned.f_82479_, planned.f_82481_,
                planned.f_82480_, 0.5);
        return current != null && Math.abs(current.f_82480_ - planned.f_82480_) < 0.01;
    }

    /**
     * Cancels only through a SageSpiritLedger; with no owner, no leases, or a different bridge
     * type, the leases are left untouched.
     */
    private static void cancelPending(SageEntity owner, List<EarthSpiritLease> leases) {
        if (owner == null || leases == null) return;
        if (EarthSpiritOwnerBridge.forOwner(owner) instanceof SageSpiritLedger ledger) {
            for (EarthSpiritLease lease : leases) ledger.cancelReservation(lease);
        }
    }
}

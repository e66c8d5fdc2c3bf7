/*
 * Runs the statue servants a sage boss summons in combat. It opens portal gates, fills each gate
 * with a Deployment of unspawned statues, and releases those statues one at a time after path and
 * capacity checks. Every registered statue holds an expiry lease in the units map and a
 * SageSquadSummon tag that carries a random encounter id. tick drives pruning, gate expiry,
 * deployment finish or cancel, golem reinforcement rolls, gate following and squad timing through
 * nextSquad, and plan must come before open. Static event handlers discard statues whose tag no
 * longer matches their owner's lease, and save and load keep only body gates and released units.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.Polarice3.Goety.api.magic.ISummonSpell;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSpawnProfile;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class SageStatueSummonService {
    /**
     * Key under which save writes this service's state into the owner's stored compound and load
     * reads it back.
     */
    private static final String SAVE_KEY = "SageStatueSummons";
    /**
     * Persistent-data key of the per-statue tag holding Encounter, Phase and Expires, plus Tower
     * and TowerBatchPending for tower squads.
     */
    private static final String UNIT_KEY = "SageSquadSummon";
    /**
     * load drops the whole saved state when the stored Version differs from this value.
     */
    private static final int VERSION = 1;

    /**
     * A portal gate: anchor is its ground point, yaw is the atan2 angle facing the owner, and
     * start and end bound the ticks it stays open. Phase-two body gates use Long.MAX_VALUE as end
     * and so never expire by time.
     */
    public record Gate(UUID id, Vec3 anchor, double yaw, boolean large, long start, long end,
                       boolean golem, boolean tower) {
        /**
         * Shorthand for a plain body gate, with neither the golem nor the tower flag set.
         */
        public Gate(UUID id, Vec3 anchor, double yaw, boolean large, long start, long end) {
            this(id, anchor, yaw, large, start, end, false, false);
        }

        public Gate(UUID id, Vec3 anchor, double yaw, boolean large, long start,
                    long end, boolean golemGate) {
            this(id, anchor, yaw, large, start, end, golemGate, false);
        }
    }
    /**
     * A squad is always one spearman, one shield guard and one archer; hasTowerCapacity also
     * counts tower work in multiples of this.
     */
    private static final int SQUAD_SIZE = 3;

    /**
     * Snapshot made by plan and checked by open: the owner id, the phase id and the tick it was
     * made, so a stale or foreign plan is refused.
     */
    record Plan(UUID owner, int phase, long plannedAt, List<Gate> gates) {}
    /**
     * UNKNOWN is only set by load for a saved non-golem unit without a Tower flag; prune resolves
     * it from the loaded statue's tag, and until then hasTowerCapacity counts it as tower work.
     */
    private enum Origin { OTHER, TOWER, UNKNOWN }

    /**
     * Lease kept for each registered statue. When roleKnown is false, hasCapacity counts the unit
     * as regular and golemSlots and hasReleaseCapacity also count it as a golem, so an unknown
     * role is charged on both sides.
     */
    private record Unit(long expires, int phase, boolean golem, boolean roleKnown,
                        Origin origin) {
    }

    /**
     * A batch of statues created for one gate but added to the level one by one. members,
     * reservations and exits share indexes, and released counts how many have been spawned so far.
     */
    private static final class Deployment {
        final Gate gate;
        final List<StatueEntity> members;
        final List<UUID> reservations;
        final List<Vec3> exits;
        // Absolute golem slot occupied by index zero.
        final int golemReceiptBase;
        long nextRelease;
        long finishedAt;
        int released;
        boolean committing;

        Deployment(Gate gate, List<StatueEntity> members, List<Vec3> exits,
                   long nextRelease, int golemReceiptBase) {
            this.gate = gate;
            this.members = members;
            this.exits = exits;
            this.nextRelease = nextRelease;
            this.golemReceiptBase = golemReceiptBase;
            // The ids are captured once so that later checks, and the unit entries they key, still
            // refer to the ids each member was registered under.
            this.reservations = members.stream().map(Entity::m_20148_).toList();
        }
    }

    private final SageEntity owner;
    /**
     * Open gates, in order; the projection and followGates both walk this list.
     */
    private final List<Gate> gates = new ArrayList<>(5);
    /**
     * Gate id to the tick its next squad is due; Long.MAX_VALUE, or no entry at all, means no
     * squad is pending.
     */
    private final Map<UUID, Long> nextSquad = new LinkedHashMap<>();
    /**
     * Registered leases keyed by statue id. Insertion order matters because hasReleaseCapacity
     * walks this map in order.
     */
    private final Map<UUID, Unit> units = new LinkedHashMap<>();
    /**
     * At most one deployment per gate, keyed by gate id; cancel and finish use remove(key, value),
     * so they only drop the mapping if it still points at that same deployment.
     */
    private final Map<UUID, Deployment> deployments = new LinkedHashMap<>();
    /**
     * Marks tower gates: gate id to the request that opened them. Gates in this map are left out
     * of body-gate counts and out of saves.
     */
    private final Map<UUID, EncounterPrefabRequest> towerGateSources = new LinkedHashMap<>();
    // Delay before a tower gate summons its squad.
    private static final int TOWER_CIRCLE_TICKS = 60;
    /**
     * Stamped into every statue's tag. Replacing it in invalidate or load makes statues summoned
     * earlier fail isOurs and the encounter check in unitTick.
     */
    private UUID encounter = UUID.randomUUID();
    /**
     * Phase id the current units belong to; -1 until reconcilePhase, invalidate or load sets it.
     */
    private int phase = -1;
    private boolean halfReached;
    /**
     * Golems spawned in phase two, capped at 60 on increment and on load.
     */
    private int golemsSpawned;
    /**
     * Tick before which no golem gate is planned; it is pushed 80 ticks ahead on each golem plan
     * and on each cancelled golem deployment.
     */
    private long nextGolemAttempt;
    private long nextGolemRoll;
    /**
     * Set by a 25% roll in tick after the golem quota is met and a slot has freed, and cleared by
     * the next golem release.
     */
    private boolean golemReinforcementReady;
    private boolean phaseOneGolemSpawned;
    /**
     * Earliest tick for the next phase-one wave; open pushes it 600 ticks past each phase-one
     * gate.
     */
    private long nextWave;
    private long nextOpeningAttempt;
    private long nextFollowAttempt;

    public SageStatueSummonService(SageEntity owner) {
        this.owner = owner;
    }

    /**
     * Returns a copy so callers can't change the live list.
     */
    public List<Gate> gates() {
        return List.copyOf(this.gates);
    }

    /**
     * Counts every lease, including reservations for deployment members that are not yet in the
     * level.
     */
    public int activeCount() {
        return this.units.size();
    }

    /**
     * True for a registered member of any live deployment, whether or not it has been released
     * yet.
     */
    public boolean controlsPortalExit(UUID member) {
        return this.units.containsKey(member) && this.deployments.values().stream()
                .anyMatch(deployment -> deployment.reservations.contains(member));
    }

    /**
     * Takes an existing statue that is bound to this owner into the encounter as a unit. It
     * refuses when the owner is not in a server level or not fighting, when the statue is in
     * another level, is removed, or belongs to another owner, when capacity is full, or when the
     * id is already registered.
     */
    public boolean registerActivation(StatueEntity statue) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || !(owner.m_6084_() && !owner.m_213877_() && owner.isCombatPhase()
                && statue.m_9236_() == level && statue.isOwnerBoundEntityType()
                && owner.m_20148_().equals(statue.getOwnerId()) && !statue.m_213877_())) {
            return false;
        }
        // Phase is reconciled and expired leases are pruned before the capacity check, so the
        // check runs against the current phase and freed slots.
        reconcilePhase();
        long now = level.m_46467_();
        prune(level, now);
        boolean golem = statue.role() == StatueRole.GOLEM;
        // A golem asks for one golem slot and no regular room; any other role asks for one regular
        // slot.
        if (!hasCapacity(golem ? 0 : 1, golem ? 1 : 0) || units.containsKey(statue.m_20148_())) return false;
        // A 12000-tick lease; unitTick and syncLifespan both reject or clamp anything further
        // ahead.
        long expires = now + 12000L;
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Encounter", encounter);
        tag.m_128405_("Phase", phase);
        tag.m_128356_("Expires", expires);
        statue.getPersistentData().m_128365_(UNIT_KEY, tag);
        if (owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER) {
            statue.upgradePhaseTwo(false);
        }
        syncLifespan(statue);
        units.put(statue.m_20148_(), new Unit(expires, phase, golem, true, Origin.OTHER));
        return true;
    }

    /**
     * Only drops the lease. If the statue keeps its tag, unitTick's matchesLease check fails on
     * its next tick while the owner is loaded, and the statue is discarded.
     */
    public void rollbackActivation(UUID registeredId) {
        units.remove(registeredId);
    }

    /**
     * True only if the statue's tag carries this encounter, its lease still exists, has not
     * expired and comes from a phase the current phase keeps, and the tag's Phase and Expires
     * equal the lease exactly. A statue with a stale or copied tag therefore fails.
     */
    public boolean activationRegistered(StatueEntity statue) {
        CompoundTag tag = statue.getPersistentData().m_128469_(UNIT_KEY);
        Unit unit = units.get(statue.m_20148_());
        return isOurs(statue) && unit != null && owner.currentPhase().retainsSummonFrom(unit.phase())
                && unit.expires() > owner.m_9236_().m_46467_()
                && tag.m_128451_("Phase") == unit.phase()
                && tag.m_128454_("Expires") == unit.expires();
    }

    /**
     * One server tick of summon management. The order matters: the phase is reconciled first, then
     * leases are pruned so capacity is current, then dead tower sources and expired gates are
     * dropped, then deployments are checked, and only then are new squads spawned and members
     * released.
     */
    public void tick(ServerLevel level) {
        if (!owner.m_6084_() || !owner.isCombatPhase()) return;
        reconcilePhase();
        long now = level.m_46467_();
        // Latches once health falls to half; later healing does not reset it.
        if (phase == SagePhase.PHASE_TWO_PLACEHOLDER.id() && owner.m_21223_() <= owner.m_21233_() * 0.5F) {
            halfReached = true;
        }
        // Runs before the deployment checks, so a dead or expired released member is already
        // unregistered and its deployment is cancelled below.
        prune(level, now);
        // Stop tower squads whose request is no longer available.
        for (EncounterPrefabRequest tower : List.copyOf(towerGateSources.values())) {
            if (!towerAvailable(level, tower)) stopTowerSquad(tower.towerId());
        }
        // Only gates with a finite end can expire here; phase-two body gates end at Long.MAX_VALUE
        // and stay until cleared. Their schedule and tower source go with them.
        boolean expiredGate = gates.removeIf(gate -> {
            if (now < gate.end()) return false;
            nextSquad.remove(gate.id());
            towerGateSources.remove(gate.id());
            return true;
        });
        if (expiredGate) publish();
        // Iterates a copy because cancelling or finishing removes entries from deployments.
        for (Deployment deployment : List.copyOf(deployments.values())) {
            if (!gates.contains(deployment.gate)
                    || deployment.members.subList(0, deployment.released).stream()
                    .anyMatch(member -> !member.m_6084_() || member.m_213877_() || !activationRegistered(member))) {
                cancelDeployment(deployment);
            } else if (deployment.released == deployment.members.size() && now >= deployment.finishedAt) {
                finishDeployment(deployment);
            }
        }
        // Publishes every tick, not only on change, so the projection's DefenseLinks follow golems
        // as they become idle, leave or die.
        publish();
        // Past this return no new squads spawn and no members are released; the cleanup above
        // still runs.
        if (owner.m_21525_()) return;
        // Reinforcement roll: after half health and the golem quota is met, with no golem gate
        // open, every 400 ticks there is a 25% chance to allow another golem gate if a slot is
        // free. Example: with a quota of 2, two golems spawned and one since pruned, golemSlots is
        // 1, so each roll can set the flag.
        if (halfReached && golemsSpawned >= SageCombatTuning.configuredGolemHalfHealthCount()
                && !golemReinforcementReady
                && gates.stream().noneMatch(Gate::golem) && now >= nextGolemRoll) {
            nextGolemRoll = now + 400L;
            golemReinforcementReady = golemSlots() < SageCombatTuning.configuredGolemHalfHealthCount()
                    && owner.m_217043_().m_188500_() < 0.25;
        }
        // Gates are moved toward the owner at most once every 40 ticks.
        if (now >= nextFollowAttempt) {
            nextFollowAttempt = now + 40L;
            followGates(level);
        }
        // Gates that already have a deployment are skipped, so a gate never has two batches at
        // once. Golem gates never get a nextSquad entry, so the default Long.MAX_VALUE keeps them
        // out.
        for (Gate gate : List.copyOf(gates)) {
            if (deployments.containsKey(gate.id())) continue;
            long due = nextSquad.getOrDefault(gate.id(), Long.MAX_VALUE);
            if (now >= due) {
                // The schedule is moved before spawning, so a failed spawn still waits. A large
                // body gate repeats every 240 ticks; any other gate spawns once. Example: a
                // phase-two gate opened at tick T is due at T+4, spawns then, and is next due at
                // T+244.
                nextSquad.put(gate.id(), gate.large() && !gate.golem() ? now + 240L
                        : Long.MAX_VALUE);
                spawnSquad(level, gate, now);
            }
        }
        // Runs after spawnSquad, whose deployments start with nextRelease equal to now, so a new
        // squad's first member can come out on the same tick.
        for (Deployment deployment : List.copyOf(deployments.values())) releaseNext(level, deployment, now);
    }

    /**
     * Phase two only. Because && binds tighter than ||, a due golem gate is enough alone;
     * otherwise a body gate is due when fewer than 1 are open, or fewer than 2 after half health,
     * and the opening retry delay has passed.
     */
    public boolean openingDue(long now) {
        return owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                && (golemDue(now) || bodyGateCount() < (halfReached ? 2 : 1) && now >= nextOpeningAttempt);
    }

    /**
     * A phase-two golem gate needs half health, either quota left or a won reinforcement roll, a
     * free golem slot, the retry delay passed, and no golem gate already open.
     */
    private boolean golemDue(long now) {
        return owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && halfReached
                && (golemsSpawned < SageCombatTuning.configuredGolemHalfHealthCount() || golemReinforcementReady)
                && golemSlots() < SageCombatTuning.configuredGolemHalfHealthCount()
                && now >= nextGolemAttempt && gates.stream().noneMatch(Gate::golem);
    }

    /**
     * Phase one opens a wave only with no gate of any kind open, both timers elapsed, and room for
     * a full regular squad.
     */
    public boolean waveDue(long now) {
        return owner.currentPhase() == SagePhase.PHASE_ONE && gates.isEmpty() && now >= nextWave
                && now >= nextOpeningAttempt && hasCapacity(SQUAD_SIZE, 0);
    }

    /**
     * One golem per phase one, once health is at or below 80% of the value from m_21233_, with no
     * gate open and one golem slot free.
     */
    private boolean phaseOneGolemDue(long now) {
        return owner.currentPhase() == SagePhase.PHASE_ONE
                && !phaseOneGolemSpawned
                && gates.isEmpty()
                && owner.m_21223_() <= owner.m_21233_() * 0.8
                && now >= nextGolemAttempt && hasCapacity(0, 1);
    }

    /**
     * Chooses what to open next and where, without changing the gate list; it returns null when
     * nothing is due or no site fits. The retry timers are still advanced, so a failed plan backs
     * off 80 ticks.
     */
    Plan plan(ServerLevel level) {
        long now = level.m_46467_();
        boolean large = owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER;
        boolean golem = large ? golemDue(now) : phaseOneGolemDue(now);
        if (!(large ? openingDue(now) : golem || waveDue(now))) return null;
        // Set before the capacity test below, so a golem plan refused for capacity still waits 80
        // ticks before the next try.
        if (golem) nextGolemAttempt = now + 80L;
        // In phase two the plan must fit every free golem slot (quota minus occupied slots); in
        // phase one a single slot.
        if (golem && !hasCapacity(0, large ? SageCombatTuning.configuredGolemHalfHealthCount() - golemSlots() : 1)) return null;
        nextOpeningAttempt = now + 80L;
        int preferred = 1;
        // Asks for one site around the owner and rejects any anchor whose horizontalDistance from
        // an open gate is under 36.0, or whose doorway or exit lanes are blocked.
        List<Vec3> sites = GroundPortalSummonPlanner.planSites(level, owner.m_20182_(), preferred, 1,
                16.0, 6.0, anchor -> gates.stream().noneMatch(gate -> horizontalDistance(gate.anchor(), anchor)
                        < 36.0)
                && (golem ? golemSiteClear(level, anchor, yawToOwner(anchor))
                : siteClear(level, anchor, yawToOwner(anchor), large)));
        if (sites.isEmpty()) return null;
        // Phase-one body waves need room for a full squad at each site.
        if (!large && !golem && !hasCapacity(sites.size() * SQUAD_SIZE, 0)) return null;
        // Planned ends: golem gates last golemGateTicks for the configured count, phase-two body
        // gates never expire, and others get 200 ticks; open rebuilds each gate with its own start
        // and end.
        List<Gate> planned = sites.stream()
                .map(anchor -> new Gate(UUID.randomUUID(), anchor, yawToOwner(anchor),
                        large, now, golem ? now + SageCombatTuning.golemGateTicks(SageCombatTuning.configuredGolemHalfHealthCount())
                        : large ? Long.MAX_VALUE : now + 200L,
                        golem))
                .toList();
        return new Plan(owner.m_20148_(), owner.currentPhase().id(), now, planned);
    }

    /**
     * Commits a plan. It is refused when null, when the owner is dead, out of combat, or a
     * different entity, when the phase changed, or when more than 200 ticks passed since planning.
     * State is checked again because it may have changed since plan ran.
     */
    boolean open(ServerLevel level, Plan plan) {
        long now = level.m_46467_();
        if (plan == null || !owner.m_6084_() || !owner.isCombatPhase()
                || !owner.m_20148_().equals(plan.owner())
                || owner.currentPhase().id() != plan.phase() || now < plan.plannedAt()
                || now - plan.plannedAt() > 200L) return false;
        reconcilePhase();
        // A single golem gate is taken as a golem opening; every other plan goes to the body-gate
        // path below.
        if (plan.gates().size() == 1 && plan.gates().get(0).golem()) {
            Gate golem = plan.gates().get(0);
            boolean phaseOne = owner.currentPhase() == SagePhase.PHASE_ONE && !golem.large();
            if (phaseOne) {
                // Phase-one golem: refused once the phase-one golem has spawned, when a golem gate
                // is already open, or when the doorway and lanes are no longer clear.
                if (phaseOneGolemSpawned || gates.stream().anyMatch(Gate::golem)
                        || !golemSiteClear(level, golem.anchor(), golem.yaw())) return false;
            } else if (owner.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER || !halfReached
                    || golemSlots() >= SageCombatTuning.configuredGolemHalfHealthCount()
                    || golemsSpawned >= SageCombatTuning.configuredGolemHalfHealthCount()
                    && !golemReinforcementReady
                    || gates.stream().anyMatch(Gate::golem)
                    || !golemSiteClear(level, golem.anchor(), golem.yaw())) return false;
            // The gate is rebuilt to start now. It is added only after prepareGolems succeeds, so
            // a failed preparation leaves no empty golem gate behind.
            Gate opened = new Gate(golem.id(), golem.anchor(), golem.yaw(), golem.large(), now,
                    now + SageCombatTuning.golemGateTicks(SageCombatTuning.configuredGolemHalfHealthCount()), true);
            if (!prepareGolems(level, opened, now)) return false;
            gates.add(opened);
            publish();
            return true;
        }
        // Sites are checked again; exactly one usable site is required.
        List<Gate> usable = plan.gates().stream()
                .filter(gate -> siteClear(level, gate.anchor(), gate.yaw(), gate.large())).toList();
        boolean large = plan.phase() == SagePhase.PHASE_TWO_PLACEHOLDER.id();
        // Phase two respects the body-gate limit of 1, or 2 after half health. Phase one needs an
        // empty gate list and the wave timer to have passed.
        if (large ? usable.size() != 1 || bodyGateCount() >= (halfReached ? 2 : 1)
                : usable.size() != 1 || !gates.isEmpty() || now < nextWave) return false;
        for (Gate gate : usable) {
            Gate opened = new Gate(gate.id(), gate.anchor(), gate.yaw(), large, now,
                    large ? Long.MAX_VALUE : now + 100L);
            gates.add(opened);
            // The first squad is due 4 ticks after opening.
            nextSquad.put(opened.id(), now + 4L);
        }
        // Example: a phase-one gate opened at tick 1000 ends at 1100, its squad is due at 1004,
        // and the next wave cannot open before 1600.
        if (!large) nextWave = now + 600L;
        publish();
        return true;
    }

    /**
     * Combined with the forward vector (sin yaw, 0, cos yaw) used in squadPositions, this angle
     * makes forward point from the anchor toward the owner's horizontal position.
     */
    private double yawToOwner(Vec3 anchor) {
        return Math.atan2(owner.m_20185_() - anchor.f_82479_, owner.m_20189_() - anchor.f_82481_);
    }

    /**
     * Counts gates that are neither golem nor tower; only these count toward the phase-two
     * body-gate limit.
     */
    private long bodyGateCount() {
        return gates.stream().filter(gate -> !gate.golem() && !towerGateSources.containsKey(gate.id())).count();
    }

    /**
     * Opens a small gate for one squad near an arcane tower's origin. pulseId becomes the gate id,
     * so the same pulse cannot open two gates.
     */
    public boolean openTowerSquad(ServerLevel level, EncounterPrefabRequest tower, UUID pulseId) {
        if (owner.m_9236_() != level || owner.m_21525_() || !towerAvailable(level, tower)) return false;
        reconcilePhase();
        long now = level.m_46467_();
        prune(level, now);
        // Both the general regular limit and the separate tower limit must allow one more squad.
        if (!hasCapacity(SQUAD_SIZE, 0) || !hasTowerCapacity(now)) return false;
        Vec3 center = Vec3.m_82539_(tower.origin().m_7918_(3, 0, 3));
        List<Vec3> sites = GroundPortalSummonPlanner.planSites(level, center, 1, 1, 12.0, 6.0,
                site -> gates.stream().noneMatch(gate -> horizontalDistance(gate.anchor(), site)
                        < 36.0)
                && siteClear(level, site, yawToOwner(site), false));
        if (sites.isEmpty()) return false;
        // The gate lasts 158 ticks (Math.max(100L, 158L) is always 158), or less if the tower
        // request expires first. Example: opened at tick 500 with the request expiring at 600, it
        // ends at 600; the squad is due at 560.
        Gate gate = new Gate(pulseId, sites.get(0), yawToOwner(sites.get(0)), false, now,
                Math.min(tower.expiresAtGameTime(), now + Math.max(100L, 158L)),
                false, true);
        // Refused if the request has already expired by now or the pulse id is already an open
        // gate.
        if (gate.end() <= now || gates.stream().anyMatch(existing -> existing.id().equals(pulseId))) return false;
        towerGateSources.put(gate.id(), tower);
        gates.add(gate);
        // The squad waits TOWER_CIRCLE_TICKS after the gate appears.
        nextSquad.put(gate.id(), now + TOWER_CIRCLE_TICKS);
        publish();
        return true;
    }

    /**
     * A tower request stays usable only while the owner is alive and fighting, the request mode is
     * SUMMON and was accepted by the owner's tower encounter, the active prefab runtime belongs to
     * this server and reports the tower available with this exact request, and the owner is within
     * 2304.0 of the core by m_20238_.
     */
    private boolean towerAvailable(ServerLevel level, EncounterPrefabRequest tower) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        EncounterPrefabService.Snapshot snapshot = runtime != null
                && runtime.arcaneTowers().belongsTo(level.m_7654_())
                ? runtime.arcaneTowers().towerSnapshot(tower.towerId()) : null;
        return owner.m_6084_() && owner.isCombatPhase() && tower.mode().equals("SUMMON")
                && owner.towerEncounter().hasAcceptedRequest(tower)
                && snapshot != null && snapshot.available() && snapshot.request().equals(tower)
                && owner.m_20238_(Vec3.m_82512_(snapshot.core()))
                <= 2304.0;
    }

    /**
     * Gates with no tower source always pass.
     */
    private boolean validGateSource(ServerLevel level, Gate gate) {
        EncounterPrefabRequest tower = towerGateSources.get(gate.id());
        return tower == null || towerAvailable(level, tower);
    }

    /**
     * Closes every gate opened for the given tower id. A fully released deployment past its finish
     * tick is finished, so its members keep their place; any other deployment is cancelled.
     */
    public void stopTowerSquad(UUID towerId) {
        boolean changed = false;
        for (var source : List.copyOf(towerGateSources.entrySet())) {
            if (!source.getValue().towerId().equals(towerId)) continue;
            Deployment deployment = deployments.get(source.getKey());
            if (deployment != null) {
                if (deployment.released == deployment.members.size()
                        && owner.m_9236_().m_46467_() >= deployment.finishedAt) {
                    finishDeployment(deployment);
                } else cancelDeployment(deployment);
            }
            gates.removeIf(gate -> gate.id().equals(source.getKey()));
            nextSquad.remove(source.getKey());
            towerGateSources.remove(source.getKey());
            changed = true;
        }
        if (changed) publish();
    }

    /**
     * Creates three statues and reserves their leases, but adds none of them to the level;
     * releaseNext does that. If any statue can't be created, it returns false before anything is
     * registered, and the created ones are dropped.
     */
    private boolean spawnSquad(ServerLevel level, Gate gate, long now) {
        EncounterPrefabRequest towerSource = towerGateSources.get(gate.id());
        if (!validGateSource(level, gate) || !hasCapacity(SQUAD_SIZE, 0)
                || towerSource != null && !hasTowerCapacity(now)) return false;
        List<Vec3> exits = squadPositions(level, gate.anchor(), gate.yaw());
        // squadPositions returns an empty list when any lane fails, so a short list means the
        // exits are blocked.
        if (exits.size() != SQUAD_SIZE) return false;
        List<EntityType<? extends StatueEntity>> types = List.of(
                ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                ModEntities.STATUE_SHIELD_GUARD_SERVANT.get(),
                ModEntities.STATUE_ARCHER_SERVANT.get());
        List<StatueEntity> members = new ArrayList<>(SQUAD_SIZE);
        long expires = now + 12000L;
        for (int i = 0; i < types.size(); i++) {
            StatueEntity statue = types.get(i).m_20615_(level);
            if (statue != null) {
                statue.configureSpawnProfile(StatueSpawnProfile.OWNER_BOUND, owner);
                CompoundTag tag = new CompoundTag();
                tag.m_128362_("Encounter", encounter);
                tag.m_128405_("Phase", phase);
                tag.m_128356_("Expires", expires);
                // Tower members are marked pending until their deployment finishes; unitTick
                // discards pending statues whose owner isn't loaded.
                if (towerSource != null) {
                    tag.m_128362_("Tower", towerSource.towerId());
                    tag.m_128379_("TowerBatchPending", true);
                }
                statue.getPersistentData().m_128365_(UNIT_KEY, tag);
                syncLifespan(statue);
                members.add(statue);
            }
            else return false;
        }
        // All members share one expiry and phase, so the whole squad ages out together.
        Origin origin = towerSource == null ? Origin.OTHER : Origin.TOWER;
        for (StatueEntity statue : members) {
            units.put(statue.m_20148_(), new Unit(expires, phase, false, true,
                    origin));
        }
        // Squads use receipt base 0, and their first release is allowed at once.
        deployments.put(gate.id(), new Deployment(gate, members, exits, now, 0));
        return true;
    }

    /**
     * Creates and reserves the golems for an opening golem gate. In phase one it is always one
     * golem; in phase two it fills the free slots, bounded by the quota left. Example: with a
     * configured count of 3, two golems spawned and one slot occupied, count is min(3-1, 3-2) = 1,
     * so only slot 2 is used.
     */
    private boolean prepareGolems(ServerLevel level, Gate gate, long now) {
        boolean phaseOne = owner.currentPhase() == SagePhase.PHASE_ONE && !gate.large();
        int count = phaseOne ? 1 : Math.min(SageCombatTuning.configuredGolemHalfHealthCount() - golemSlots(),
                golemsSpawned < SageCombatTuning.configuredGolemHalfHealthCount()
                        ? SageCombatTuning.configuredGolemHalfHealthCount() - golemsSpawned
                        : SageCombatTuning.configuredGolemHalfHealthCount());
        // Phase-two golems take the highest slots: start is configured count minus count. Phase
        // one always uses slot 0.
        int start = phaseOne ? 0 : SageCombatTuning.configuredGolemHalfHealthCount() - count;
        int end = start + count;
        if (count <= 0 || !hasCapacity(0, count)) return false;
        List<Vec3> exits = golemPositions(level, gate.anchor(), gate.yaw());
        // All slot lanes must be clear, even those this batch won't use, since golemPositions
        // returns all or nothing.
        if (exits.size() != SageCombatTuning.configuredGolemHalfHealthCount()) return false;
        List<StatueEntity> members = new ArrayList<>(count);
        long expires = now + 12000L;
        for (int index = start; index < end; index++) {
            StatueEntity statue = ModEntities.STATUE_GOLEM_SERVANT.get().m_20615_(level);
            if (statue == null) return false;
            statue.configureSpawnProfile(StatueSpawnProfile.OWNER_BOUND, owner);
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Encounter", encounter);
            tag.m_128405_("Phase", phase);
            tag.m_128356_("Expires", expires);
            statue.getPersistentData().m_128365_(UNIT_KEY, tag);
            syncLifespan(statue);
            members.add(statue);
        }
        for (StatueEntity statue : members) {
            units.put(statue.m_20148_(), new Unit(expires, phase, true, true, Origin.OTHER));
        }
        // Only this batch's exits are kept, with start recorded as the receipt base so golemStart
        // can find each member's real slot. The first golem comes out after 35 ticks.
        deployments.put(gate.id(), new Deployment(gate, members,
                exits.subList(start, end), now + 35L, start));
        return true;
    }

    /**
     * Releases at most one member per call. It first checks that every released member is still
     * alive and registered, finishes the deployment once all are out and the finish tick has
     * passed, and otherwise spawns the next member when its time has come.
     */
    private void releaseNext(ServerLevel level, Deployment deployment, long now) {
        // Guards against a nested call on the same deployment while a member is being committed
        // below.
        if (deployment.committing) return;
        for (int index = 0; index < deployment.released; index++) {
            StatueEntity member = deployment.members.get(index);
            if (!member.m_6084_() || member.m_213877_() || !activationRegistered(member)) {
                cancelDeployment(deployment);
                return;
            }
        }
        // After the last release the deployment stays until finishedAt so the exit can play out.
        if (deployment.released == deployment.members.size()) {
            if (now >= deployment.finishedAt) finishDeployment(deployment);
            return;
        }
        if (now < deployment.nextRelease) return;
        if (!gates.contains(deployment.gate) || !owner.m_6084_() || phase != owner.currentPhase().id()
                || !validGateSource(level, deployment.gate)) {
            cancelDeployment(deployment);
            return;
        }
        // Over the limit, only the unreleased members are dropped; released ones stay, and a body
        // gate stays open for its next squad.
        if (!hasReleaseCapacity(deployment)) {
            cancelUnreleasedForLimit(deployment);
            return;
        }
        Gate gate = deployment.gate;
        Vec3 exit = deployment.exits.get(deployment.released);
        StatueEntity statue = deployment.members.get(deployment.released);
        boolean tower = towerGateSources.containsKey(gate.id());
        // Golems start in their own slot behind the anchor, tower statues appear directly at their
        // exit, and body statues start 0.8 behind the anchor, opposite the owner, 0.01 above it.
        Vec3 start = gate.golem() ? golemStart(gate.anchor(), gate.yaw(), deployment.golemReceiptBase + deployment.released)
                : tower ? exit : gate.anchor().m_82520_(-Math.sin(gate.yaw()) * 0.8, 0.01,
                        -Math.cos(gate.yaw()) * 0.8);
        statue.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_,
                (float) -Math.toDegrees(gate.yaw()), 0.0F);
        // Joins the statue's box with a copy moved by exit minus start, covering both ends of the
        // walk.
        AABB exitSpace = statue.m_20191_().m_82367_(statue.m_20191_().m_82383_(exit.m_82546_(start)));
        boolean portalClear = gate.golem() ? golemPathClear(level, statue, start, exit, deployment.members)
                : tower ? clear(level, exitSpace, deployment.members)
                : bodyPortalPathClear(level, statue, start, exit, deployment.members);
        // Tower and golem members also need the spanned space to be supported at the start height.
        if (!portalClear || ((tower || gate.golem())
                && !SageFollowerPlacement.supported(level, exitSpace, start.f_82480_ - 0.01))) {
            cancelDeployment(deployment);
            return;
        }
        // Everything from here to the success path is a commit; any failure cancels the whole
        // deployment.
        deployment.committing = true;
        try {
            statue.m_6518_(level, level.m_6436_(statue.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
            if (owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER) statue.upgradePhaseTwo(false);
            if (gate.golem()) statue.beginPortalExit(
                    exit, gate.id(), gate.anchor(), gate.yaw(), 40);
            else if (tower) statue.beginSummonAwake();
            else statue.beginPortalExit(exit, gate.id(), gate.anchor(), gate.yaw());
            syncLifespan(statue);
            // Checks again after adding the statue to the level, since that step can change state:
            // the lease, the gate, the tower source, the deployment mapping and the member's
            // reserved id must all still hold.
            if (!level.m_7967_(statue) || !activationRegistered(statue) || !gates.contains(gate)
                    || !validGateSource(level, gate)
                    || deployments.get(gate.id()) != deployment
                    || !statue.m_20148_().equals(deployment.reservations.get(deployment.released))) {
                cancelDeployment(deployment);
                return;
            }
            // released moves forward only after a member is actually in the level.
            deployment.released++;
            if (gate.golem()) {
                if (owner.currentPhase() == SagePhase.PHASE_ONE) phaseOneGolemSpawned = true;
                else golemsSpawned = Math.min(60,
                        golemsSpawned + 1);
                golemReinforcementReady = false;
                nextGolemRoll = now + 600L;
            }
            // Golems leave 48 ticks apart and others 24. Example: a body squad released at ticks
            // T, T+24 and T+48 has finishedAt T+72 and is finished on the first tick at or after
            // it.
            deployment.nextRelease = now + (gate.golem() ? 48 : 24);
            deployment.finishedAt = now + (gate.golem() ? 40
                    : tower ? 40
                    : 24);
            if (tower) {
                ServerParticles.summonUndeadParticles(level, statue, ISummonSpell.GEO_SUMMON.red(),
                        ISummonSpell.GEO_SUMMON.green(), ISummonSpell.GEO_SUMMON.blue(),
                        0xFFCA00, 0xFFFF00);
            }
        } catch (RuntimeException ex) {
            // The deployment is cancelled so no half-committed member stays reserved; the
            // exception is then thrown again.
            cancelDeployment(deployment);
            throw ex;
        } finally {
            deployment.committing = false;
        }
    }

    /**
     * Checks that the statue's box at the exit is loaded and free of blocks, then samples 13
     * positions from start to exit (fractions 0, 1/12 … 1) and checks each shifted box against
     * entities.
     */
    private static boolean bodyPortalPathClear(ServerLevel level, StatueEntity statue, Vec3 start, Vec3 exit,
                                                List<StatueEntity> batch) {
        AABB finalBox = statue.m_20191_().m_82367_(statue.m_20191_().m_82383_(exit.m_82546_(start)));
        if (!AxisCombatGeometry.loaded(level, finalBox) || !level.m_6857_().m_61935_(finalBox)
                || !level.m_45772_(finalBox) || level.m_46855_(finalBox)) return false;
        for (int step = 0; step <= 12; step++) {
            Vec3 center = start.m_165921_(exit, step / 12.0);
            if (!clear(level, statue.m_20191_().m_82383_(center.m_82546_(start)), batch)) return false;
        }
        return true;
    }

    /**
     * Undoes a deployment. For a golem gate it also closes the gate and backs off the next golem
     * attempt by 80 ticks.
     */
    private void cancelDeployment(Deployment deployment) {
        deployments.remove(deployment.gate.id(), deployment);
        // A body gate stays open after a cancel, so its schedule can bring a new squad.
        if (deployment.gate.golem()) {
            gates.remove(deployment.gate);
            nextSquad.remove(deployment.gate.id());
            nextGolemAttempt = owner.m_9236_().m_46467_()
                    + 80L;
            publish();
        }
        for (int index = 0; index < deployment.members.size(); index++) {
            StatueEntity member = deployment.members.get(index);
            // Released golems stay; other members are discarded unless already dying.
            if (deployment.gate.golem() && index < deployment.released) member.cancelPortalExit();
            else if (finishingDeath(member)
                    && owner.m_9236_() instanceof ServerLevel level
                    && level.m_8791_(deployment.reservations.get(index)) == member) {
                // Let the death animation finish.
                member.getPersistentData().m_128469_(UNIT_KEY).m_128473_("TowerBatchPending");
            } else {
                // Unreleased members and released non-golems are dropped with their leases, unless
                // they are in their death animation and the reserved id still resolves to this
                // same entity.
                units.remove(deployment.reservations.get(index));
                member.m_146870_();
            }
        }
    }

    /**
     * Same split as retainForPhaseTransition: released members of any gate type stay and lose
     * their pending mark and portal exit, while unreleased ones are dropped with their leases. A
     * golem gate is still closed afterwards.
     */
    private void cancelUnreleasedForLimit(Deployment deployment) {
        deployments.remove(deployment.gate.id(), deployment);
        for (int index = 0; index < deployment.members.size(); index++) {
            StatueEntity member = deployment.members.get(index);
            if (index < deployment.released) {
                member.getPersistentData().m_128469_(UNIT_KEY).m_128473_("TowerBatchPending");
                member.cancelPortalExit();
            } else {
                units.remove(deployment.reservations.get(index));
                member.m_146870_();
            }
        }
        if (deployment.gate.golem()) {
            gates.remove(deployment.gate);
            nextSquad.remove(deployment.gate.id());
            nextGolemAttempt = owner.m_9236_().m_46467_()
                    + 80L;
            publish();
        }
    }

    /**
     * Ends a completed batch. Clearing TowerBatchPending stops unitTick from discarding these
     * members while the owner is unloaded, and control of their movement goes back to them.
     */
    private void finishDeployment(Deployment deployment) {
        deployments.remove(deployment.gate.id(), deployment);
        for (StatueEntity member : deployment.members) {
            member.getPersistentData().m_128469_(UNIT_KEY).m_128473_("TowerBatchPending");
            member.releasePortalExitControl();
        }
    }

    /**
     * Runs stopTowerSquad for each tracked tower source, so every open tower gate closes.
     */
    public void suspendTowerSquads() {
        for (EncounterPrefabRequest tower : List.copyOf(towerGateSources.values())) {
            stopTowerSquad(tower.towerId());
        }
    }

    /**
     * Drops tower squads and golem batches; released golems keep their lease. Body gates and their
     * squads are left alone.
     */
    public void suspendTransientSummons() {
        suspendTowerSquads();
        for (Deployment deployment : List.copyOf(deployments.values())) {
            if (deployment.gate.golem()) cancelDeployment(deployment);
        }
        if (gates.removeIf(Gate::golem)) publish();
    }

    /**
     * Moves each idle phase-two body gate that is farther than 576.0 from the owner (by m_82557_)
     * to a fresh clear site near the owner, keeping its id, start and end.
     */
    private void followGates(ServerLevel level) {
        boolean changed = false;
        for (int index = 0; index < gates.size(); index++) {
            Gate gate = gates.get(index);
            // Golem and tower gates are never moved; tower gates are never large. A gate with an
            // active deployment stays put so its members' exits remain valid.
            if (!gate.large() || gate.golem() || deployments.containsKey(gate.id())
                    || gate.anchor().m_82557_(owner.m_20182_())
                    <= 576.0) continue;
            List<Vec3> sites = GroundPortalSummonPlanner.planSites(level, owner.m_20182_(), 1, 1,
                    16.0, 6.0, site -> gates.stream().noneMatch(existing -> !existing.id().equals(gate.id())
                            && horizontalDistance(existing.anchor(), site)
                            < 36.0)
                    && siteClear(level, site, yawToOwner(site), true));
            if (sites.isEmpty()) continue;
            // Keep the gate's id while moving it near the owner.
            Vec3 site = sites.get(0);
            gates.set(index, new Gate(gate.id(), site, yawToOwner(site), true, gate.start(), gate.end()));
            changed = true;
        }
        if (changed) publish();
    }

    /**
     * Point 3 blocks from the anchor toward the owner; the same forward distance squadPositions
     * uses for its lanes.
     */
    public static Vec3 circleCenter(Gate gate) {
        return gate.anchor().m_82520_(Math.sin(gate.yaw()) * 3.0, 0.0,
                Math.cos(gate.yaw()) * 3.0);
    }

    /**
     * Three exits 3 blocks in front of the anchor, in lanes 1.8 apart across the facing. Each must
     * have ground within 0.75 of the anchor's height and a clear 0.9-wide, 2.04-tall space; if any
     * lane fails, the whole list is empty.
     */
    public static List<Vec3> squadPositions(ServerLevel level, Vec3 anchor, double yaw) {
        Vec3 forward = new Vec3(Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 side = new Vec3(Math.cos(yaw), 0.0, -Math.sin(yaw));
        List<Vec3> positions = new ArrayList<>(SQUAD_SIZE);
        for (double lane : new double[] {-1.8, 0.0, 1.8}) {
            Vec3 probe = anchor.m_82549_(forward.m_82490_(3.0))
                    .m_82549_(side.m_82490_(lane));
            Vec3 ground = GroundPortalSummonPlanner.groundNear(level, probe.f_82479_,
                    probe.f_82481_, anchor.f_82480_, 0.75);
            if (ground == null || !clear(level, new AABB(ground.f_82479_ - 0.45, ground.f_82480_ + 0.01,
                    ground.f_82481_ - 0.45, ground.f_82479_ + 0.45, ground.f_82480_ + 2.05,
                    ground.f_82481_ + 0.45))) return List.of();
            // Exits are raised 0.01 above the ground point, matching the lift used for start
            // positions.
            positions.add(ground.m_82520_(0.0, 0.01, 0.0));
        }
        return List.copyOf(positions);
    }

    /**
     * A body gate site must sit on ground at the anchor's height (within 0.01), have a clear and
     * supported doorway box, and have all three squad lanes clear.
     */
    private static boolean siteClear(ServerLevel level, Vec3 anchor, double yaw, boolean large) {
        Vec3 ground = GroundPortalSummonPlanner.groundNear(level, anchor.f_82479_, anchor.f_82481_, anchor.f_82480_,
                0.5);
        if (ground == null || Math.abs(ground.f_82480_ - anchor.f_82480_)
                > 0.01) return false;
        // Half-widths and heights: a large gate needs 3.2 by 4.09 above the anchor, a small one
        // 2.2 by 3.09.
        double body = large ? 1.6
                : 1.1;
        double height = large ? 4.1
                : 3.1;
        return clear(level, new AABB(anchor.f_82479_ - body, anchor.f_82480_ + 0.01, anchor.f_82481_ - body,
                        anchor.f_82479_ + body, anchor.f_82480_ + height, anchor.f_82481_ + body))
                && SageFollowerPlacement.supported(level,
                        new AABB(anchor.f_82479_ - body, anchor.f_82480_, anchor.f_82481_ - body,
                                anchor.f_82479_ + body, anchor.f_82480_ + height, anchor.f_82481_ + body),
                        anchor.f_82480_)
                && squadPositions(level, anchor, yaw).size() == SQUAD_SIZE;
    }

    /**
     * Start point 1.2 behind the anchor, shifted 0.45 to one side by slot: signum sends slots
     * below the middle one way, those above the other, and the middle slot stays central. Example:
     * with 3 slots, indexes 0, 1, 2 give offsets -0.45, 0, +0.45; with 2 slots, -0.45 and +0.45.
     */
    static Vec3 golemStart(Vec3 anchor, double yaw, int golemIndex) {
        double side = Math.signum(golemIndex
                - (SageCombatTuning.configuredGolemHalfHealthCount() - 1) * 0.5)
                * 0.45;
        return anchor.m_82520_(Math.sin(yaw) * -1.2,
                0.01, Math.cos(yaw) * -1.2)
                .m_82520_(Math.cos(yaw) * side, 0.0, -Math.sin(yaw) * side);
    }

    // Exit positions for each golem slot, in lanes 2.4 blocks apart.
    static List<Vec3> golemPositions(ServerLevel level, Vec3 anchor, double yaw) {
        EntityDimensions size = ModEntities.STATUE_GOLEM_SERVANT.get().m_20680_();
        int slots = SageCombatTuning.configuredGolemHalfHealthCount();
        List<Vec3> positions = new ArrayList<>(slots);
        for (int index = 0; index < slots; index++) {
            double side = (index - (slots - 1) * 0.5) * 2.4;
            // Each exit is 3.3 in front of the anchor and offset sideways by the lane. Example:
            // with 3 slots the offsets are -2.4, 0 and 2.4.
            Vec3 exit = anchor.m_82520_(Math.sin(yaw) * 3.3
                            + Math.cos(yaw) * side, 0.01,
                    Math.cos(yaw) * 3.3
                            - Math.sin(yaw) * side);
            Vec3 start = golemStart(anchor, yaw, index);
            // Joins the golem's box at its start with its box at its exit, so the whole walk must
            // be clear and supported.
            AABB finalBox = size.m_20393_(start).m_82367_(size.m_20393_(exit));
            if (!clear(level, finalBox) || !SageFollowerPlacement.supported(level, finalBox, anchor.f_82480_)) {
                return List.of();
            }
            positions.add(exit);
        }
        return List.copyOf(positions);
    }

    /**
     * Steps the golem's current-size box over 40 points from start to exit and checks the union of
     * each pair of consecutive boxes, so no gap between samples is missed.
     */
    private static boolean golemPathClear(ServerLevel level, StatueEntity golem, Vec3 start, Vec3 exit,
                                          List<StatueEntity> batch) {
        EntityDimensions size = golem.m_6972_(golem.m_20089_());
        AABB previous = size.m_20393_(start);
        for (int step = 1; step <= 40; step++) {
            AABB box = size.m_20393_(start.m_165921_(exit, step / 40.0));
            if (!clear(level, previous.m_82367_(box), batch)) return false;
            previous = box;
        }
        return true;
    }

    /**
     * A golem doorway is the large-gate box (3.2 wide, 4.09 tall) and must be clear and supported,
     * with every golem lane clear as well.
     */
    private static boolean golemSiteClear(ServerLevel level, Vec3 anchor, double yaw) {
        AABB doorway = new AABB(anchor.f_82479_
                - 1.6, anchor.f_82480_ + 0.01,
                anchor.f_82481_ - 1.6,
                anchor.f_82479_ + 1.6,
                anchor.f_82480_ + 4.1,
                anchor.f_82481_ + 1.6);
        return clear(level, doorway) && SageFollowerPlacement.supported(level, doorway, anchor.f_82480_)
                && golemPositions(level, anchor, yaw).size() == SageCombatTuning.configuredGolemHalfHealthCount();
    }

    private static boolean clear(ServerLevel level, AABB box) {
        return clear(level, box, List.of());
    }

    /**
     * A box is clear when it lies within the level's height bounds, passes the AxisCombatGeometry
     * and level block and border tests, and no live living entity is too close. batch members are
     * only checked for overlap so a batch can stand close together.
     */
    private static boolean clear(ServerLevel level, AABB box, List<StatueEntity> batch) {
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()
                || !AxisCombatGeometry.loaded(level, box)
                || !level.m_6857_().m_61935_(box) || !level.m_45772_(box) || level.m_46855_(box)) return false;
        // Walks every entity in the level on each call; the non-living, non-live and m_5833_ ones
        // are skipped.
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_5833_()) continue;
            AABB occupied = living.m_20191_();
            // Own batch members only block on overlap; other entities need a 0.75 block margin.
            if (batch.contains(entity) ? occupied.m_82381_(box)
                    : occupied.f_82291_ > box.f_82288_ - 0.75 && occupied.f_82288_ < box.f_82291_ + 0.75
                    && occupied.f_82293_ > box.f_82290_ - 0.75 && occupied.f_82290_ < box.f_82293_ + 0.75)
                return false;
        }
        return true;
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        return first.m_82546_(second).m_165925_();
    }

    /**
     * Tests whether size regular units and golems more units fit. A zero request skips its own
     * type's check, but the total active limit always applies and includes reservations. Example:
     * with an active limit of 8 and 6 leases, a squad of 3 fails because 6 + 3 = 9.
     */
    private boolean hasCapacity(int size, int golems) {
        // Units of unknown role count as regular here.
        long regular = units.values().stream().filter(unit -> !unit.roleKnown() || !unit.golem()).count();
        return !owner.finaleConsumed()
                && (size == 0 || regular + size <= SageCombatTuning.configuredStatueMaxRegular())
                && (golems == 0 || golemSlots() + golems <= SageCombatTuning.configuredGolemHalfHealthCount())
                && units.size() + size + golems <= SageCombatTuning.configuredStatueMaxActive();
    }

    /**
     * Tower work is limited to 9 units: leases of TOWER or UNKNOWN origin, plus 3 for each open
     * tower gate whose squad is still pending. Example: 3 tower units and one pending gate make 6,
     * so one more squad fits (9), but a second would make 12.
     */
    private boolean hasTowerCapacity(long now) {
        int active = 0;
        for (Unit unit : units.values()) if (unit.origin() != Origin.OTHER) active++;
        for (Gate gate : gates) {
            // A queued request still promises up to three units, even before its first circle.
            if (gate.tower() && gate.end() > now && nextSquad.getOrDefault(gate.id(), Long.MAX_VALUE) != Long.MAX_VALUE) active += SQUAD_SIZE;
        }
        return active + SQUAD_SIZE <= 9;
    }

    /**
     * Checks the limit for the member about to be released. Units are walked in insertion order;
     * unreleased reservations that come after the releasing one are skipped, and everything before
     * it, plus the releasing unit, is counted. Example: with leases A, B, C, then releasing D,
     * then reserved E and F, the count is 4.
     */
    private boolean hasReleaseCapacity(Deployment target) {
        UUID releasing = target.reservations.get(target.released);
        Unit targetUnit = units.get(releasing);
        if (targetUnit == null || owner.finaleConsumed()) return false;
        // Every deployment's not-yet-released reservations, across all gates.
        HashSet<UUID> futureReservations = new HashSet<>();
        for (Deployment deployment : deployments.values()) {
            futureReservations.addAll(deployment.reservations.subList(deployment.released,
                    deployment.reservations.size()));
        }
        int active = 0, regular = 0, golems = 0;
        boolean reachedTarget = false;
        for (Map.Entry<UUID, Unit> registered : units.entrySet()) {
            boolean reserved = futureReservations.contains(registered.getKey());
            // Ignore reservations after the slot being spawned but keep preceding actual spawns.
            if (registered.getKey().equals(releasing)) reachedTarget = true;
            else if (reserved && reachedTarget) continue;
            active++;
            if (!registered.getValue().roleKnown() || !registered.getValue().golem()) regular++;
            // Only units known to be non-golem are left out of the golem count, so unknown roles
            // count as golems too.
            if (registered.getValue().roleKnown() && !registered.getValue().golem()) continue;
            golems++;
        }
        // The releasing unit must fit the active limit and the limit of its own type.
        return active <= SageCombatTuning.configuredStatueMaxActive()
                && (targetUnit.golem()
                ? golems <= SageCombatTuning.configuredGolemHalfHealthCount()
                : regular <= SageCombatTuning.configuredStatueMaxRegular());
    }

    /**
     * Counts occupied golem slots among unexpired leases. A loaded statue counts only if it is a
     * live golem of this encounter; an unloaded one counts when its lease says golem or its role
     * is unknown.
     */
    private int golemSlots() {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return 0;
        int slots = 0;
        for (var entry : units.entrySet()) {
            if (entry.getValue().expires() <= level.m_46467_()) continue;
            Entity entity = level.m_8791_(entry.getKey());
            if (entity instanceof StatueEntity statue) {
                if (statue.role() == StatueRole.GOLEM && statue.m_6084_()
                        && !statue.m_213877_() && isOurs(statue)) {
                    slots++;
                }
            } else if (entry.getValue().golem() || !entry.getValue().roleKnown()) {
                // An unloaded golem, or a unit of unknown role, still occupies a slot.
                slots++;
            }
        }
        return slots;
    }

    /**
     * Up to two idle, registered, non-exiting golems within 576.0 of the owner by m_20280_, taken
     * in lease order, during phase two only.
     */
    public List<StatueEntity> defendingGolems() {
        if (!(owner.m_9236_() instanceof ServerLevel level) || !owner.m_6084_()
                || owner.m_213877_() || owner.m_21525_()
                || owner.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER) return List.of();
        List<StatueEntity> result = new ArrayList<>(2);
        for (UUID id : units.keySet()) {
            if (!(level.m_8791_(id) instanceof StatueEntity statue) || !statue.m_6084_()
                    || statue.m_213877_() || statue.role() != StatueRole.GOLEM
                    || !activationRegistered(statue) || statue.portalExiting()
                    || statue.state() != StatueEntityState.IDLE
                    || statue.m_20280_(owner) > 576.0) continue;
            result.add(statue);
            if (result.size() == 2) break;
        }
        return result;
    }

    /**
     * Fills in unknown roles and origins from loaded statues, then drops leases that have expired
     * or whose statue is no longer alive, discarding the statue if it belongs to this encounter. A
     * lease whose statue isn't loaded is only dropped on expiry.
     */
    private void prune(ServerLevel level, long now) {
        for (var entry : List.copyOf(units.entrySet())) {
            Entity entity = level.m_8791_(entry.getKey());
            Unit remembered = entry.getValue();
            if (entity instanceof StatueEntity statue && isOurs(statue)
                    && (!remembered.roleKnown() || remembered.origin() == Origin.UNKNOWN)) {
                // Resolve an unknown role or origin from the loaded statue.
                CompoundTag tag = statue.getPersistentData().m_128469_(UNIT_KEY);
                Origin origin = remembered.origin();
                if (origin == Origin.UNKNOWN) origin = tag.m_128403_("Tower")
                        ? Origin.TOWER : Origin.OTHER;
                units.put(entry.getKey(), new Unit(remembered.expires(), remembered.phase(),
                        statue.role() == StatueRole.GOLEM, true, origin));
            }
            // A dying statue keeps its entry while its death animation plays.
            if (entity instanceof StatueEntity statue && finishingDeath(statue)) continue;
            // Reads the updated entry, so a role resolved just above is used.
            if (now >= entry.getValue().expires() || entity instanceof StatueEntity live && !live.m_6084_()) {
                if (entity instanceof StatueEntity own && isOurs(own)) own.m_146870_();
                units.remove(entry.getKey());
            }
        }
    }

    /**
     * A statue of this encounter in its DEAD state that is not alive and not yet removed; such
     * statues keep their lease and aren't discarded.
     */
    private boolean finishingDeath(StatueEntity statue) {
        return statue.state() == StatueEntityState.DEAD && !statue.m_6084_() && !statue.m_213877_()
                && isOurs(statue);
    }

    /**
     * Matches owner and encounter only; the lease check is in activationRegistered.
     */
    private boolean isOurs(StatueEntity statue) {
        CompoundTag tag = statue.getPersistentData().m_128469_(UNIT_KEY);
        return owner.m_20148_().equals(statue.getOwnerId()) && tag.m_128403_("Encounter")
                && encounter.equals(tag.m_128342_("Encounter"));
    }

    /**
     * Full reset: loaded statues of this encounter are discarded, deployments cancelled, every map
     * cleared and counters zeroed. A new encounter id makes unloaded statues fail unitTick's check
     * when they next tick.
     */
    public void invalidate() {
        if (owner.m_9236_() instanceof ServerLevel level) {
            for (UUID id : List.copyOf(units.keySet())) {
                if (level.m_8791_(id) instanceof StatueEntity statue && isOurs(statue)) statue.m_146870_();
            }
        }
        // Runs after the loaded statues are discarded, so the cancels mostly deal with unreleased
        // members that were never in the level.
        for (Deployment deployment : List.copyOf(deployments.values())) cancelDeployment(deployment);
        units.clear();
        gates.clear();
        nextSquad.clear();
        towerGateSources.clear();
        encounter = UUID.randomUUID();
        phase = owner.currentPhase().id();
        halfReached = false;
        golemsSpawned = 0;
        nextGolemRoll = 0L;
        nextGolemAttempt = 0L;
        golemReinforcementReady = false;
        phaseOneGolemSpawned = false;
        nextFollowAttempt = 0L;
        nextOpeningAttempt = 0L;
        nextWave = 0L;
        publish();
    }

    /**
     * Keeps the encounter and every released statue's lease across a phase change, but drops
     * unreleased members, all gates, schedules and counters. phase itself is left for
     * reconcilePhase to update.
     */
    public void retainForPhaseTransition() {
        for (Deployment deployment : List.copyOf(deployments.values())) {
            deployments.remove(deployment.gate.id(), deployment);
            for (int index = 0; index < deployment.members.size(); index++) {
                StatueEntity member = deployment.members.get(index);
                if (index < deployment.released) {
                    member.getPersistentData().m_128469_(UNIT_KEY).m_128473_("TowerBatchPending");
                    member.cancelPortalExit();
                } else {
                    units.remove(deployment.reservations.get(index));
                    member.m_146870_();
                }
            }
        }
        gates.clear();
        nextSquad.clear();
        towerGateSources.clear();
        halfReached = false;
        golemsSpawned = 0;
        nextGolemRoll = 0L;
        nextGolemAttempt = 0L;
        golemReinforcementReady = false;
        phaseOneGolemSpawned = false;
        nextFollowAttempt = 0L;
        nextOpeningAttempt = 0L;
        nextWave = 0L;
        publish();
    }

    /**
     * On a phase change, a phase that keeps summons from the old one only updates phase and clears
     * halfReached; any other change wipes the encounter through invalidate.
     */
    private void reconcilePhase() {
        int current = owner.currentPhase().id();
        if (phase == current) return;
        if (owner.currentPhase().retainsSummonFrom(this.phase)) {
            phase = current;
            halfReached = false;
        }
        else invalidate();
    }

    private void publish() {
        owner.publishStatueGates(projection());
    }

    /**
     * Published view: every open gate with a Tower flag added for tower gates, and the ids of
     * golems currently defending the owner.
     */
    public CompoundTag projection() {
        CompoundTag tag = new CompoundTag();
        ListTag gates = new ListTag();
        for (Gate gate : this.gates) {
            CompoundTag entry = writeGate(gate);
            if (towerGateSources.containsKey(gate.id())) entry.m_128379_("Tower", true);
            gates.add(entry);
        }
        tag.m_128365_("Gates", gates);
        ListTag links = new ListTag();
        for (StatueEntity golem : defendingGolems()) {
            CompoundTag link = new CompoundTag(); link.m_128362_("Id", golem.m_20148_()); links.add(link);
        }
        tag.m_128365_("DefenseLinks", links);
        return tag;
    }

    /**
     * Golem is written only when true, and Tower is left to projection; readGates treats a missing
     * flag as false.
     */
    public static CompoundTag writeGate(Gate gate) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", gate.id());
        tag.m_128347_("X", gate.anchor().f_82479_); tag.m_128347_("Y", gate.anchor().f_82480_);
        tag.m_128347_("Z", gate.anchor().f_82481_); tag.m_128347_("Yaw", gate.yaw());
        tag.m_128379_("Large", gate.large()); tag.m_128356_("Start", gate.start());
        tag.m_128356_("End", gate.end());
        if (gate.golem()) tag.m_128379_("Golem", true);
        return tag;
    }

    /**
     * Parses at most 7 gate entries. Each needs double coordinates and yaw (tag type 6), a byte
     * Large (1) and long Start and End (4), finite values, start at least 0, end after start, and
     * an id not already read.
     */
    public static List<Gate> readGates(CompoundTag tag) {
        List<Gate> result = new ArrayList<>(5);
        ListTag gates = tag.m_128437_("Gates", 10);
        for (int index = 0; index < Math.min(7, gates.size()); index++) {
            CompoundTag entry = gates.m_128728_(index);
            if (!(entry.m_128425_("X", 6) && entry.m_128425_("Y", 6) && entry.m_128425_("Z", 6)
                    && entry.m_128425_("Yaw", 6) && entry.m_128425_("Large", 1)
                    && entry.m_128425_("Start", 4) && entry.m_128425_("End", 4))) continue;
            Vec3 anchor = new Vec3(entry.m_128459_("X"), entry.m_128459_("Y"), entry.m_128459_("Z"));
            double yaw = entry.m_128459_("Yaw");
            long start = entry.m_128454_("Start"); long end = entry.m_128454_("End");
            if (entry.m_128403_("Id") && Double.isFinite(anchor.f_82479_)
                    && Double.isFinite(anchor.f_82480_) && Double.isFinite(anchor.f_82481_)
                    && Double.isFinite(yaw)
                    && start >= 0L && end > start && result.stream().noneMatch(
                            gate -> gate.id().equals(entry.m_128342_("Id")))) {
                boolean golem = entry.m_128471_("Golem");
                // Golem gates must be large and no longer than the longest golem gate.
                if (golem && !entry.m_128471_("Large")
                        || golem && end - start > SageCombatTuning.golemGateTicks(60)) continue;
                boolean tower = entry.m_128471_("Tower");
                // Tower entries are kept only when neither golem nor large; all other entries that
                // passed the checks above are kept.
                if (!tower || !golem && !entry.m_128471_("Large")) {
                    result.add(new Gate(entry.m_128342_("Id"), anchor, yaw,
                            entry.m_128471_("Large"), start, end, golem, tower));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Starts from projection, so DefenseLinks is saved too, then replaces Gates with body gates
     * only; golem and tower gates are never persisted.
     */
    public void save(CompoundTag stored) {
        CompoundTag tag = projection(); ListTag gates = new ListTag();
        for (Gate gate : this.gates) if (!gate.golem() && !towerGateSources.containsKey(gate.id())) gates.add(writeGate(gate));
        tag.m_128365_("Gates", gates);
        tag.m_128405_("Version", VERSION); tag.m_128362_("Encounter", encounter);
        tag.m_128405_("Phase", phase);
        tag.m_128359_("Dimension", owner.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128379_("HalfReached", halfReached); tag.m_128356_("NextWave", nextWave);
        tag.m_128405_("GolemsSpawned", golemsSpawned);
        tag.m_128379_("PhaseOneGolemSpawned", phaseOneGolemSpawned);
        tag.m_128356_("NextGolemRoll", nextGolemRoll);
        tag.m_128379_("GolemReinforcementReady", golemReinforcementReady);
        ListTag units = new ListTag();
        for (var entry : this.units.entrySet()) {
            // Members of a tower deployment that is still releasing or not yet past its finish
            // tick are left out, released or not.
            if (deployments.values().stream().anyMatch(deployment -> towerGateSources.containsKey(
                    deployment.gate.id()) && deployment.reservations.contains(entry.getKey())
                    && (deployment.released != deployment.members.size()
                    || owner.m_9236_().m_46467_() < deployment.finishedAt))) continue;
            // Unreleased reservations are not saved.
            if (deployments.values().stream()
                    .anyMatch(deployment -> deployment.reservations.subList(deployment.released,
                            deployment.members.size()).contains(entry.getKey()))) {
                continue;
            }
            CompoundTag unit = new CompoundTag(); unit.m_128362_("Id", entry.getKey());
            unit.m_128356_("Expires", entry.getValue().expires());
            unit.m_128405_("Phase", entry.getValue().phase());
            // Golem is written only when the role is known, so load can keep unknown roles
            // unknown; the Tower flag is likewise left out for UNKNOWN origin.
            if (entry.getValue().roleKnown()) unit.m_128379_("Golem", entry.getValue().golem());
            if (entry.getValue().origin() != Origin.UNKNOWN) {
                unit.m_128379_("Tower", entry.getValue().origin() == Origin.TOWER);
            }
            units.add(unit);
        }
        tag.m_128365_("Units", units);
        ListTag schedule = new ListTag();
        nextSquad.forEach((id, due) -> {
            // Only body gates keep their schedule, matching the gates written above.
            if (towerGateSources.containsKey(id)
                    || this.gates.stream().anyMatch(gate -> gate.id().equals(id) && gate.golem())) return;
            CompoundTag entry = new CompoundTag(); entry.m_128362_("Id", id); entry.m_128356_("Due", due);
            schedule.add(entry);
        });
        tag.m_128365_("Schedule", schedule);
        stored.m_128365_(SAVE_KEY, tag);
    }

    /**
     * Replaces all state with the saved data. Everything is reset first, with a fresh encounter,
     * so if the data is rejected the earlier statues fail unitTick's checks.
     */
    public void load(CompoundTag stored) {
        // Released members of live deployments get their portal exit cancelled before the
        // deployments are dropped.
        for (Deployment deployment : deployments.values()) {
            for (int index = 0; index < deployment.released; index++) deployment.members.get(index).cancelPortalExit();
        }
        deployments.clear(); units.clear(); gates.clear(); nextSquad.clear();
        towerGateSources.clear();
        encounter = UUID.randomUUID(); phase = owner.currentPhase().id();
        halfReached = false; nextFollowAttempt = 0L; nextOpeningAttempt = 0L; nextWave = 0L;
        golemsSpawned = 0; nextGolemRoll = 0L; nextGolemAttempt = 0L;
        golemReinforcementReady = false; phaseOneGolemSpawned = false;
        CompoundTag tag = stored.m_128469_(SAVE_KEY); long now = owner.m_9236_().m_46467_();
        int savedPhase = tag.m_128451_("Phase");
        // Rejected if the version differs, Encounter or an int Phase (type 3) is missing, the
        // current phase doesn't keep summons from the saved phase, or the saved Dimension doesn't
        // match the owner's current one.
        if (tag.m_128451_("Version") != VERSION || !tag.m_128403_("Encounter")
                || !tag.m_128425_("Phase", 3)
                || !owner.currentPhase().retainsSummonFrom(savedPhase)
                || !tag.m_128461_("Dimension").equals(owner.m_9236_().m_46472_().m_135782_().toString())) {
            publish();
            return;
        }
        // During TRANSITION the saved phase is kept, so units and gates are judged against the
        // phase they came from.
        if (owner.currentPhase() == SagePhase.TRANSITION) phase = savedPhase;
        encounter = tag.m_128342_("Encounter"); halfReached = tag.m_128471_("HalfReached");
        // The golem count only carries over in phase two, clamped to 0..60.
        if (phase == SagePhase.PHASE_TWO_PLACEHOLDER.id()) {
            golemsSpawned = Math.max(0, Math.min(60,
                    tag.m_128451_("GolemsSpawned")));
        }
        phaseOneGolemSpawned = tag.m_128471_("PhaseOneGolemSpawned");
        // The saved roll time is clamped between 1 and 600 ticks ahead, and defaults to 600 ahead.
        // Example: at tick 1000 a saved 5000 becomes 1600 and a saved 900 becomes 1001.
        nextGolemRoll = tag.m_128425_("NextGolemRoll", 4)
                ? Math.max(now + 1L, Math.min(now + 600L,
                        tag.m_128454_("NextGolemRoll")))
                : now + 600L;
        golemReinforcementReady = halfReached && tag.m_128471_("GolemReinforcementReady");
        // The saved wave time is clamped to at most one wave interval ahead.
        nextWave = Math.max(now, Math.min(now + 600L,
                tag.m_128454_("NextWave")));
        // Only started, unexpired body gates come back. Their size must match whether phase equals
        // 2; large gates must be open-ended and small ones at most 100 ticks long; and only 1 gate
        // fits, or 2 in phase 2 after half health.
        for (Gate gate : readGates(tag)) {
            if (!gate.golem() && !gate.tower() && gate.end() > now && gate.start() <= now
                    && gate.large() == (phase == 2)
                    && (gate.large() && gate.end() == Long.MAX_VALUE
                    || !gate.large() && gate.end() - gate.start()
                    <= 100L)
                    && gates.size() < (phase == 2 ? (halfReached ? 2 : 1) : 1)) {
                gates.add(gate);
            }
        }
        // Each restored gate defaults to a squad 240 ticks away. A saved due time from the first 5
        // schedule entries replaces it: for a large gate it is clamped between 1 and 240 ticks
        // ahead, and for a small gate it is taken as saved.
        ListTag schedule = tag.m_128437_("Schedule", 10);
        for (Gate gate : gates) {
            long due = now + 240L;
            for (int index = 0; index < Math.min(5, schedule.size()); index++) {
                CompoundTag saved = schedule.m_128728_(index);
                if (saved.m_128403_("Id") && saved.m_128342_("Id").equals(gate.id())) {
                    // Large gates cap a saved due time at the default delay.
                    due = gate.large() ? Math.max(now + 1L, Math.min(due, saved.m_128454_("Due"))) : saved.m_128454_("Due");
                }
            }
            nextSquad.put(gate.id(), due);
        }
        // At most 60 units are read. A lease is kept only if its phase is kept by the current
        // phase and its expiry lies between now (exclusive) and 12000 ticks ahead.
        ListTag units = tag.m_128437_("Units", 10);
        for (int index = 0; index < Math.min(60, units.size()); index++) {
            CompoundTag unit = units.m_128728_(index); long expires = unit.m_128454_("Expires");
            int birthPhase = unit.m_128451_("Phase");
            if (unit.m_128403_("Id") && unit.m_128425_("Phase", 3)
                    && owner.currentPhase().retainsSummonFrom(birthPhase) && expires > now
                    && expires <= now + 12000L) {
                boolean golem = unit.m_128471_("Golem");
                // A golem without a Tower flag is OTHER, a non-golem without one is UNKNOWN;
                // roleKnown is true only when a byte Golem flag was saved.
                Origin origin = golem ? Origin.OTHER : Origin.UNKNOWN;
                if (unit.m_128425_("Tower", 1)) {
                    origin = unit.m_128471_("Tower") ? Origin.TOWER : Origin.OTHER;
                }
                this.units.put(unit.m_128342_("Id"), new Unit(expires, birthPhase, golem,
                        unit.m_128425_("Golem", 1), origin));
            }
        }
        publish();
    }

    /**
     * Copies the remaining lease into the statue's limited life, clamped to 0..12000. Example:
     * Expires 500 ticks ahead sets 500. Returns false when the statue isn't in a server level or
     * its tag lacks a long Expires.
     */
    public static boolean syncLifespan(StatueEntity statue) {
        if (!(statue.m_9236_() instanceof ServerLevel level)
                || !statue.getPersistentData().m_128425_(UNIT_KEY, 10)) return false;
        CompoundTag tag = statue.getPersistentData().m_128469_(UNIT_KEY);
        if (!tag.m_128425_("Expires", 4)) return false;
        long expires = tag.m_128454_("Expires");
        long remaining = expires <= level.m_46467_() ? 0L : expires - level.m_46467_();
        statue.setLimitedLife((int) Math.max(0L, Math.min(12000L, remaining)));
        return true;
    }

    /**
     * Checks every ticking statue that carries the unit tag against its owner's lease and discards
     * it on any mismatch.
     */
    @SubscribeEvent
    public static void unitTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof StatueEntity statue)
                || !(statue.m_9236_() instanceof ServerLevel level)
                || !statue.getPersistentData().m_128425_(UNIT_KEY, 10)) return;
        CompoundTag tag = statue.getPersistentData().m_128469_(UNIT_KEY);
        long expires = tag.m_128454_("Expires");
        boolean finishingDeath = statue.state() == StatueEntityState.DEAD && !statue.m_6084_();
        // A malformed tag, an expired lease (a statue in its death animation excepted), a lease
        // more than 12000 ticks ahead, or a missing owner id all discard the statue at once.
        if (!tag.m_128403_("Encounter") || !tag.m_128425_("Phase", 3)
                || !tag.m_128425_("Expires", 4) || (!finishingDeath && level.m_46467_() >= expires)
                || expires - level.m_46467_() > 12000L
                || statue.getOwnerId() == null) {
            statue.m_146870_(); return;
        }
        Entity owner = level.m_8791_(statue.getOwnerId());
        if (owner == null) {
            // Without a loaded owner, pending tower units are discarded and others stand still.
            if (tag.m_128471_("TowerBatchPending")) statue.m_146870_();
            else {
                statue.m_6710_(null);
                statue.m_21573_().m_26573_();
            }
            return;
        }
        // With the owner loaded, it must be a live sage whose phase keeps this statue's phase,
        // whose encounter matches, and whose lease for this id has the same expiry and phase.
        if (!(owner instanceof SageEntity sage) || !sage.m_6084_()
                || !sage.currentPhase().retainsSummonFrom(tag.m_128451_("Phase"))
                || !sage.statueSummons().encounter.equals(tag.m_128342_("Encounter"))
                || !sage.statueSummons().matchesLease(statue.m_20148_(), expires,
                tag.m_128451_("Phase"))) statue.m_146870_();
    }

    /**
     * Both expiry and phase must equal the tag's values, so a tag rewritten with another lease
     * fails.
     */
    private boolean matchesLease(UUID statue, long expires, int phase) {
        Unit unit = units.get(statue);
        return unit != null && unit.expires() == expires && unit.phase() == phase;
    }

    @SubscribeEvent
    public static void unitRemoved(EntityLeaveLevelEvent event) {
        // When the sage leaves the level, its transient summons are dropped.
        if (event.getEntity() instanceof SageEntity sage && event.getLevel() instanceof ServerLevel) {
            sage.statueSummons().suspendTransientSummons();
            return;
        }
        // For a statue, only removals where m_146911_ is non-null and its m_146965_ is true
        // release a lease here, and only when the statue names an owner.
        if (!(event.getEntity() instanceof StatueEntity statue)
                || !(event.getLevel() instanceof ServerLevel)
                || statue.m_146911_() == null
                || !statue.m_146911_().m_146965_()
                || statue.getOwnerId() == null) return;
        // The lease is dropped only if the owner is a loaded sage and the statue belongs to its
        // current encounter, which frees the capacity at once instead of waiting for prune.
        if (((ServerLevel) event.getLevel()).m_8791_(statue.getOwnerId())
                instanceof SageEntity sage && sage.statueSummons().isOurs(statue)) {
            sage.statueSummons().units.remove(statue.m_20148_());
        }
    }
}

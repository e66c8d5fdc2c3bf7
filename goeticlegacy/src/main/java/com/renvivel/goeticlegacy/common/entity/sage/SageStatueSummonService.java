/*
 * Runs the statue squads that a sage summons during combat. Gates are planned near the owner or a
 * tower request, their statues are created and reserved in a roster, and then released into the
 * level one at a time after path and support checks. Each call to tick reconciles the phase,
 * prunes leases, drops ended gates, cancels or finishes deployments, rolls golem reinforcements,
 * moves far large gates, spawns due squads and releases the next member. A roster entry is a lease
 * keyed by statue UUID whose expiry and phase must match the metadata written under UNIT_KEY on
 * the statue; the static handlers discard statues whose lease no longer matches. Gate state is
 * pushed to the owner through publishStatueGates, and save/load keep only body gates, settled
 * units and the squad schedule for one encounter UUID.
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
     * Total roster cap. Non-golem and role-unknown leases also have their own cap of 24, so only
     * golems can take the last two slots: with 24 ordinary leases, hasCapacity(0, 2) passes (26 <=
     * 26) but hasCapacity(1, 0) fails.
     */
    static final int MAX_ACTIVE_UNITS = 26;
    static final int MAX_ACTIVE_PRIMARY_UNITS = 24;
    /**
     * Lease length in ticks. Every expiry is set to now + LIFESPAN, load rejects expiries further
     * ahead than this, and syncLifespan clamps a statue's limited life to it.
     */
    static final long LIFESPAN = 12_000L;
    /**
     * Root key under which save writes and load reads this service's state.
     */
    private static final String SAVE_KEY = "SageStatueSummons";
    /**
     * Key of the per-statue compound holding Encounter, Phase and Expires, plus Tower and
     * TowerBatchPending for tower squads.
     */
    private static final String UNIT_KEY = "SageSquadSummon";
    /**
     * load discards the whole saved block unless its Version equals this value.
     */
    private static final int VERSION = 1;
    private final SageEntity owner;
    /**
     * Open gates in insertion order; this is the list that projection publishes and that record
     * equality checks against.
     */
    private final List<Gate> gates = new ArrayList<>(5);
    /**
     * Gate id to the tick at which that gate's next squad spawns; Long.MAX_VALUE means no further
     * squad.
     */
    private final Map<UUID, Long> nextSquad = new LinkedHashMap<>();
    /**
     * Leases keyed by statue UUID. This includes members reserved by a deployment that are not yet
     * in the level, so activeCount and hasCapacity count them too.
     */
    private final Map<UUID, Unit> units = new LinkedHashMap<>();
    /**
     * At most one deployment per gate id; spawnSquad and prepareGolems add entries, and
     * cancelDeployment or finishDeployment removes them.
     */
    private final Map<UUID, Deployment> deployments = new LinkedHashMap<>();
    /**
     * Tower request per gate id. Membership in this map is what makes a gate a tower gate for
     * bodyGateCount, projection, save and releaseNext.
     */
    private final Map<UUID, EncounterPrefabRequest> towerGateSources = new LinkedHashMap<>();
    /**
     * Delay before a tower gate's squad is due. It is also part of the gate's lifetime: end =
     * min(request expiry, now + max(100, 60 + 98)) = now + 158 at most.
     */
    private static final int TOWER_CIRCLE_TICKS = 60;
    /**
     * Stamped into every statue's metadata. It is replaced by invalidate and load, so statues from
     * an earlier encounter then fail isOurs and the encounter check in unitTick.
     */
    private UUID encounter = UUID.randomUUID();
    /**
     * Phase id that new units are stamped with. It starts at -1 until reconcilePhase or invalidate
     * copies the owner's current phase id.
     */
    private int phase = -1;
    /**
     * Latched in phase two once health falls to half or below. It allows a second body gate and
     * golem gates, and only phase changes, invalidate or load clear it.
     */
    private boolean halfReached;
    /**
     * Counts phase-two golems released, capped at the configured golem count. Once the cap is
     * reached, only golemReinforcementReady lets another golem gate open.
     */
    private int golemsSpawned;
    private long nextGolemAttempt;
    private long nextGolemRoll;
    /**
     * Set by a 25% roll in tick and cleared whenever a golem is released. It permits a golem gate
     * after the phase-two quota is spent.
     */
    private boolean golemReinforcementReady;
    private boolean phaseOneGolemSpawned;
    /**
     * Tick throttles: nextWave spaces phase-one waves by 600, nextOpeningAttempt spaces plans by
     * 80, and nextFollowAttempt runs followGates every 40.
     */
    private long nextWave;
    private long nextOpeningAttempt;
    private long nextFollowAttempt;

    /**
     * anchor is the gate position and yaw the atan2 angle that faces the owner. large marks
     * phase-two body gates, and the gate lives from start to end, where end Long.MAX_VALUE means
     * it stays until removed. Equality compares all components, so a replaced gate no longer
     * equals a deployment's copy.
     */
    public record Gate(UUID id, Vec3 anchor, double yaw, boolean large, long start, long end, boolean golem, boolean tower) {
        public Gate(UUID id, Vec3 anchor, double yaw, boolean large, long start, long end) {
            this(id, anchor, yaw, large, start, end, false, false);
        }

        public Gate(UUID id, Vec3 anchor, double yaw, boolean large, long start, long end, boolean golem) {
            this(id, anchor, yaw, large, start, end, golem, false);
        }
    }

    /**
     * Snapshot returned by plan. open only accepts it for the same owner and phase id, and no more
     * than 200 ticks after plannedAt.
     */
    record Plan(UUID owner, int phase, long plannedAt, List<Gate> gates) {
    }
    /**
     * A lease in the roster. roleKnown is false for entries loaded without a Golem flag. Such an
     * entry counts as ordinary in hasCapacity and as a golem in golemSlots until prune sees the
     * loaded statue and records its role.
     */
    private record Unit(long expires, int phase, boolean golem, boolean roleKnown) {
        Unit(long expires, int phase) { this(expires, phase, false, true); }
    }

    /**
     * A batch of statues created but not yet all in the level. members, reservations and exits
     * line up by index, and released counts how many have been added, in order, starting at index
     * 0.
     */
    private static final class Deployment {
        final Gate gate;
        final List<StatueEntity> members;
        final List<UUID> reservations;
        final List<Vec3> exits;
        final int golemReceiptBase;
        /**
         * nextRelease is the earliest tick for the next member. finishedAt is the tick after which
         * a fully released batch is finished.
         */
        long nextRelease;
        long finishedAt;
        int released;
        /**
         * True while releaseNext is committing a member. A nested releaseNext call for the same
         * deployment returns at once, and the finally block clears it.
         */
        boolean committing;

        Deployment(Gate gate, List<StatueEntity> members, List<Vec3> exits, long started, int golemReceiptBase) {
            this.gate = gate;
            this.members = members;
            this.exits = exits;
            this.nextRelease = started;
            this.golemReceiptBase = golemReceiptBase;
            // UUIDs taken once at creation. releaseNext checks the added statue still has the UUID
            // at its index, and cancellation uses them to remove roster leases.
            this.reservations = members.stream().map(Entity::m_20148_).toList();
        }
    }

    public SageStatueSummonService(SageEntity owner) {
        this.owner = owner;
    }

    /**
     * Returns an immutable copy, so callers cannot change the live gate list.
     */
    public List<Gate> gates() { return List.copyOf(gates); }
    /**
     * Counts every lease, including members reserved by a deployment but not yet released.
     */
    public int activeCount() { return units.size(); }
    /**
     * True while member is leased and still listed by any tracked deployment, released or not. It
     * becomes false once finishDeployment or cancelDeployment drops that deployment.
     */
    public boolean controlsPortalExit(UUID member) {
        return units.containsKey(member) && deployments.values().stream().anyMatch(deployment -> deployment.reservations.contains(member));
    }

    /**
     * Admits a statue activated outside this service into the roster. The owner must be alive and
     * in combat on a server level, and the statue must be in the same level, owner-bound to this
     * sage and not already removed. It returns false with no change on any failed check. On
     * success it writes fresh metadata and a lease that both expire at now + LIFESPAN.
     */
    public boolean registerActivation(StatueEntity statue) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || !owner.m_6084_() || owner.m_213877_()
                || !owner.isCombatPhase() || statue.m_9236_() != level
                || !statue.isOwnerBoundEntityType() || !owner.m_20148_().equals(statue.getOwnerId()) || statue.m_213877_()) return false;
        // Phase is reconciled first so the metadata and lease carry the current phase id.
        reconcilePhase();
        long now = level.m_46467_();
        // Pruning before the capacity check keeps expired or dead leases from using up slots.
        prune(level, now);
        boolean golem = statue.role() == StatueRole.GOLEM;
        // A golem needs one golem slot and no regular slot, and is also refused once golemSlots
        // reaches the configured golem count. A UUID already leased is refused, so the same statue
        // cannot be registered twice.
        if (!hasCapacity(golem ? 0 : 1, golem ? 1 : 0) || units.containsKey(statue.m_20148_())
                || statue.role() == StatueRole.GOLEM && golemSlots() >= SageCombatTuning.configuredGolemHalfHealthCount()) return false;
        long expiry = now + LIFESPAN;
        CompoundTag metadata = new CompoundTag();
        metadata.m_128362_("Encounter", encounter);
        metadata.m_128405_("Phase", phase);
        metadata.m_128356_("Expires", expiry);
        statue.getPersistentData().m_128365_(UNIT_KEY, metadata);
        // A statue admitted during phase two gets the phase-two upgrade at once, as released squad
        // members do.
        if (owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER) statue.upgradePhaseTwo(false);
        // Must run after the metadata write, because syncLifespan reads Expires from it to set the
        // limited life.
        syncLifespan(statue);
        units.put(statue.m_20148_(), new Unit(expiry, phase, statue.role() == StatueRole.GOLEM, true));
        return true;
    }

    /**
     * Drops only the lease. The statue keeps its metadata, so activationRegistered fails and
     * unitTick calls m_146870_ on it when matchesLease finds no entry.
     */
    public void rollbackActivation(UUID registeredId) { units.remove(registeredId); }

    /**
     * All must agree: owner and encounter (isOurs), a live lease whose phase the current phase
     * retains, an expiry still ahead, and metadata Phase and Expires equal to the lease. A statue
     * re-stamped by another registration therefore fails.
     */
    public boolean activationRegistered(StatueEntity statue) {
        CompoundTag metadata = statue.getPersistentData().m_128469_(UNIT_KEY);
        Unit unit = units.get(statue.m_20148_());
        return isOurs(statue) && unit != null && owner.currentPhase().retainsSummonFrom(unit.phase())
                && unit.expires() > owner.m_9236_().m_46467_()
                && metadata.m_128451_("Phase") == unit.phase()
                && metadata.m_128454_("Expires") == unit.expires();
    }

    public void tick(ServerLevel level) {
        // Nothing runs, not even pruning, while the owner fails m_6084_ or is out of its combat
        // phase.
        if (!owner.m_6084_() || !owner.isCombatPhase()) return;
        reconcilePhase();
        long now = level.m_46467_();
        // Example: with m_21233_ at 400, halfReached latches once m_21223_ is 200 or lower during
        // phase two.
        if (phase == SagePhase.PHASE_TWO_PLACEHOLDER.id() && owner.m_21223_() <= owner.m_21233_() * 0.5F) halfReached = true;
        prune(level, now);
        // The loop iterates a copy because stopTowerSquad removes entries from towerGateSources.
        for (EncounterPrefabRequest source : List.copyOf(towerGateSources.values())) {
            if (!towerAvailable(level, source)) stopTowerSquad(source.towerId());
        }
        // Gates whose end has passed are removed together with their schedule and tower source.
        // Large body gates end at Long.MAX_VALUE and so never expire here.
        boolean changed = gates.removeIf(gate -> {
            if (now < gate.end()) return false;
            nextSquad.remove(gate.id());
            towerGateSources.remove(gate.id());
            return true;
        });
        if (changed) publish();
        // A deployment is cancelled if its gate is no longer in the list by record equality, or if
        // any released member is dead, removed or unregistered. Otherwise it is finished once all
        // members are out and finishedAt has passed.
        for (Deployment deployment : List.copyOf(deployments.values())) {
            if (!gates.contains(deployment.gate)
                    || deployment.members.subList(0, deployment.released).stream().anyMatch(member ->
                    !member.m_6084_() || member.m_213877_() || !activationRegistered(member))) {
                cancelDeployment(deployment);
            } else if (deployment.released == deployment.members.size() && now >= deployment.finishedAt) {
                finishDeployment(deployment);
            }
        }
        // Publishing here on every pass keeps the DefenseLinks part of the projection up to date
        // even when the gates did not change.
        publish();
        // While m_21525_ is true, nothing new happens: no rolls, following, squad spawns or
        // releases. The cleanup above still runs.
        if (owner.m_21525_()) return;
        // Runs at most once per 400 ticks, only after the phase-two golem quota is spent and with
        // no golem gate open. Example: with a configured count of 2 and both golems dead,
        // golemSlots is 0, so the roll succeeds with probability 0.25.
        if (halfReached && golemsSpawned >= SageCombatTuning.configuredGolemHalfHealthCount()
                && !golemReinforcementReady && gates.stream().noneMatch(Gate::golem) && now >= nextGolemRoll) {
            nextGolemRoll = now + 400L;
            golemReinforcementReady = golemSlots() < SageCombatTuning.configuredGolemHalfHealthCount()
                    && owner.m_217043_().m_188500_() < 0.25;
        }
        if (now >= nextFollowAttempt) {
            nextFollowAttempt = now + 40L;
            followGates(level);
        }
        // The next due tick is stored before spawning. Large body gates re-arm 240 ticks later
        // even if spawnSquad fails; other gates get Long.MAX_VALUE and so give one squad at most.
        // Golem gates have no schedule entry and are skipped.
        for (Gate gate : List.copyOf(gates)) {
            if (deployments.containsKey(gate.id())) continue;
            long due = nextSquad.getOrDefault(gate.id(), Long.MAX_VALUE);
            if (now < due) continue;
            nextSquad.put(gate.id(), gate.large() && !gate.golem() ? now + 240L : Long.MAX_VALUE);
            spawnSquad(level, gate, now);
        }
        // This runs over a copy because releaseNext can cancel or finish a deployment, which
        // removes it from the map.
        for (Deployment deployment : List.copyOf(deployments.values())) releaseNext(level, deployment, now);
    }

    /**
     * Phase two only. A plan is due when a golem gate is due, or when body gates number fewer than
     * 1 (2 after halfReached) and the opening cooldown has passed.
     */
    public boolean openingDue(long now) {
        return owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                && (golemDue(now) || bodyGateCount() < (halfReached ? 2 : 1) && now >= nextOpeningAttempt);
    }

    /**
     * In phase two a golem gate needs halfReached, either unspent quota or a won reinforcement
     * roll, a free golem slot, the golem cooldown passed, and no golem gate already open.
     */
    private boolean golemDue(long now) {
        return owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && halfReached
                && (golemsSpawned < SageCombatTuning.configuredGolemHalfHealthCount() || golemReinforcementReady)
                && golemSlots() < SageCombatTuning.configuredGolemHalfHealthCount()
                && now >= nextGolemAttempt
                && gates.stream().noneMatch(Gate::golem);
    }
    /**
     * Phase one opens one wave at a time: only with no gates at all, both cooldowns passed, and
     * room for a three-statue squad.
     */
    public boolean waveDue(long now) {
        return owner.currentPhase() == SagePhase.PHASE_ONE && gates.isEmpty() && now >= nextWave && now >= nextOpeningAttempt
                && hasCapacity(3, 0);
    }

    /**
     * Once per encounter in phase one, when health is at or below 80% of m_21233_ and nothing else
     * is open.
     */
    private boolean phaseOneGolemDue(long now) {
        return owner.currentPhase() == SagePhase.PHASE_ONE && !phaseOneGolemSpawned && gates.isEmpty()
                && owner.m_21223_() <= owner.m_21233_() * 0.8D && now >= nextGolemAttempt
                && hasCapacity(0, 1);
    }

    /**
     * Builds a Plan for at most one gate, or returns null. The end values set here are replaced in
     * open, which restamps the window from the tick of opening.
     */
    Plan plan(ServerLevel level) {
        long now = level.m_46467_();
        boolean large = owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER;
        boolean golem = large ? golemDue(now) : phaseOneGolemDue(now);
        if (large ? !openingDue(now) : !golem && !waveDue(now)) return null;
        // The golem cooldown is set before the capacity check, so a golem plan refused for
        // capacity still waits 80 ticks before the next try.
        if (golem) nextGolemAttempt = now + 80L;
        // Phase two needs room for every missing golem at once. Example: configured count 2 with
        // one golem alive needs hasCapacity(0, 1).
        if (golem && !hasCapacity(0, large ? SageCombatTuning.configuredGolemHalfHealthCount() - golemSlots() : 1)) return null;
        // Set only once the plan gets this far, so phases with nothing due are not throttled.
        nextOpeningAttempt = now + 80L;
        int preferred = 1;
        List<Vec3> sites = GroundPortalSummonPlanner.planSites(level, owner.m_20182_(), preferred, 1, 16.0D, 6.0D,
                anchor -> gates.stream().noneMatch(gate -> horizontalDistance(gate.anchor(), anchor) < 36.0D)
                        && (golem ? golemSiteClear(level, anchor, yawToOwner(anchor)) : siteClear(level, anchor, yawToOwner(anchor), large)));
        if (sites.isEmpty()) return null;
        // Phase-one body waves need three regular slots per planned site.
        if (!large && !golem && !hasCapacity(sites.size() * 3, 0)) return null;
        List<Gate> planned = sites.stream().map(anchor -> new Gate(UUID.randomUUID(), anchor, yawToOwner(anchor),
                large, now, golem ? now + 160L : large ? Long.MAX_VALUE : now + 200L, golem)).toList();
        return new Plan(owner.m_20148_(), owner.currentPhase().id(), now, planned);
    }

    /**
     * Rechecks everything plan checked, since the world and this state may have changed between
     * the two calls. The plan must be between 0 and 200 ticks old.
     */
    boolean open(ServerLevel level, Plan plan) {
        long now = level.m_46467_();
        if (plan == null || !owner.m_6084_() || !owner.isCombatPhase() || !owner.m_20148_().equals(plan.owner())
                || owner.currentPhase().id() != plan.phase() || now < plan.plannedAt() || now - plan.plannedAt() > 200L) return false;
        reconcilePhase();
        // A plan holding one golem gate takes the golem path. Its statues are prepared before the
        // gate is added, so a failed preparation leaves no gate behind.
        if (plan.gates().size() == 1 && plan.gates().get(0).golem()) {
            Gate gate = plan.gates().get(0);
            boolean phaseOne = owner.currentPhase() == SagePhase.PHASE_ONE && !gate.large();
            if (phaseOne) {
                if (phaseOneGolemSpawned || gates.stream().anyMatch(Gate::golem)
                        || !golemSiteClear(level, gate.anchor(), gate.yaw())) return false;
            }
            else if (owner.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER || !halfReached
                    || golemSlots() >= SageCombatTuning.configuredGolemHalfHealthCount()
                    || golemsSpawned >= SageCombatTuning.configuredGolemHalfHealthCount() && !golemReinforcementReady
                    || gates.stream().anyMatch(Gate::golem)
                    || !golemSiteClear(level, gate.anchor(), gate.yaw())) return false;
            // The golem gate's window is restamped to 160 ticks from now, matching the limit that
            // readGates enforces.
            Gate opened = new Gate(gate.id(), gate.anchor(), gate.yaw(), gate.large(), now, now + 160L, true);
            if (!prepareGolems(level, opened, now)) return false;
            gates.add(opened);
            publish();
            return true;
        }
        // Sites are checked again because blocks or entities may have moved since planning.
        List<Gate> usable = plan.gates().stream().filter(gate -> siteClear(level, gate.anchor(), gate.yaw(), gate.large())).toList();
        boolean large = plan.phase() == SagePhase.PHASE_TWO_PLACEHOLDER.id();
        // Phase two accepts the site only under the body-gate limit. Phase one also needs no gates
        // open and the nextWave cooldown passed.
        if (large ? usable.size() != 1 || bodyGateCount() >= (halfReached ? 2 : 1) : usable.size() != 1 || !gates.isEmpty() || now < nextWave)
            return false;
        for (Gate gate : usable) {
            Gate opened = new Gate(gate.id(), gate.anchor(), gate.yaw(), large, now,
                    large ? Long.MAX_VALUE : now + 100L);
            gates.add(opened);
            // The first squad is due 4 ticks after the gate opens.
            nextSquad.put(opened.id(), now + 4L);
        }
        // Only phase-one waves start the 600-tick wave cooldown; large gates rely on the body-gate
        // limit instead.
        if (!large) nextWave = now + 600L;
        publish();
        return true;
    }

    /**
     * atan2(dx, dz) makes (sin yaw, cos yaw) point from the anchor toward the owner. Example: with
     * the owner straight along +z, yaw is 0 and the facing vector is (0, 0, 1).
     */
    private double yawToOwner(Vec3 anchor) {
        return Math.atan2(owner.m_20185_() - anchor.f_82479_, owner.m_20189_() - anchor.f_82481_);
    }

    /**
     * Counts gates that are neither golem nor tower gates; only these count toward the one- or
     * two-gate body limit.
     */
    private long bodyGateCount() {
        return gates.stream().filter(gate -> !gate.golem() && !towerGateSources.containsKey(gate.id())).count();
    }

    /**
     * Opens one small tower gate, using pulseId as its gate id, near the request origin. It needs
     * three regular slots, no other tower gate for the same tower id, and a clear site.
     */
    public boolean openTowerSquad(ServerLevel level, EncounterPrefabRequest request, UUID pulseId) {
        if (owner.m_9236_() != level || owner.m_21525_() || !towerAvailable(level, request)) return false;
        reconcilePhase();
        if (!hasCapacity(3, 0) || towerGateSources.values().stream().anyMatch(source ->
                source.towerId().equals(request.towerId()))) return false;
        // Sites are searched around a point offset by (3, 0, 3) from the request origin, with
        // radius 12 instead of 16.
        Vec3 center = Vec3.m_82539_(request.origin().m_7918_(3, 0, 3));
        List<Vec3> sites = GroundPortalSummonPlanner.planSites(level, center, 1, 1, 12.0D, 6.0D,
                site -> gates.stream().noneMatch(gate -> horizontalDistance(gate.anchor(), site) < 36.0D)
                        && siteClear(level, site, yawToOwner(site), false));
        if (sites.isEmpty()) return false;
        long now = level.m_46467_();
        // Example: a request expiring 40 ticks from now gives end = now + 40; a distant expiry
        // gives now + 158.
        Gate gate = new Gate(pulseId, sites.get(0), yawToOwner(sites.get(0)), false, now,
                Math.min(request.expiresAtGameTime(), now + Math.max(100L, TOWER_CIRCLE_TICKS + 98L)),
                false, true);
        // An already expired request gives end <= now and is refused, as is a pulseId already used
        // as a gate id.
        if (gate.end() <= now || gates.stream().anyMatch(existing -> existing.id().equals(pulseId))) return false;
        towerGateSources.put(gate.id(), request);
        gates.add(gate);
        nextSquad.put(gate.id(), now + TOWER_CIRCLE_TICKS);
        publish();
        return true;
    }

    /**
     * A tower source stays valid only while the active prefab runtime belongs to this server and
     * the tower snapshot is available and holds this exact request. The request must be in SUMMON
     * mode and accepted by the owner's tower encounter, and the owner must be within 48 blocks of
     * the core (squared 2304).
     */
    private boolean towerAvailable(ServerLevel level, EncounterPrefabRequest request) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        EncounterPrefabService.Snapshot snapshot = runtime == null || !runtime.arcaneTowers().belongsTo(level.m_7654_())
                ? null : runtime.arcaneTowers().towerSnapshot(request.towerId());
        return owner.m_6084_() && owner.isCombatPhase() && request.mode().equals("SUMMON")
                && owner.towerEncounter().hasAcceptedRequest(request)
                && snapshot != null && snapshot.available()
                && snapshot.request().equals(request) && owner.m_20238_(Vec3.m_82512_(snapshot.core())) <= 48.0D * 48.0D;
    }

    /**
     * Non-tower gates have no source and always pass.
     */
    private boolean validGateSource(ServerLevel level, Gate gate) {
        EncounterPrefabRequest source = towerGateSources.get(gate.id());
        return source == null || towerAvailable(level, source);
    }

    /**
     * Removes every gate fed by towerId. A batch that is fully released and past finishedAt is
     * finished, so its statues stay; any other batch is cancelled.
     */
    public void stopTowerSquad(UUID towerId) {
        boolean changed = false;
        for (Map.Entry<UUID, EncounterPrefabRequest> source : List.copyOf(towerGateSources.entrySet())) {
            if (!source.getValue().towerId().equals(towerId)) continue;
            Deployment deployment = deployments.get(source.getKey());
            if (deployment != null) {
                if (deployment.released == deployment.members.size()
                        && owner.m_9236_().m_46467_() >= deployment.finishedAt) finishDeployment(deployment);
                else cancelDeployment(deployment);
            }
            gates.removeIf(gate -> gate.id().equals(source.getKey()));
            nextSquad.remove(source.getKey());
            towerGateSources.remove(source.getKey());
            changed = true;
        }
        if (changed) publish();
    }

    /**
     * Creates the spearman, shield guard and archer statues without adding them to the level,
     * stamps their metadata and leases, and queues a deployment that releases from now on.
     */
    private boolean spawnSquad(ServerLevel level, Gate gate, long now) {
        if (!validGateSource(level, gate) || !hasCapacity(3, 0)) return false;
        List<Vec3> positions = squadPositions(level, gate.anchor(), gate.yaw());
        if (positions.size() != 3) return false;
        // This order matches the exit offsets -1.8, 0 and 1.8 in squadPositions.
        List<EntityType<? extends StatueEntity>> types = List.of(ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                ModEntities.STATUE_SHIELD_GUARD_SERVANT.get(), ModEntities.STATUE_ARCHER_SERVANT.get());
        List<StatueEntity> members = new ArrayList<>(3);
        long expiry = now + LIFESPAN;
        for (int i = 0; i < types.size(); i++) {
            StatueEntity statue = types.get(i).m_20615_(level);
            // Leaving here puts nothing in the roster, since leases are only added after all three
            // statues exist.
            if (statue == null) return false;
            statue.configureSpawnProfile(StatueSpawnProfile.OWNER_BOUND, owner);
            CompoundTag metadata = new CompoundTag();
            metadata.m_128362_("Encounter", encounter);
            metadata.m_128405_("Phase", phase);
            metadata.m_128356_("Expires", expiry);
            // Tower squads are stamped with the tower id and TowerBatchPending. finishDeployment
            // clears the flag, and until then unitTick calls m_146870_ on them if the owner is not
            // loaded.
            EncounterPrefabRequest towerSource = towerGateSources.get(gate.id());
            if (towerSource != null) metadata.m_128362_("Tower", towerSource.towerId());
            if (towerSource != null) metadata.m_128379_("TowerBatchPending", true);
            statue.getPersistentData().m_128365_(UNIT_KEY, metadata);
            syncLifespan(statue);
            members.add(statue);
        }
        for (StatueEntity member : members) {
            units.put(member.m_20148_(), new Unit(expiry, phase));
        }
        deployments.put(gate.id(), new Deployment(gate, members, positions, now, 0));
        return true;
    }

    /**
     * Creates one golem per slot from firstSlot up to the configured count, and queues them with
     * the matching exits from golemPositions.
     */
    private boolean prepareGolems(ServerLevel level, Gate gate, long now) {
        boolean phaseOne = owner.currentPhase() == SagePhase.PHASE_ONE && !gate.large();
        // In phase two, remaining is the free golem slots, further limited by the unspent quota
        // (or the full count once the quota is spent). Example: configured count 2, one golem
        // alive, quota spent gives min(1, 2) = 1.
        int remaining = phaseOne ? 1 : Math.min(
                SageCombatTuning.configuredGolemHalfHealthCount() - golemSlots(),
                golemsSpawned < SageCombatTuning.configuredGolemHalfHealthCount()
                        ? SageCombatTuning.configuredGolemHalfHealthCount() - golemsSpawned
                        : SageCombatTuning.configuredGolemHalfHealthCount());
        // Statues fill the last slots. In the example above firstSlot is 2 - 1 = 1, so only slot
        // 1's exit and start are used.
        int firstSlot = phaseOne ? 0
                : SageCombatTuning.configuredGolemHalfHealthCount() - remaining;
        if (remaining <= 0 || !hasCapacity(0, remaining)) return false;
        List<Vec3> exits = golemPositions(level, gate.anchor(), gate.yaw());
        // A golem gate needs an exit for every slot, even when fewer golems are created.
        if (exits.size() != SageCombatTuning.configuredGolemHalfHealthCount()) return false;
        List<StatueEntity> members = new ArrayList<>(remaining);
        long expiry = now + LIFESPAN;
        for (int slot = firstSlot; slot < SageCombatTuning.configuredGolemHalfHealthCount(); slot++) {
            StatueEntity statue = ModEntities.STATUE_GOLEM_SERVANT.get().m_20615_(level);
            if (statue == null) return false;
            statue.configureSpawnProfile(StatueSpawnProfile.OWNER_BOUND, owner);
            CompoundTag metadata = new CompoundTag();
            metadata.m_128362_("Encounter", encounter);
            metadata.m_128405_("Phase", phase);
            metadata.m_128356_("Expires", expiry);
            statue.getPersistentData().m_128365_(UNIT_KEY, metadata);
            syncLifespan(statue);
            members.add(statue);
        }
        for (StatueEntity member : members) {
            units.put(member.m_20148_(), new Unit(expiry, phase, true, true));
        }
        // golemReceiptBase is firstSlot so releaseNext computes each member's start from its real
        // slot. The first golem leaves 35 ticks after opening.
        deployments.put(gate.id(), new Deployment(gate, members,
                exits.subList(firstSlot, SageCombatTuning.configuredGolemHalfHealthCount()), now + 35L, firstSlot));
        return true;
    }

    /**
     * Adds at most one member per call, after checking earlier members, timing, gate, owner,
     * phase, tower source, path and support. Any failed check cancels the whole deployment.
     */
    private void releaseNext(ServerLevel level, Deployment deployment, long now) {
        // Skips a deployment whose commit is already in progress further up the call stack.
        if (deployment.committing) return;
        // Every member already released must still be alive, present and registered. One loss
        // cancels the batch, including its unreleased reservations.
        for (int index = 0; index < deployment.released; index++) {
            StatueEntity released = deployment.members.get(index);
            if (!released.m_6084_() || released.m_213877_() || !activationRegistered(released)) {
                cancelDeployment(deployment); return;
            }
        }
        // After the last release, the deployment is only finished once finishedAt has passed.
        if (deployment.released == deployment.members.size()) {
            if (now >= deployment.finishedAt) finishDeployment(deployment);
            return;
        }
        if (now < deployment.nextRelease) return;
        // Record equality with the gate list catches gates that were removed or replaced. A change
        // of phase id since the squad was made also cancels it.
        if (!gates.contains(deployment.gate) || !owner.m_6084_() || phase != owner.currentPhase().id() || !validGateSource(level, deployment.gate)) {
            cancelDeployment(deployment); return;
        }
        Gate gate = deployment.gate;
        Vec3 landing = deployment.exits.get(deployment.released);
        StatueEntity statue = deployment.members.get(deployment.released);
        boolean tower = towerGateSources.containsKey(gate.id());
        // Golems start 1.2 behind the anchor at their slot. Tower members appear directly on their
        // landing spot. Body members start 0.8 behind the anchor, away from the owner, and 0.01
        // up.
        Vec3 start = gate.golem()
                ? golemStart(gate.anchor(), gate.yaw(), deployment.golemReceiptBase + deployment.released)
                : tower ? landing : gate.anchor().m_82520_(
                -Math.sin(gate.yaw()) * 0.8D, 0.01D, -Math.cos(gate.yaw()) * 0.8D);
        statue.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, (float) -Math.toDegrees(gate.yaw()), 0.0F);
        // Box covering the statue's travel between start and landing, used for tower members and
        // for the support check.
        AABB path = statue.m_20191_().m_82367_(statue.m_20191_().m_82383_(landing.m_82546_(start)));
        // Each gate kind uses its own path check, and each ignores overlap margins for this
        // batch's own members.
        boolean unobstructed = gate.golem() ? golemPathClear(level, statue, start, landing, deployment.members)
                : tower ? clear(level, path, deployment.members)
                : bodyPortalPathClear(level, statue, start, landing, deployment.members);
        // Only tower and golem releases also require support beneath the path at start height.
        if (!unobstructed
                || (tower || gate.golem()) && !SageFollowerPlacement.supported(level, path, start.f_82480_ - 0.01D)) {
            cancelDeployment(deployment); return;
        }
        // Set before the commit and cleared in the finally block, so a thrown failure cannot leave
        // the flag set.
        deployment.committing = true;
        try {
            // The statue is finalized as MOB_SUMMONED and given the phase-two upgrade before it is
            // added to the level.
            statue.m_6518_(level, level.m_6436_(statue.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
            if (owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER) statue.upgradePhaseTwo(false);
            // Golems get a portal exit with 40 as the last argument, tower members the
            // summon-awake state, and body members the default portal exit.
            if (gate.golem()) statue.beginPortalExit(landing, gate.id(), gate.anchor(), gate.yaw(), 40);
            else if (tower) statue.beginSummonAwake();
            else statue.beginPortalExit(landing, gate.id(), gate.anchor(), gate.yaw());
            syncLifespan(statue);
            // Once added, the statue must still be registered, and gate, source, deployment and
            // reserved UUID must all be unchanged. Any mismatch cancels the batch.
            if (!level.m_7967_(statue) || !activationRegistered(statue)
                    || !gates.contains(gate) || !validGateSource(level, gate)
                    || deployments.get(gate.id()) != deployment
                    || !statue.m_20148_().equals(deployment.reservations.get(deployment.released))) {
                cancelDeployment(deployment); return;
            }
            // released counts only committed members, which is what cancellation and save use to
            // tell released members from unreleased ones.
            deployment.released++;
            // A released golem spends the phase-one flag or one unit of phase-two quota, uses up
            // any won reinforcement, and pushes the next reinforcement roll 600 ticks out.
            if (gate.golem()) {
                if (owner.currentPhase() == SagePhase.PHASE_ONE) phaseOneGolemSpawned = true;
                else golemsSpawned = Math.min(SageCombatTuning.configuredGolemHalfHealthCount(), golemsSpawned + 1);
                golemReinforcementReady = false;
                nextGolemRoll = now + 600L;
            }
            // Example for a body squad: first member at tick 1000, second at 1024, third at 1048,
            // finished at 1072. Golems are spaced 48 apart and finish 40 after the last.
            deployment.nextRelease = now + (gate.golem() ? 48 : 24);
            deployment.finishedAt = now + (gate.golem() ? 40 : tower ? 40 : 24);
            if (tower) ServerParticles.summonUndeadParticles(level, statue, ISummonSpell.GEO_SUMMON.red(),
                    ISummonSpell.GEO_SUMMON.green(), ISummonSpell.GEO_SUMMON.blue(), 0xffca00, 0xffff00);
        } catch (RuntimeException failure) {
            cancelDeployment(deployment);
            throw failure;
        } finally {
            deployment.committing = false;
        }
    }

    /**
     * The whole swept box must be loaded, inside the world border and passing both block checks.
     * The statue's box is then tested at 13 evenly spaced points from start (0/12) to landing
     * (12/12).
     */
    private static boolean bodyPortalPathClear(
            ServerLevel level, StatueEntity statue, Vec3 start, Vec3 landing, List<StatueEntity> ownBatch) {
        AABB path = statue.m_20191_().m_82367_(statue.m_20191_().m_82383_(landing.m_82546_(start)));
        if (!AxisCombatGeometry.loaded(level, path) || !level.m_6857_().m_61935_(path)
                || !level.m_45772_(path) || level.m_46855_(path)) return false;
        for (int step = 0; step <= 12; step++) {
            Vec3 point = start.m_165921_(landing, step / 12.0D);
            if (!clear(level, statue.m_20191_().m_82383_(point.m_82546_(start)), ownBatch)) return false;
        }
        return true;
    }

    /**
     * The two-argument remove only drops the map entry if it still points to this deployment.
     * Golem cancellations also close the golem gate.
     */
    private void cancelDeployment(Deployment deployment) {
        deployments.remove(deployment.gate.id(), deployment);
        if (deployment.gate.golem()) {
            gates.remove(deployment.gate);
            nextSquad.remove(deployment.gate.id());
            // Delay the next golem attempt after a failed deployment.
            nextGolemAttempt = owner.m_9236_().m_46467_() + 80L;
            publish();
        }
        // Released golems stay in the level with only their portal exit cancelled. Members
        // finishing death that are still the loaded entity for their reservation keep their lease.
        // Every other member, released or not, loses its lease and gets m_146870_.
        for (int index = 0; index < deployment.members.size(); index++) {
            StatueEntity member = deployment.members.get(index);
            if (deployment.gate.golem() && index < deployment.released) {
                member.cancelPortalExit();
            } else if (finishingDeath(member) && owner.m_9236_() instanceof ServerLevel level
                    && level.m_8791_(deployment.reservations.get(index)) == member) {
                member.getPersistentData().m_128469_(UNIT_KEY).m_128473_("TowerBatchPending");
            } else {
                units.remove(deployment.reservations.get(index));
                member.m_146870_();
            }
        }
    }

    /**
     * Clearing TowerBatchPending lets the members survive an unloaded owner in unitTick and be
     * written by save. Their leases remain in the roster.
     */
    private void finishDeployment(Deployment deployment) {
        deployments.remove(deployment.gate.id(), deployment);
        for (StatueEntity member : deployment.members) {
            member.getPersistentData().m_128469_(UNIT_KEY).m_128473_("TowerBatchPending");
            member.releasePortalExitControl();
        }
    }

    /**
     * Stops every tower gate, one tower id at a time.
     */
    public void suspendTowerSquads() {
        for (EncounterPrefabRequest source : List.copyOf(towerGateSources.values())) stopTowerSquad(source.towerId());
    }

    /**
     * Runs when the sage leaves a server level. Tower squads and golem gates are dropped, while
     * body gates and their deployments are kept.
     */
    public void suspendTransientSummons() {
        suspendTowerSquads();
        for (Deployment deployment : List.copyOf(deployments.values()))
            if (deployment.gate.golem()) cancelDeployment(deployment);
        // Golem gates without a deployment are removed here too; gate changes are published only
        // if any were removed.
        if (gates.removeIf(Gate::golem)) publish();
    }

    /**
     * Moves each large body gate without a deployment to a fresh site near the owner once it is
     * more than 24 blocks away (squared 576). The gate keeps its id, window and schedule.
     */
    private void followGates(ServerLevel level) {
        boolean changed = false;
        for (int index = 0; index < gates.size(); index++) {
            Gate gate = gates.get(index);
            if (!gate.large() || gate.golem() || deployments.containsKey(gate.id())
                    || gate.anchor().m_82557_(owner.m_20182_()) <= 24.0D * 24.0D) continue;
            // The spacing filter skips the gate being moved, so its new site may be within 36 of
            // its old one.
            List<Vec3> sites = GroundPortalSummonPlanner.planSites(level, owner.m_20182_(), 1, 1, 16.0D, 6.0D,
                    site -> gates.stream().noneMatch(other -> !other.id().equals(gate.id())
                            && horizontalDistance(other.anchor(), site) < 36.0D)
                            && siteClear(level, site, yawToOwner(site), true));
            if (!sites.isEmpty()) {
                Vec3 anchor = sites.get(0);
                // Rebuilt with the six-argument constructor, so golem and tower are false. Only
                // large body gates reach this line.
                gates.set(index, new Gate(gate.id(), anchor, yawToOwner(anchor), true, gate.start(), gate.end()));
                changed = true;
            }
        }
        if (changed) publish();
    }

    /**
     * Point 3 blocks from the anchor toward the owner, the same offset as the middle squad
     * position.
     */
    public static Vec3 circleCenter(Gate anchor) {
        return anchor.anchor().m_82520_(Math.sin(anchor.yaw()) * 3.0D, 0.0D, Math.cos(anchor.yaw()) * 3.0D);
    }

    /**
     * Three exits in a row 3 blocks toward the owner, spaced 1.8 sideways. Example with yaw 0:
     * anchor + (-1.8, 0, 3), (0, 0, 3) and (1.8, 0, 3), each moved to nearby ground. Any
     * unresolved or blocked spot returns an empty list.
     */
    public static List<Vec3> squadPositions(ServerLevel level, Vec3 anchor, double yaw) {
        Vec3 normal = new Vec3(Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 side = new Vec3(Math.cos(yaw), 0.0D, -Math.sin(yaw));
        List<Vec3> positions = new ArrayList<>(3);
        for (double offset : new double[] {-1.8D, 0.0D, 1.8D}) {
            Vec3 candidate = anchor.m_82549_(normal.m_82490_(3.0D)).m_82549_(side.m_82490_(offset));
            Vec3 ground = GroundPortalSummonPlanner.groundNear(level, candidate.f_82479_, candidate.f_82481_,
                    anchor.f_82480_, 0.75D);
            // Each exit needs a clear 0.9-wide box from 0.01 to 2.05 above ground, and is then
            // raised 0.01.
            if (ground == null || !clear(level, new AABB(ground.f_82479_ - 0.45D, ground.f_82480_ + 0.01D,
                    ground.f_82481_ - 0.45D, ground.f_82479_ + 0.45D, ground.f_82480_ + 2.05D,
                    ground.f_82481_ + 0.45D))) return List.of();
            positions.add(ground.m_82520_(0.0D, 0.01D, 0.0D));
        }
        return List.copyOf(positions);
    }

    /**
     * The ground must lie within 0.01 of the anchor's height. The doorway box must be clear and
     * supported, and all three squad exits must resolve.
     */
    private static boolean siteClear(ServerLevel level, Vec3 anchor, double yaw, boolean large) {
        Vec3 ground = GroundPortalSummonPlanner.groundNear(level, anchor.f_82479_, anchor.f_82481_, anchor.f_82480_, 0.5D);
        if (ground == null || Math.abs(ground.f_82480_ - anchor.f_82480_) > 0.01D) return false;
        // Large gates have half-width 1.6 and height 4.1; small gates 1.1 and 3.1.
        double width = large ? 1.6D : 1.1D;
        double height = large ? 4.1D : 3.1D;
        return clear(level, new AABB(anchor.f_82479_ - width, anchor.f_82480_ + 0.01D, anchor.f_82481_ - width,
                anchor.f_82479_ + width, anchor.f_82480_ + height, anchor.f_82481_ + width))
                && SageFollowerPlacement.supported(level, new AABB(anchor.f_82479_ - width,
                anchor.f_82480_, anchor.f_82481_ - width, anchor.f_82479_ + width,
                anchor.f_82480_ + height, anchor.f_82481_ + width), anchor.f_82480_)
                && squadPositions(level, anchor, yaw).size() == 3;
    }

    /**
     * Golem start is 1.2 behind the anchor, away from the owner, and 0.45 to one side. Example
     * with yaw 0: slot 0 gives anchor + (-0.45, 0.01, -1.2), and any other slot gives (0.45, 0.01,
     * -1.2).
     */
    static Vec3 golemStart(Vec3 anchor, double yaw, int slot) {
        return anchor.m_82520_(Math.sin(yaw) * -1.2D, 0.01D, Math.cos(yaw) * -1.2D)
                .m_82520_(Math.cos(yaw) * (slot == 0 ? -0.45D : 0.45D), 0.0D, -Math.sin(yaw) * (slot == 0 ? -0.45D : 0.45D));
    }

    /**
     * Exit for each slot 3.3 toward the owner and 1.2 to the side. The path from golemStart to the
     * exit, sized by the golem type's dimensions, must be clear and supported, or the list is
     * empty. Example with yaw 0: slot 0 exits at anchor + (-1.2, 0.01, 3.3).
     */
    static List<Vec3> golemPositions(ServerLevel level, Vec3 anchor, double yaw) {
        EntityDimensions dimensions = ModEntities.STATUE_GOLEM_SERVANT.get().m_20680_();
        List<Vec3> result = new ArrayList<>(2);
        for (int slot = 0; slot < SageCombatTuning.configuredGolemHalfHealthCount(); slot++) {
            // Only slot 0 goes to the negative side; every other slot uses +1.2.
            double side = slot == 0 ? -1.2D : 1.2D;
            Vec3 exit = anchor.m_82520_(Math.sin(yaw) * 3.3D + Math.cos(yaw) * side, 0.01D,
                    Math.cos(yaw) * 3.3D - Math.sin(yaw) * side);
            Vec3 start = golemStart(anchor, yaw, slot);
            AABB path = dimensions.m_20393_(start).m_82367_(dimensions.m_20393_(exit));
            if (!clear(level, path) || !SageFollowerPlacement.supported(level, path, anchor.f_82480_)) return List.of();
            result.add(exit);
        }
        return List.copyOf(result);
    }

    /**
     * Splits the walk into 40 steps and checks the box covering each consecutive pair of
     * positions, so the whole sweep is tested with no gaps between samples.
     */
    private static boolean golemPathClear(ServerLevel level, StatueEntity statue, Vec3 start, Vec3 exit,
                                          List<StatueEntity> batch) {
        EntityDimensions dimensions = statue.m_6972_(statue.m_20089_());
        AABB previous = dimensions.m_20393_(start);
        for (int step = 1; step <= 40; step++) {
            AABB next = dimensions.m_20393_(start.m_165921_(exit, step / 40.0D));
            if (!clear(level, previous.m_82367_(next), batch)) return false;
            previous = next;
        }
        return true;
    }

    /**
     * Golem doorways use the large-gate box (half-width 1.6, height 4.1) and need exits for every
     * configured slot.
     */
    private static boolean golemSiteClear(ServerLevel level, Vec3 anchor, double yaw) {
        AABB doorway = new AABB(anchor.f_82479_ - 1.6D, anchor.f_82480_ + 0.01D, anchor.f_82481_ - 1.6D,
                anchor.f_82479_ + 1.6D, anchor.f_82480_ + 4.1D, anchor.f_82481_ + 1.6D);
        return clear(level, doorway) && SageFollowerPlacement.supported(level, doorway, anchor.f_82480_)
                && golemPositions(level, anchor, yaw).size() == SageCombatTuning.configuredGolemHalfHealthCount();
    }

    /**
     * Checks with no own batch, so every qualifying living entity blocks with the 0.75 margin.
     */
    private static boolean clear(ServerLevel level, AABB box) {
        return clear(level, box, List.of());
    }

    /**
     * Fails if the box leaves the build height, is not loaded, crosses the world border, or fails
     * either block check, before any entities are tested.
     */
    private static boolean clear(ServerLevel level, AABB box, List<StatueEntity> ownBatch) {
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()
                || !AxisCombatGeometry.loaded(level, box) || !level.m_6857_().m_61935_(box)
                || !level.m_45772_(box) || level.m_46855_(box)) return false;
        // Only living entities that pass m_6084_ and fail m_5833_ are considered. Other entities
        // never block.
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof LivingEntity living && living.m_6084_() && !living.m_5833_())) continue;
            AABB body = living.m_20191_();
            // Members of the caller's own batch block only when they actually intersect the box.
            if (ownBatch.contains(entity)) {
                if (body.m_82381_(box)) return false;
                continue;
            }
            // Any other living entity blocks if it comes within 0.75 of the box on x or z. Its
            // vertical extent is not compared, so one far above or below still blocks.
            if (body.f_82291_ > box.f_82288_ - 0.75D && body.f_82288_ < box.f_82291_ + 0.75D
                    && body.f_82293_ > box.f_82290_ - 0.75D && body.f_82290_ < box.f_82293_ + 0.75D) return false;
        }
        return true;
    }

    /**
     * Used with a 36 threshold to keep gate anchors apart.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) { return a.m_82546_(b).m_165925_(); }

    /**
     * Example: 20 ordinary and 2 golem leases; hasCapacity(3, 0) passes since 23 <= 24 and 25 <=
     * 26, but hasCapacity(5, 0) fails on the 24 cap. Nothing passes once finaleConsumed is true.
     */
    private boolean hasCapacity(int regular, int golems) {
        long ordinary = units.values().stream().filter(unit -> !unit.roleKnown() || !unit.golem()).count();
        return !owner.finaleConsumed() && ordinary + regular <= MAX_ACTIVE_PRIMARY_UNITS
                && units.size() + regular + golems <= MAX_ACTIVE_UNITS;
    }

    /**
     * Counts unexpired leases that hold a golem. Loaded statues are checked live, while unloaded
     * entries use the lease's flag, counting role-unknown ones as golems. Returns 0 off a server
     * level.
     */
    private int golemSlots() {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return 0;
        int count = 0;
        for (Map.Entry<UUID, Unit> entry : units.entrySet()) {
            if (entry.getValue().expires() <= level.m_46467_()) continue;
            Entity loaded = level.m_8791_(entry.getKey());
            if (loaded instanceof StatueEntity statue) {
                if (statue.role() == StatueRole.GOLEM && statue.m_6084_() && !statue.m_213877_() && isOurs(statue))
                    count++;
            } else if (entry.getValue().golem() || !entry.getValue().roleKnown()) count++;
        }
        return count;
    }

    /** Returns up to two idle, registered golems near the sage. */
    public List<StatueEntity> defendingGolems() {
        // Only in phase two with m_21525_ false. Golems must be idle, registered, not in a portal
        // exit, and within 24 blocks (squared 576). They are taken in roster insertion order.
        if (!(owner.m_9236_() instanceof ServerLevel level) || !owner.m_6084_() || owner.m_213877_()
                || owner.m_21525_()
                || owner.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER) return List.of();
        List<StatueEntity> result = new ArrayList<>(2);
        for (UUID id : units.keySet()) {
            if (!(level.m_8791_(id) instanceof StatueEntity statue) || !statue.m_6084_()
                    || statue.m_213877_() || statue.role() != StatueRole.GOLEM
                    || !activationRegistered(statue) || statue.portalExiting()
                    || statue.state() != StatueEntityState.IDLE
                    || !(statue.m_20280_(owner) <= 576.0D)) continue;
            result.add(statue);
            if (result.size() == 2) break;
        }
        return result;
    }

    /**
     * Updates role-unknown leases whose statue is loaded. It keeps leases for statues finishing
     * death, and unexpired leases whose statue is unloaded or alive. Every other lease is dropped,
     * and a loaded statue that is ours also gets m_146870_.
     */
    private void prune(ServerLevel level, long now) {
        for (Map.Entry<UUID, Unit> entry : List.copyOf(units.entrySet())) {
            Entity loaded = level.m_8791_(entry.getKey());
            if (loaded instanceof StatueEntity statue && !entry.getValue().roleKnown()) {
                units.put(entry.getKey(), new Unit(entry.getValue().expires(), entry.getValue().phase(),
                        statue.role() == StatueRole.GOLEM, true));
            }
            if (loaded instanceof StatueEntity dying && finishingDeath(dying)
                    || now < entry.getValue().expires()
                    && (!(loaded instanceof StatueEntity living) || living.m_6084_())) {
                continue;
            }
            if (loaded instanceof StatueEntity ours && isOurs(ours)) ours.m_146870_();
            units.remove(entry.getKey());
        }
    }

    /**
     * Dead state but not yet removed: such statues keep their lease past expiry so their death can
     * complete.
     */
    private boolean finishingDeath(StatueEntity statue) {
        return statue.state() == StatueEntityState.DEAD && !statue.m_6084_() && !statue.m_213877_() && isOurs(statue);
    }

    /**
     * A statue is ours only with this owner id and this encounter UUID. Statues tagged by a
     * previous encounter fail even with the same owner.
     */
    private boolean isOurs(StatueEntity statue) {
        CompoundTag metadata = statue.getPersistentData().m_128469_(UNIT_KEY);
        return owner.m_20148_().equals(statue.getOwnerId()) && metadata.m_128403_("Encounter")
                && encounter.equals(metadata.m_128342_("Encounter"));
    }

    /**
     * Ends the encounter. Loaded statues of ours get m_146870_, every deployment is cancelled, all
     * state is cleared, and a new encounter UUID is drawn so any unloaded leftovers fail isOurs
     * and unitTick later.
     */
    public void invalidate() {
        if (owner.m_9236_() instanceof ServerLevel level) {
            for (UUID id : List.copyOf(units.keySet())) {
                if (level.m_8791_(id) instanceof StatueEntity statue && isOurs(statue)) statue.m_146870_();
            }
        }
        // Cancelling before the clear lets cancelDeployment read reservations while the roster
        // still exists.
        for (Deployment deployment : List.copyOf(deployments.values()))
            cancelDeployment(deployment);
        units.clear(); gates.clear(); nextSquad.clear(); towerGateSources.clear();
        encounter = UUID.randomUUID(); phase = owner.currentPhase().id();
        halfReached = false; golemsSpawned = 0; nextGolemRoll = 0L; nextGolemAttempt = 0L;
        golemReinforcementReady = false; phaseOneGolemSpawned = false; nextFollowAttempt = 0L;
        nextOpeningAttempt = 0L; nextWave = 0L; publish();
    }

    /**
     * Keeps the encounter, phase and roster across a phase change. Released members stay with
     * their portal exit cancelled and pending flag cleared, while unreleased reservations are
     * dropped. Gates, schedule and counters are reset.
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
        gates.clear(); nextSquad.clear(); towerGateSources.clear();
        halfReached = false; golemsSpawned = 0; nextGolemRoll = 0L; nextGolemAttempt = 0L;
        golemReinforcementReady = false; phaseOneGolemSpawned = false; nextFollowAttempt = 0L;
        nextOpeningAttempt = 0L; nextWave = 0L; publish();
    }

    /**
     * If the new phase retains summons from the stored one, the phase id is adopted and
     * halfReached resets. Otherwise everything is invalidated.
     */
    private void reconcilePhase() {
        int current = owner.currentPhase().id();
        if (phase == current) return;
        if (owner.currentPhase().retainsSummonFrom(phase)) {
            phase = current;
            halfReached = false;
        } else invalidate();
    }

    private void publish() {
        owner.publishStatueGates(projection());
    }

    /**
     * Gates with a Tower flag for tower gates, plus up to two DefenseLinks ids from
     * defendingGolems. save reuses it but replaces Gates.
     */
    public CompoundTag projection() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Gate gate : gates) {
            CompoundTag entry = writeGate(gate);
            if (towerGateSources.containsKey(gate.id())) entry.m_128379_("Tower", true);
            list.add(entry);
        }
        tag.m_128365_("Gates", list);
        ListTag links = new ListTag();
        for (StatueEntity statue : defendingGolems()) {
            CompoundTag link = new CompoundTag();
            link.m_128362_("Id", statue.m_20148_());
            links.add(link);
        }
        tag.m_128365_("DefenseLinks", links);
        return tag;
    }

    public static CompoundTag writeGate(Gate gate) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", gate.id());
        tag.m_128347_("X", gate.anchor().f_82479_);
        tag.m_128347_("Y", gate.anchor().f_82480_);
        tag.m_128347_("Z", gate.anchor().f_82481_);
        tag.m_128347_("Yaw", gate.yaw());
        tag.m_128379_("Large", gate.large());
        tag.m_128356_("Start", gate.start());
        tag.m_128356_("End", gate.end());
        // Golem is written only when true; Tower is added by projection, not here.
        if (gate.golem()) tag.m_128379_("Golem", true);
        return tag;
    }

    /**
     * Reads at most the first 7 entries. Entries are skipped if a required field is missing, the
     * id is absent or repeated, a coordinate or yaw is not finite, start is negative, or end <=
     * start.
     */
    public static List<Gate> readGates(CompoundTag tag) {
        List<Gate> result = new ArrayList<>(5);
        ListTag list = tag.m_128437_("Gates", 10);
        for (int i = 0; i < Math.min(7, list.size()); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (!entry.m_128425_("X", 6) || !entry.m_128425_("Y", 6)
                    || !entry.m_128425_("Z", 6) || !entry.m_128425_("Yaw", 6)
                    || !entry.m_128425_("Large", 1) || !entry.m_128425_("Start", 4)
                    || !entry.m_128425_("End", 4)) continue;
            Vec3 anchor = new Vec3(entry.m_128459_("X"), entry.m_128459_("Y"), entry.m_128459_("Z"));
            double yaw = entry.m_128459_("Yaw");
            long start = entry.m_128454_("Start");
            long end = entry.m_128454_("End");
            if (!entry.m_128403_("Id") || !Double.isFinite(anchor.f_82479_) || !Double.isFinite(anchor.f_82480_)
                    || !Double.isFinite(anchor.f_82481_) || !Double.isFinite(yaw)
                    || start < 0L || end <= start
                    || result.stream().anyMatch(gate -> gate.id().equals(entry.m_128342_("Id")))) continue;
            boolean golem = entry.m_128471_("Golem");
            // A golem gate must last at most 160 ticks. A tower gate may be neither
            // golem nor large.
            if (golem && end - start > 160L) continue;
            // A tower gate can only be small and non-golem; entries claiming otherwise are
            // dropped.
            boolean tower = entry.m_128471_("Tower");
            if (tower && (golem || entry.m_128471_("Large"))) continue;
            result.add(new Gate(entry.m_128342_("Id"), anchor, yaw, entry.m_128471_("Large"), start, end,
                    golem, tower));
        }
        return List.copyOf(result);
    }
    /**
     * Saves gates other than golem and tower gates, counters, settled leases and the schedule,
     * keyed by encounter, phase and dimension. nextGolemAttempt, nextOpeningAttempt and
     * nextFollowAttempt are not saved, and load resets them to 0.
     */
    public void save(CompoundTag root) {
        CompoundTag tag = projection();
        ListTag persistentGates = new ListTag();
        for (Gate gate : gates) {
            if (!gate.golem() && !towerGateSources.containsKey(gate.id())) persistentGates.add(writeGate(gate));
        }
        // Overwrites the projection's Gates list, which included transient gates; the DefenseLinks
        // list stays.
        tag.m_128365_("Gates", persistentGates);
        tag.m_128405_("Version", VERSION);
        tag.m_128362_("Encounter", encounter);
        tag.m_128405_("Phase", phase);
        tag.m_128359_("Dimension", owner.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128379_("HalfReached", halfReached);
        tag.m_128356_("NextWave", nextWave);
        tag.m_128405_("GolemsSpawned", golemsSpawned);
        tag.m_128379_("PhaseOneGolemSpawned", phaseOneGolemSpawned);
        tag.m_128356_("NextGolemRoll", nextGolemRoll);
        tag.m_128379_("GolemReinforcementReady", golemReinforcementReady);
        ListTag roster = new ListTag();
        for (Map.Entry<UUID, Unit> entry : units.entrySet()) {
            // Skip members of unfinished tower batches and members not yet released from their gate.
            if (deployments.values().stream().anyMatch(deployment ->
                    towerGateSources.containsKey(deployment.gate.id())
                            && deployment.reservations.contains(entry.getKey())
                            && (deployment.released != deployment.members.size()
                            || owner.m_9236_().m_46467_() < deployment.finishedAt))
                    || deployments.values().stream().anyMatch(deployment ->
                    deployment.reservations.subList(deployment.released, deployment.members.size())
                            .contains(entry.getKey()))) continue;
            CompoundTag unit = new CompoundTag();
            unit.m_128362_("Id", entry.getKey());
            unit.m_128356_("Expires", entry.getValue().expires());
            unit.m_128405_("Phase", entry.getValue().phase());
            // Golem is written only for known roles. Its absence makes load rebuild the lease with
            // roleKnown false.
            if (entry.getValue().roleKnown()) unit.m_128379_("Golem", entry.getValue().golem());
            roster.add(unit);
        }
        tag.m_128365_("Units", roster);
        ListTag schedule = new ListTag();
        // Schedule entries for tower and golem gates are left out, matching the gates that were
        // saved.
        nextSquad.forEach((id, due) -> {
            if (towerGateSources.containsKey(id)) return;
            if (gates.stream().anyMatch(gate -> gate.id().equals(id) && gate.golem())) return;
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            entry.m_128356_("Due", due);
            schedule.add(entry);
        });
        tag.m_128365_("Schedule", schedule);
        root.m_128365_(SAVE_KEY, tag);
    }

    /**
     * Restores a saved encounter only if the Version matches, Encounter and Phase exist, and the
     * current phase retains the saved phase. State is otherwise reset and published empty, with a
     * fresh encounter UUID that disowns earlier statues.
     */
    public void load(CompoundTag root) {
        // Released members of any live deployment are in the level, so their portal exits are
        // cancelled before the deployment is forgotten. Unreleased members were never added.
        for (Deployment deployment : deployments.values()) {
            for (int index = 0; index < deployment.released; index++)
                deployment.members.get(index).cancelPortalExit();
        }
        deployments.clear();
        units.clear(); gates.clear(); nextSquad.clear(); towerGateSources.clear();
        encounter = UUID.randomUUID(); phase = owner.currentPhase().id(); halfReached = false;
        nextFollowAttempt = 0L;
        nextOpeningAttempt = 0L;
        nextWave = 0L;
        golemsSpawned = 0; nextGolemRoll = 0L; nextGolemAttempt = 0L; golemReinforcementReady = false;
        phaseOneGolemSpawned = false;
        CompoundTag tag = root.m_128469_(SAVE_KEY);
        long now = owner.m_9236_().m_46467_();
        int savedPhase = tag.m_128451_("Phase");
        if (tag.m_128451_("Version") != VERSION || !tag.m_128403_("Encounter") || !tag.m_128425_("Phase", 3)
                || !owner.currentPhase().retainsSummonFrom(savedPhase)) {
            publish();
            return;
        }
        // In a different dimension the checks pass but nothing is restored, so the new random
        // encounter stays.
        if (tag.m_128461_("Dimension").equals(owner.m_9236_().m_46472_().m_135782_().toString())) {
            // Only during TRANSITION is the saved phase id kept; otherwise units are stamped with
            // the current phase.
            if (owner.currentPhase() == SagePhase.TRANSITION) phase = savedPhase;
            encounter = tag.m_128342_("Encounter"); halfReached = tag.m_128471_("HalfReached");
            // Phase-two quota is restored only in phase two, clamped to 0 through the configured
            // count.
            if (phase == SagePhase.PHASE_TWO_PLACEHOLDER.id()) golemsSpawned = Math.max(0, Math.min(
                    SageCombatTuning.configuredGolemHalfHealthCount(), tag.m_128451_("GolemsSpawned")));
            phaseOneGolemSpawned = tag.m_128471_("PhaseOneGolemSpawned");
            // Clamped to [now + 1, now + 600], or now + 600 if missing. Example at now 1000: a
            // saved 50 becomes 1001 and a saved 5000 becomes 1600.
            nextGolemRoll = tag.m_128425_("NextGolemRoll", 4)
                    ? Math.max(now + 1L, Math.min(now + 600L, tag.m_128454_("NextGolemRoll"))) : now + 600L;
            golemReinforcementReady = halfReached && tag.m_128471_("GolemReinforcementReady");
            // Clamped to [now, now + 600], so an old save cannot delay the next wave by more than
            // 600 ticks.
            nextWave = Math.max(now, Math.min(now + 600L, tag.m_128454_("NextWave")));
            for (Gate gate : readGates(tag)) {
                // Only current body gates are restored. Large gates need phase id 2 and an open
                // end, small gates must last 100 ticks or less, and the count stays within the
                // body-gate limit for the phase.
                if (gate.golem() || gate.tower() || gate.end() <= now || gate.start() > now
                        || gate.large() != (phase == 2)
                        || (gate.large() && gate.end() != Long.MAX_VALUE || !gate.large() && gate.end() - gate.start() > 100L)
                        || gates.size() >= (phase == 2 ? (halfReached ? 2 : 1) : 1)) continue;
                gates.add(gate);
            }
            ListTag schedule = tag.m_128437_("Schedule", 10);
            for (Gate gate : gates) {
                // Default due is 240 ticks ahead. A saved due for a large gate is clamped to [now
                // + 1, now + 240]; a small gate takes its saved due unchanged. Only the first 5
                // schedule entries are scanned.
                long due = now + 240L;
                for (int i = 0; i < Math.min(5, schedule.size()); i++) {
                    CompoundTag entry = schedule.m_128728_(i);
                    if (entry.m_128403_("Id") && entry.m_128342_("Id").equals(gate.id()))
                        due = gate.large() ? Math.max(now + 1L, Math.min(due, entry.m_128454_("Due")))
                                : entry.m_128454_("Due");
                }
                nextSquad.put(gate.id(), due);
            }
            ListTag roster = tag.m_128437_("Units", 10);
            // Reads at most 60 leases. A lease is skipped if its expiry has passed or lies more
            // than LIFESPAN ahead, or if its phase is not retained.
            for (int i = 0; i < Math.min(60, roster.size()); i++) {
                CompoundTag unit = roster.m_128728_(i);
                long expires = unit.m_128454_("Expires");
                int birthPhase = unit.m_128451_("Phase");
                if (!unit.m_128403_("Id") || !unit.m_128425_("Phase", 3)
                        || !owner.currentPhase().retainsSummonFrom(birthPhase)
                        || expires <= now || expires > now + LIFESPAN) continue;
                // roleKnown is true only when a Golem flag was present, mirroring how save wrote
                // it.
                units.put(unit.m_128342_("Id"), new Unit(expires, birthPhase,
                        unit.m_128471_("Golem"), unit.m_128425_("Golem", 1)));
            }
        }
        publish();
    }

    /**
     * Sets the statue's limited life to its remaining lease. Example: Expires 13000 at now 1000
     * gives 12000; a past expiry gives 0. Returns false if the metadata or Expires is missing.
     */
    public static boolean syncLifespan(StatueEntity statue) {
        if (!(statue.m_9236_() instanceof ServerLevel level)
                || !statue.getPersistentData().m_128425_(UNIT_KEY, 10)) return false;
        CompoundTag tag = statue.getPersistentData().m_128469_(UNIT_KEY);
        if (!tag.m_128425_("Expires", 4)) return false;
        long expiry = tag.m_128454_("Expires");
        long remaining = expiry <= level.m_46467_() ? 0L : expiry - level.m_46467_();
        // The cast to int is safe because the value is first clamped to at most LIFESPAN.
        statue.setLimitedLife((int) Math.max(0, Math.min(LIFESPAN, remaining)));
        return true;
    }

    @SubscribeEvent
    public static void unitTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof StatueEntity statue) || !(statue.m_9236_() instanceof ServerLevel level)
                || !statue.getPersistentData().m_128425_(UNIT_KEY, 10)) return;
        CompoundTag tag = statue.getPersistentData().m_128469_(UNIT_KEY);
        long expiry = tag.m_128454_("Expires");
        // Statues in their dead state keep ticking past expiry, so their death is not cut short.
        boolean finishingDeath = statue.state() == StatueEntityState.DEAD && !statue.m_6084_();
        if (!tag.m_128403_("Encounter") || !tag.m_128425_("Phase", 3)
                || !tag.m_128425_("Expires", 4)
                || !finishingDeath && level.m_46467_() >= expiry
                || expiry - level.m_46467_() > LIFESPAN
                || statue.getOwnerId() == null) {
            statue.m_146870_();
            return;
        }
        Entity entity = level.m_8791_(statue.getOwnerId());
        // With the owner not loaded, pending tower batch members get m_146870_, since save does
        // not write them.
        if (entity == null) {
            if (tag.m_128471_("TowerBatchPending")) statue.m_146870_();
            else {
                // Owner not loaded: drop the target and stop moving.
                statue.m_6710_(null);
                statue.m_21573_().m_26573_();
            }
            return;
        }
        // A loaded owner must be a live sage whose phase retains the statue's phase, with the same
        // encounter and a lease whose expiry and phase equal the metadata.
        if (!(entity instanceof SageEntity sage) || !sage.m_6084_()
                || !sage.currentPhase().retainsSummonFrom(tag.m_128451_("Phase"))
                || !sage.statueSummons().encounter.equals(tag.m_128342_("Encounter"))
                || !sage.statueSummons().matchesLease(statue.m_20148_(), expiry, tag.m_128451_("Phase"))) {
            statue.m_146870_();
        }
    }

    /**
     * Compares the lease's expiry and phase with the statue's metadata. A missing lease fails.
     */
    private boolean matchesLease(UUID id, long expiry, int birthPhase) {
        Unit unit = units.get(id);
        return unit != null && unit.expires() == expiry && unit.phase() == birthPhase;
    }

    @SubscribeEvent
    public static void unitRemoved(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof SageEntity sage
                && event.getLevel() instanceof ServerLevel) {
            sage.statueSummons().suspendTransientSummons();
            return;
        }
        if (!(event.getEntity() instanceof StatueEntity statue)
                || !(event.getLevel() instanceof ServerLevel level)
                || statue.m_146911_() == null || !statue.m_146911_().m_146965_()
                || statue.getOwnerId() == null) return;
        // The lease is removed only when the owning sage is loaded and isOurs holds, so statues of
        // another encounter leave the roster untouched.
        if (level.m_8791_(statue.getOwnerId()) instanceof SageEntity sage
                && sage.statueSummons().isOurs(statue)) {
            sage.statueSummons().units.remove(statue.m_20148_());
        }
    }
}

/*
 * Manages the arcane towers a Sage raises during its second phase. Each tower request lives in a
 * TowerSlot that reserves a site, runs a preflight check, commits when the spell releases, and
 * then passes healing, summoning and protection pulses from the tower back to the Sage. Callers
 * use due, then prepare or prepareHalfHealth, then begin, then commit. A new request is opened
 * only while fewer than three are held. tick, called with the level, cancels stale windups and
 * drops stopped towers. The static install method binds a service authority and template callbacks
 * that find the owning Sage by dimension and owner id and route back into its encounter.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.sage.GroundPortalSummonPlanner;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.SageSpellId;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.EncounterPrefabJournal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SageTowerEncounter {
    private final SageEntity owner;
    /**
     * One entry per tower request. Slots whose request becomes null are pruned after tick and
     * cancelWindup, and only released slots survive save.
     */
    private final List<TowerSlot> slots = new ArrayList<>();
    /**
     * Reason text copied from the slot most recently prepared, so it reflects the last prepare
     * call even when that slot was then discarded.
     */
    private String lastPreparationFailure = "";
    /**
     * Shared across all slots. Its observed, remaining, next and until fields are read and written
     * directly by commit, save and load.
     */
    private final SageHalfHealthTowerBurst halfHealthBurst = new SageHalfHealthTowerBurst();

    public SageTowerEncounter(SageEntity owner) {
        this.owner = owner;
    }

    /**
     * Lists the held requests in slot order; a slot cleared but not yet pruned contributes
     * nothing.
     */
    public List<EncounterPrefabRequest> requests() {
        return slots.stream().map(TowerSlot::request).filter(Objects::nonNull).toList();
    }
    /**
     * Counts every held request, pending or accepted; due refuses to open a new slot once this
     * reaches three.
     */
    public int capacityUsed() {
        return requests().size();
    }

    /**
     * Only slots whose commit the service accepted count here, so a pending windup is excluded.
     */
    public int acceptedCount() {
        return (int) slots.stream().filter(slot -> slot.request != null && slot.accepted).count();
    }

    /**
     * Prefers the first pending slot; with none, falls back to the newest slot, which may already
     * be released or accepted.
     */
    public EncounterPrefabRequest request() {
        TowerSlot pending = pending();
        if (pending != null) return pending.request();
        return slots.isEmpty() ? null : slots.get(slots.size() - 1).request();
    }

    /**
     * Unlike request(), returns null when nothing is pending rather than falling back.
     */
    public EncounterPrefabRequest preparingRequest() {
        TowerSlot pending = pending();
        return pending == null ? null : pending.request();
    }

    public boolean hasAcceptedRequest(EncounterPrefabRequest request) {
        TowerSlot matching = slot(request);
        return matching != null && matching.accepted;
    }

    public String lastPreparationFailure() {
        return lastPreparationFailure;
    }

    /**
     * Pending means a request exists that has not yet been released to commit. The first such slot
     * in list order wins, and prepare reuses it instead of opening another.
     */
    private TowerSlot pending() {
        return slots.stream().filter(slot -> slot.request != null && !slot.accepted && !slot.releaseConsumed)
                .findFirst().orElse(null);
    }

    /**
     * Matches by request equality, so a request carrying different ids finds no slot.
     */
    private TowerSlot slot(EncounterPrefabRequest request) {
        if (request == null) return null;
        for (TowerSlot candidate : slots) if (request.equals(candidate.request)) return candidate;
        return null;
    }

    public void tick(ServerLevel level) {
        // The burst is cancelled whenever owner.m_21525_() holds or the finale is consumed, so it
        // cannot fire afterwards.
        if (owner.m_21525_() || owner.finaleConsumed()) halfHealthBurst.cancel();
        // Each slot ticks against a copy of the list; slots whose request was cleared during their
        // tick are dropped only afterwards by removeIf.
        for (TowerSlot slot : List.copyOf(slots)) slot.tick(level);
        slots.removeIf(slot -> slot.request == null);
    }

    /**
     * Preparation is due only in the phase-two state with no unclaimed owner receipts. If a slot
     * is already pending, its own time gates decide; otherwise a fresh slot may open only while
     * fewer than three requests are held.
     */
    public boolean due(long now) {
        TowerSlot pending = pending();
        return !owner.finaleConsumed() && owner.m_6084_() && !owner.m_21525_()
                && owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                && !hasUnclaimedOwnerReceipts() && (pending != null ? pending.due(now) : capacityUsed() < 3);
    }

    /**
     * Returns true, which blocks due, when no runtime is active or its tower service belongs to
     * another server. Otherwise it asks the encounter journal about receipts for this owner and
     * template, passing the tower ids this encounter currently holds.
     */
    private boolean hasUnclaimedOwnerReceipts() {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null || !runtime.arcaneTowers().belongsTo(owner.m_9236_().m_7654_())) return true;
        return runtime.encounters().hasUnclaimedOwnerReceipts(owner.m_20148_(), SageArcaneTowerTemplate.ID,
                requests().stream().map(EncounterPrefabRequest::towerId).collect(Collectors.toSet()));
    }

    /**
     * Defaults to HEAL mode.
     */
    public EncounterPrefabRequest prepare(ServerLevel level) {
        return prepare(level, "HEAL");
    }

    /**
     * Feeds the burst whether health is below half of phaseTwoMaxHealth, plus the current request
     * count. This happens only in phase two while owner.m_6084_() holds and owner.m_21525_() does
     * not.
     */
    public void observeHalfHealth(long now) {
        if (owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && owner.m_6084_() && !owner.m_21525_()) {
            halfHealthBurst.observe(SageCombatTuning.phaseTwoBelowHalf(
                    owner.m_21223_(), owner.phaseTwoMaxHealth()), capacityUsed(), now);
        }
    }

    public boolean hasHalfHealthBurst(long now) {
        return halfHealthBurst.pending(now);
    }

    /** Due only when both the half-health burst and a regular tower preparation are due. */
    public boolean halfHealthBurstDue(long now) {
        return halfHealthBurst.due(now) && due(now);
    }

    public EncounterPrefabRequest prepareHalfHealth(ServerLevel level, String mode) {
        return prepareHalfHealth(level, mode, false);
    }

    public EncounterPrefabRequest prepareHalfHealth(ServerLevel level, String mode, boolean alongside) {
        long now = level.m_46467_();
        if (!halfHealthBurstDue(now)) return null;
        // With alongside, an already pending request counts as success, so the burst is reserved
        // even when no new slot was prepared. Otherwise only a freshly acceptable request reserves
        // it, and a null result schedules a retry.
        EncounterPrefabRequest planned = alongside ? prepareAlongside(level, mode) : prepare(level, mode);
        if (planned != null) {
            halfHealthBurst.reserved(now);
            // Marks the slot so that its later commit pushes the burst's next time at least 20
            // ticks out.
            slot(planned).halfHealthRequest = true;
        } else halfHealthBurst.retry(now);
        return planned;
    }

    public EncounterPrefabRequest prepare(ServerLevel level, String mode) {
        if (!due(level.m_46467_())) return null;
        TowerSlot planned = pending();
        // Reuses the first pending slot, so repeated calls advance one windup rather than opening
        // new towers; a new slot is added only when nothing is pending.
        if (planned == null) {
            planned = new TowerSlot(owner);
            slots.add(planned);
        }
        EncounterPrefabRequest result = planned.prepare(level, mode);
        lastPreparationFailure = planned.lastPreparationFailure();
        // A slot left with no request is removed at once, so failures do not consume capacity.
        // This covers no site found, a refused reservation, or a cancelled windup.
        if (planned.request() == null) slots.remove(planned);
        return result;
    }

    /**
     * Returns a newly acceptable request when one was prepared; otherwise it returns whatever slot
     * is still pending, which may not have passed preflight yet.
     */
    public EncounterPrefabRequest prepareAlongside(ServerLevel level, String mode) {
        EncounterPrefabRequest ready = prepare(level, mode);
        TowerSlot pending = pending();
        return ready != null ? ready : pending == null ? null : pending.request();
    }

    /**
     * Records the cast that must later release the tower; unknown requests are ignored.
     */
    public void begin(EncounterPrefabRequest planned) {
        TowerSlot slot = slot(planned);
        if (slot != null) slot.begin(planned);
    }

    public boolean commit(ServerLevel level, EncounterPrefabRequest planned) {
        TowerSlot slot = slot(planned);
        if (slot == null) return false;
        boolean result = slot.commit(level, planned);
        // The half-health flag is applied whether or not the commit succeeded. It pushes the
        // burst's next attempt to at least now plus 20, then clears so it applies once.
        if (slot.halfHealthRequest) {
            halfHealthBurst.next = Math.max(halfHealthBurst.next, level.m_46467_() + 20L);
            slot.halfHealthRequest = false;
        }
        return result;
    }

    /**
     * Cancels every slot that has not been accepted; accepted slots ignore this and stay.
     */
    public void cancelWindup() {
        for (TowerSlot slot : List.copyOf(slots)) slot.cancelWindup();
        slots.removeIf(slot -> slot.request == null);
    }

    /**
     * Resets the burst, stops and clears every slot and gives each fresh ids, then drops them all.
     */
    public void invalidate() {
        halfHealthBurst.reset();
        for (TowerSlot slot : List.copyOf(slots)) slot.invalidate();
        slots.clear();
    }

    /**
     * Used by the service authority so its checks resolve through the slot holding the exact
     * request.
     */
    private boolean owns(ServerLevel level, EncounterPrefabRequest request) {
        TowerSlot slot = slot(request);
        return slot != null && slot.owns(level, request);
    }

    private boolean allowsPosition(EncounterPrefabRequest request, BlockPos position) {
        TowerSlot slot = slot(request);
        return slot != null && slot.allowsPosition(position);
    }

    /**
     * The service may commit a request only after its slot consumed the release, which
     * TowerSlot.commit sets just before calling commitTower.
     */
    private boolean mayCommit(EncounterPrefabRequest request) {
        TowerSlot slot = slot(request);
        return slot != null && slot.releaseConsumed;
    }

    /**
     * Callbacks are routed by the snapshot's request; an unknown request is refused.
     */
    public boolean acceptHealing(ServerLevel level, EncounterPrefabService.Snapshot snapshot, UUID pulse, float amount) {
        TowerSlot slot = slot(snapshot.request());
        return slot != null && slot.acceptHealing(level, snapshot, pulse, amount);
    }

    public boolean acceptSummoning(ServerLevel level, EncounterPrefabService.Snapshot snapshot, UUID pulse) {
        TowerSlot slot = slot(snapshot.request());
        return slot != null && slot.acceptSummoning(level, snapshot, pulse);
    }

    public boolean acceptProtection(ServerLevel level, EncounterPrefabService.Snapshot snapshot, long until) {
        TowerSlot slot = slot(snapshot.request());
        return slot != null && slot.acceptProtection(level, snapshot, until);
    }

    /**
     * A live health lock on any single slot blocks the hit.
     */
    public boolean blocksCombatDamage(DamageSource source) {
        return slots.stream().anyMatch(slot -> slot.blocksCombatDamage(source));
    }

    public boolean hasHealthLock() {
        return slots.stream().anyMatch(TowerSlot::hasHealthLock);
    }

    /**
     * Exposes the deterministic pulse ids, so any caller derives the same UUID for a given tower
     * and bucket.
     */
    public static UUID healingPulse(UUID tower, long bucket) {
        return TowerSlot.healingPulse(tower, bucket);
    }

    public static UUID summoningPulse(UUID tower, long bucket) {
        return TowerSlot.summoningPulse(tower, bucket);
    }

    public void save(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        // Version 3 holds the burst timers plus a list of slot entries; load also accepts the
        // single-slot versions 1 and 2.
        tag.m_128405_("Version", 3);
        tag.m_128379_("HalfBurstObserved", halfHealthBurst.observed);
        tag.m_128405_("HalfBurstRemaining", halfHealthBurst.remaining);
        tag.m_128356_("HalfBurstNext", halfHealthBurst.next);
        tag.m_128356_("HalfBurstUntil", halfHealthBurst.until);
        ListTag entries = new ListTag();
        for (TowerSlot slot : slots) {
            if (!slot.releaseConsumed || slot.request == null) continue; // Only released towers are persisted.
            CompoundTag saved = new CompoundTag();
            // Each slot writes its tag wrapped under the SageTowerEncounter key; the wrapper is
            // stripped so the list holds bare slot tags.
            slot.save(saved);
            entries.add(saved.m_128469_("SageTowerEncounter"));
        }
        tag.m_128365_("Entries", entries);
        root.m_128365_("SageTowerEncounter", tag);
    }

    public void load(CompoundTag root) {
        // Starts from nothing, so a rejected or partial load leaves no stale slots or burst state.
        slots.clear();
        halfHealthBurst.reset();
        CompoundTag tag = root.m_128469_("SageTowerEncounter");
        // Burst state is restored only from a version 3 save while the Sage is in phase two;
        // otherwise it stays reset.
        if (tag.m_128451_("Version") == 3 && owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER) {
            halfHealthBurst.observed = tag.m_128471_("HalfBurstObserved");
            // remaining is clamped to 0..2, and forced to 0 if the burst was never observed.
            halfHealthBurst.remaining = halfHealthBurst.observed ? Math.max(0, Math.min(
                    2, tag.m_128451_("HalfBurstRemaining"))) : 0;
            long now = owner.m_9236_().m_46467_();
            // Timers are rebased on the current time: until is capped at now plus 600, and next is
            // kept between now and until. For now 1000, a saved until of 5000 becomes 1600 and a
            // saved next of 800 becomes 1000.
            halfHealthBurst.until = Math.min(now + 600L,
                    Math.max(0L, tag.m_128454_("HalfBurstUntil")));
            halfHealthBurst.next = Math.min(halfHealthBurst.until, Math.max(now, tag.m_128454_("HalfBurstNext")));
            // A burst that is no longer pending after clamping is cancelled outright.
            if (!halfHealthBurst.pending(now)) halfHealthBurst.cancel();
        }
        // Earlier single-tower saves migrate into the first independent slot.
        if (tag.m_128451_("Version") == 1 || tag.m_128451_("Version") == 2) {
            loadSlot(tag);
        } else if (tag.m_128451_("Version") == 3) {
            ListTag entries = tag.m_128437_("Entries", 10);
            // A list longer than four entries is rejected whole, leaving no slots loaded.
            if (entries.size() > 4) return;
            for (int i = 0; i < entries.size(); i++) loadSlot(entries.m_128728_(i));
        }
    }

    private void loadSlot(CompoundTag tag) {
        // Rewraps the entry under the key that TowerSlot.load reads from.
        CompoundTag root = new CompoundTag();
        root.m_128365_("SageTowerEncounter", tag);
        TowerSlot loaded = new TowerSlot(owner);
        loaded.load(root);
        // The slot is kept only if it restored a request and neither that request nor its tower id
        // is already held, so duplicate entries collapse to the first.
        if (loaded.request != null && slot(loaded.request) == null
                && slots.stream().noneMatch(s -> s.request.towerId().equals(loaded.request.towerId()))) slots.add(loaded);
    }

    public static void install(MinecraftServer server, PrefabJobRuntime runtime) {
        // For non-player towers, the authority finds the owning Sage in the level and asks its
        // encounter. Player towers are delegated to the player tower registry.
        runtime.encounters().bindAuthority(new EncounterPrefabService.Authority() {
            @Override public JobExecutionProfile retractionProfile() {
                return new JobExecutionProfile(2, 0.125F, true);
            }
            @Override public EncounterPrefabService.OwnerState validate(ServerLevel level,
                    EncounterPrefabRequest request) {
                if (PlayerArcaneTowers.isPlayerTower(request)) {
                    return runtime.arcaneTowers().players().validate(level, request);
                }
                // An owner that is not loaded is reported as UNLOADED rather than INVALID, which
                // separates an absent Sage from one that no longer owns the request.
                Entity entity = level.m_8791_(request.ownerId());
                if (entity == null) return EncounterPrefabService.OwnerState.UNLOADED;
                return entity instanceof SageEntity sage && sage.towerEncounter().owns(level, request)
                        ? EncounterPrefabService.OwnerState.VALID : EncounterPrefabService.OwnerState.INVALID;
            }
            @Override public boolean mayOccupy(ServerLevel level, EncounterPrefabRequest request,
                    BlockPos position) {
                if (PlayerArcaneTowers.isPlayerTower(request)) {
                    return runtime.arcaneTowers().players().mayOccupy(level, request, position);
                }
                // Occupying a position needs both ownership and a position inside the slot's
                // footprint and arena bounds.
                return level.m_8791_(request.ownerId()) instanceof SageEntity sage
                        && sage.towerEncounter().owns(level, request)
                        && sage.towerEncounter().allowsPosition(request, position);
            }
            @Override public boolean mayCommit(ServerLevel level, EncounterPrefabRequest request) {
                if (PlayerArcaneTowers.isPlayerTower(request)) {
                    return runtime.arcaneTowers().players().mayCommit(level, request);
                }
                // Commit additionally requires that the slot has consumed its release.
                return level.m_8791_(request.ownerId()) instanceof SageEntity sage
                        && sage.towerEncounter().owns(level, request) && sage.towerEncounter().mayCommit(request);
            }
            // Only player towers that the player registry validates as VALID may have a player
            // owner.
            @Override public boolean allowsPlayerOwner(ServerLevel level, EncounterPrefabRequest request) {
                return PlayerArcaneTowers.isPlayerTower(request)
                        && runtime.arcaneTowers().players().validate(level, request)
                        == EncounterPrefabService.OwnerState.VALID;
            }
        });
        // Each template callback resolves the level from the request's dimension id and the Sage
        // from the owner id. A missing level, a missing entity or a non-Sage entity refuses the
        // pulse.
        runtime.arcaneTowers().enableHealingTemplate(100F, 12000L,
                (snapshot, pulse, amount) -> {
                    ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                            Registries.f_256858_, snapshot.request().dimension()));
                    if (level == null) return false;
                    Entity entity = level.m_8791_(snapshot.request().ownerId());
                    return entity instanceof SageEntity sage
                            && sage.towerEncounter().acceptHealing(level, snapshot, pulse, amount);
                });
        runtime.arcaneTowers().enableProtectionTemplate(100F, 12000L,
                (snapshot, expires) -> {
                    ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                            Registries.f_256858_, snapshot.request().dimension()));
                    if (level == null) return false;
                    Entity entity = level.m_8791_(snapshot.request().ownerId());
                    return entity instanceof SageEntity sage
                            && sage.towerEncounter().acceptProtection(level, snapshot, expires);
                });
        // The attack template is enabled without any callback into the Sage.
        runtime.arcaneTowers().enableAttackTemplate(100F, 12000L);
        runtime.arcaneTowers().enableSummoningTemplate(100F, 12000L,
                (snapshot, pulse) -> {
                    ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                            Registries.f_256858_, snapshot.request().dimension()));
                    if (level == null) return false;
                    Entity entity = level.m_8791_(snapshot.request().ownerId());
                    return entity instanceof SageEntity sage
                            && sage.towerEncounter().acceptSummoning(level, snapshot, pulse);
                });
    }

    /** One independently requested, released, and protected tower. */
    private static final class TowerSlot {
        /**
         * Logs under the outer class name, so slot errors share the encounter's logger.
         */
        private static final Logger LOGGER = LoggerFactory.getLogger(SageTowerEncounter.class);
        private final SageEntity owner;
        /**
         * encounter and phase are stamped into every request and checked by owns. invalidate
         * replaces them, which orphans any older request.
         */
        private UUID encounter = UUID.randomUUID();
        private UUID phase = UUID.randomUUID();
        private EncounterPrefabRequest request;
        /**
         * The Sage position recorded when the request was created. allowsPosition keeps tower
         * blocks within 24 of it horizontally, and a null value makes owns fail.
         */
        private BlockPos arenaCenter;
        /**
         * releaseConsumed is set when commit is attempted and is reset only by clearRequest.
         * accepted records that the service accepted the commit. halfHealthRequest marks a request
         * driven by the burst.
         */
        private boolean releaseConsumed, accepted, halfHealthRequest;
        private String lastPreparationFailure = "";
        private SageSpellId triggerSpell = SageSpellId.NONE;
        /**
         * Ticks after castStart before commit is allowed, taken from the trigger spell's timing.
         * It is Integer.MAX_VALUE when the spell has no timing, which blocks commit.
         */
        private int triggerReleaseTick;
        /**
         * A castStart of -1 means no cast has begun. nextAttempt spaces prepare calls and
         * nextSummon is a time gate in due. The bucket fields remember the last accepted heal and
         * summon pulse, with -1 meaning none.
         */
        private long castStart = -1L, nextAttempt, nextSummon, lastHealBucket = -1L, lastSummonBucket = -1L;
        private ProtectionLease protection;
        /**
         * A short grant tied to a tower and phase id; hasHealthLock treats it as expired once
         * validUntil is not after the current time.
         */
        private record ProtectionLease(UUID towerId, UUID phaseId, long validUntil) {}
        TowerSlot(SageEntity owner) { this.owner = owner; }
        public EncounterPrefabRequest request() { return request; }
        public String lastPreparationFailure() { return lastPreparationFailure; }

        public void tick(ServerLevel level) {
            if (request == null) return;
            // Losing ownership stops and clears the request. That includes a phase change, a
            // failed owner.m_6084_() check, an id mismatch or a missing arena centre.
            if (!owns(level, request)) { invalidate(); return; }
            SageArcaneTowerService service = service();
            EncounterPrefabService.Snapshot snapshot =
                    service == null ? null : service.towerSnapshot(request.towerId());
            // An accepted tower whose journal entry vanished while the service is still bound is
            // stopped.
            if (accepted && snapshot == null && service != null) { stop("Tower journal receipt missing"); return; }
            // A stopped tower frees its slot. An unaccepted one is cancelled if its recorded cast
            // no longer matches the owner's current spell or action start, or if owner.m_21525_()
            // holds. With no cast begun, it is cancelled 200 ticks after nextAttempt, which is 280
            // ticks after the prepare that set it.
            if (snapshot != null && snapshot.state() == EncounterPrefabJournal.State.STOPPED) {
                clearRequest();
            } else if (!accepted && (castStart >= 0L
                    ? owner.currentSpell() != triggerSpell || owner.actionStartGameTime() != castStart
                        || owner.m_21525_()
                    : level.m_46467_() >= nextAttempt + 200L)) cancelWindup();
        }

        /**
         * Both nextAttempt and nextSummon must have passed, and a slot holding a request stays due
         * only until its release is consumed.
         */
        public boolean due(long now) {
            return !owner.finaleConsumed() && owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                    && owner.m_6084_()
                    && now >= nextAttempt && now >= nextSummon
                    && (request == null || (!releaseConsumed && !accepted));
        }

        public EncounterPrefabRequest prepare(ServerLevel level) {
            return prepare(level, "HEAL");
        }

        public EncounterPrefabRequest prepare(ServerLevel level, String mode) {
            // Unknown modes are refused before any state changes.
            if (!Set.of("HEAL", "LOCK", "ATTACK", "SUMMON").contains(mode)) return null;
            if (!due(level.m_46467_()) || service() == null) return null;
            // Each attempt pushes the next one 80 ticks out, even when this one fails.
            nextAttempt = level.m_46467_() + 80L;
            if (request == null) {
                // A site is searched only once per request; later calls rerun preflight on the
                // same request.
                BlockPos origin = findSite(level);
                if (origin == null) {
                    lastPreparationFailure = "No empty supported tower site nearby";
                    return null;
                }
                arenaCenter = owner.m_20183_();
                // The request carries this slot's encounter and phase ids, two fresh random ids,
                // the fixed template id and hash, no rotation or mirror, and an expiry 12000 ticks
                // ahead.
                request = new EncounterPrefabRequest(owner.m_20148_(), encounter, phase, UUID.randomUUID(),
                        UUID.randomUUID(), level.m_46472_().m_135782_(), SageArcaneTowerTemplate.ID,
                        "f41d256583a2170d5e668bb21b93b2f09be863d40a662aa953a36d8ef6fa845f", origin, Rotation.NONE,
                        Mirror.NONE, level.m_46467_() + 12_000L, mode);
                // Reserve the site first; a failed reservation discards the request.
                if (!service().reserveSite(request)) {
                    clearRequest();
                    return null;
                }
            }
            // ACCEPTABLE hands the request back for casting, PENDING_CONTENT keeps it for a later
            // retry, and any other status cancels the windup.
            EncounterPrefabService.Result result = service().preflightTower(request);
            lastPreparationFailure = result.reason();
            if (result.status() == EncounterPrefabService.Status.ACCEPTABLE) return request;
            if (result.status() != EncounterPrefabService.Status.PENDING_CONTENT) cancelWindup();
            return null;
        }

        public void begin(EncounterPrefabRequest planned) {
            if (planned == null || !planned.equals(request)) return;
            // Captures the spell and action start, so commit and tick can tell whether the same
            // cast is still running.
            castStart = owner.actionStartGameTime();
            triggerSpell = owner.currentSpell();
            SageCombatTuning.Timing timing = SageCombatTuning.timing(triggerSpell, true);
            triggerReleaseTick = timing == null ? Integer.MAX_VALUE : timing.release();
        }

        public boolean commit(ServerLevel level, EncounterPrefabRequest planned) {
            // The same cast must still be running, with no release time recorded yet and at least
            // triggerReleaseTick ticks past castStart. With castStart 1000 and a release of 15,
            // commit is allowed from 1015.
            if (planned == null || !planned.equals(request) || !owns(level, planned)
                    || releaseConsumed || owner.m_21525_() || owner.currentSpell() != triggerSpell
                    || owner.castReleaseGameTime() != 0L || castStart != owner.actionStartGameTime()
                    || level.m_46467_() - castStart < triggerReleaseTick
                    || service() == null) return false;
            // The release is consumed before the service call, so a rejected or failed commit
            // cannot be retried for this request.
            releaseConsumed = true;
            try {
                EncounterPrefabService.Result result = service().commitTower(planned);
                accepted = result.status() == EncounterPrefabService.Status.ACCEPTED;
                lastPreparationFailure = result.reason();
                // An accepted tower sets nextSummon to now; a rejection stops the tower with the
                // service's reason.
                if (accepted) nextSummon = level.m_46467_();
                else stop("Tower release rejected: " + result.reason());
                return accepted;
            } catch (IOException failure) {
                LOGGER.error("Sage {} tower commit failed", owner.m_20148_(), failure);
                stop("Tower commit persistence failed");
                return false;
            }
        }

        public void cancelWindup() {
            if (request == null) return;
            // Accepted towers are never cancelled here; they are left to tick and invalidate.
            if (accepted) return;
            EncounterPrefabService.Snapshot prior =
                    service() == null ? null : service().towerSnapshot(request.towerId());
            // With no journal entry there is nothing to stop, so only the site reservation is
            // released.
            if (prior == null) { clearRequest(); return; }
            // Only towers not already stopping or stopped are asked to stop, so cancelling twice
            // sends one stop.
            if (prior.state() != EncounterPrefabJournal.State.STOPPING
                    && prior.state() != EncounterPrefabJournal.State.STOPPED) stop("Tower windup cancelled");
            EncounterPrefabService.Snapshot snapshot =
                    service() == null ? null : service().towerSnapshot(request.towerId());
            // The snapshot is read again because stop may have changed it. A tower still STOPPING
            // keeps its request until a later tick sees STOPPED.
            if (snapshot == null || snapshot.state() == EncounterPrefabJournal.State.STOPPED) clearRequest();
        }

        public void invalidate() {
            stop("Sage tower phase/owner ended");
            clearRequest();
            // Fresh ids make every earlier request fail owns.
            encounter = UUID.randomUUID();
            phase = UUID.randomUUID();
        }

        private void stop(String reason) {
            // Does nothing without a request or service; a persistence failure is logged and the
            // request stays in memory.
            if (request == null || service() == null) return;
            try {
                service().stopTower(request, reason);
            } catch (IOException failure) {
                LOGGER.error("Sage tower stop retained in memory", failure);
            }
        }

        private void clearRequest() {
            // Releases the site reservation first, then resets all per-request state; nextAttempt
            // and nextSummon are kept.
            if (request != null && service() != null) service().releaseSite(request);
            request = null;
            arenaCenter = null;
            releaseConsumed = false;
            accepted = false;
            protection = null;
            lastSummonBucket = -1L;
            lastHealBucket = -1L;
            castStart = -1L;
            triggerSpell = SageSpellId.NONE;
            triggerReleaseTick = 0;
        }

        private boolean owns(ServerLevel level, EncounterPrefabRequest other) {
            // A Sage whose finale is consumed keeps owning only towers already accepted. Every id,
            // the dimension, the template fields and a recorded arena centre must match.
            return (!owner.finaleConsumed() || accepted) && owner.m_6084_()
                    && owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                    && owner.m_9236_() == level && other.equals(request)
                    && other.ownerId().equals(owner.m_20148_()) && other.encounterId().equals(encounter)
                    && other.phaseId().equals(phase) && other.dimension().equals(level.m_46472_().m_135782_())
                    && knownTemplate(other) && arenaCenter != null;
        }

        private boolean allowsPosition(BlockPos position) {
            if (request == null || arenaCenter == null) return false;
            BlockPos origin = request.origin();
            // The footprint reaches one block before the origin and seven past it on x and z, and
            // twelve layers up. For origin (100, 64, 100), x runs 99 to 107 and y runs 64 to 75.
            return position.m_123341_() >= origin.m_123341_() - 1
                    && position.m_123341_() < origin.m_123341_() + 8
                    && position.m_123342_() >= origin.m_123342_()
                    && position.m_123342_() < origin.m_123342_() + 12
                    && position.m_123343_() >= origin.m_123343_() - 1
                    && position.m_123343_() < origin.m_123343_() + 8
                    // The tower must also stay within the arena around the Sage's recorded centre.
                    && Math.abs((long) position.m_123341_() - arenaCenter.m_123341_()) <= 24L
                    && Math.abs((long) position.m_123343_() - arenaCenter.m_123343_()) <= 24L
                    && Math.abs((long) origin.m_123342_() - arenaCenter.m_123342_()) <= 4L;
        }

        public boolean acceptHealing(ServerLevel level, EncounterPrefabService.Snapshot snapshot, UUID pulse,
                float amount) {
            // Heals are bucketed by 40 ticks: at time 4100 the bucket is 102. The pulse must equal
            // healingPulse(tower, 102), and 102 must exceed lastHealBucket, so at most one heal
            // lands per bucket.
            long bucket = level.m_46467_() / 40L;
            // The Sage must also be within 48 blocks of the core, compared as a squared distance
            // against 2304.
            if (owner.finaleConsumed() || !accepted || !snapshot.available() || snapshot.core() == null
                    || !owns(level, snapshot.request()) || !"HEAL".equals(snapshot.request().mode())
                    || !Float.isFinite(amount) || amount <= 0F
                    || bucket <= lastHealBucket || !healingPulse(snapshot.request().towerId(), bucket).equals(pulse)
                    || owner.m_20238_(Vec3.m_82512_(snapshot.core())) > 48D * 48D) return false;
            // The service's live snapshot must still map to this slot's exact request, not just
            // the one the caller passed.
            EncounterPrefabService.Snapshot current =
                    service() == null ? null : service().towerSnapshot(snapshot.request().towerId());
            if (current == null || !current.available() || !current.request().equals(request)) return false;
            lastHealBucket = bucket;
            // The amount is capped at 1.5 percent of owner.m_21233_(); if that returns 400, a
            // pulse of 10 heals 6.
            owner.m_5634_(Math.min(amount, owner.m_21233_() * 0.015F));
            return true;
        }

        public static UUID healingPulse(UUID tower, long bucket) {
            // A name-based UUID over a fixed prefix, the tower id and the bucket, so the same
            // inputs always give the same id.
            return UUID.nameUUIDFromBytes(("sage-tower-heal/" + tower + "/" + bucket)
                    .getBytes(StandardCharsets.UTF_8));
        }

        public static UUID summoningPulse(UUID tower, long bucket) {
            return UUID.nameUUIDFromBytes(("sage-tower-summon/" + tower + "/" + bucket)
                    .getBytes(StandardCharsets.UTF_8));
        }

        public boolean acceptSummoning(ServerLevel level, EncounterPrefabService.Snapshot snapshot, UUID pulse) {
            // Summons use 160-tick buckets with the same one-per-bucket and matching-pulse rules
            // as healing. They are also refused while owner.m_21525_() holds.
            long bucket = level.m_46467_() / 160L;
            if (owner.finaleConsumed() || !accepted || !snapshot.available() || snapshot.core() == null
                    || !owns(level, snapshot.request()) || owner.m_21525_()
                    || !snapshot.request().mode().equals("SUMMON") || bucket <= lastSummonBucket
                    || !summoningPulse(snapshot.request().towerId(), bucket).equals(pulse)
                    || owner.m_20238_(Vec3.m_82512_(snapshot.core())) > 48D * 48D) return false;
            EncounterPrefabService.Snapshot current =
                    service() == null ? null : service().towerSnapshot(snapshot.request().towerId());
            if (current == null || !current.available() || !current.request().equals(request)) return false;
            lastSummonBucket = bucket;
            // The bucket is recorded before the squad opens, so a failed open still uses up the
            // bucket.
            return owner.statueSummons().openTowerSquad(level, request, pulse);
        }

        public boolean acceptProtection(ServerLevel level, EncounterPrefabService.Snapshot snapshot, long validUntil) {
            // A zero expiry revokes the matching lease without the checks that opening one requires.
            if (validUntil == 0L) {
                if (protection != null && protection.towerId().equals(snapshot.request().towerId())
                        && protection.phaseId().equals(snapshot.request().phaseId())) protection = null;
                return true;
            }
            // A lease may run at most 6 ticks ahead and not past the request's expiry; at time
            // 1000, only 1001 to 1006 are accepted.
            if (owner.finaleConsumed() || !accepted || !owns(level, snapshot.request()) || !snapshot.request().mode().equals("LOCK") || !snapshot.available() || snapshot.core() == null
                    || validUntil <= level.m_46467_()
                    || validUntil > level.m_46467_() + 6L
                    || validUntil > request.expiresAtGameTime()
                    || owner.m_20238_(Vec3.m_82512_(snapshot.core())) > 48D * 48D) return false;
            EncounterPrefabService.Snapshot current =
                    service() == null ? null : service().towerSnapshot(snapshot.request().towerId());
            if (current == null || !current.available() || !current.request().equals(request)) return false;
            // The lease records the slot's phase id, which hasHealthLock compares back against
            // phase.
            protection = new ProtectionLease(request.towerId(), phase, validUntil);
            return true;
        }

        public boolean blocksCombatDamage(DamageSource source) {
            // Dismissal and the f_286979_ damage type are never blocked.
            if (source.m_276093_(ModDamageSource.DISMISSED) || source.m_276093_(DamageTypes.f_286979_)
                    || !hasHealthLock()) return false;
            // The block is reported to the health core only when the owner is in a server level;
            // the hit is blocked whether or not a core is found.
            if (owner.m_9236_() instanceof ServerLevel level) {
                // Signal the health core that it blocked the hit.
                EncounterPrefabService.Snapshot snapshot = service().towerSnapshot(request.towerId());
                SageArcaneTowerNodeEntity core = snapshot == null
                        ? null : service().healthCore(snapshot.request().towerId());
                if (core != null) level.m_7605_(core, (byte) 71);
            }
            return true;
        }

        public boolean hasHealthLock() {
            if (owner.finaleConsumed() || !(owner.m_9236_() instanceof ServerLevel level)) return false;
            // Lock authority is valid only while the exact service-bound entity,
            // the current journal snapshot, and the server lease all agree.
            if (protection == null || request == null || !request.mode().equals("LOCK")
                    || !accepted
                    || !protection.towerId().equals(request.towerId())
                    || !protection.phaseId().equals(phase)
                    || protection.validUntil() <= level.m_46467_()
                    || !owns(level, request)
                    || owner.m_20238_(Vec3.m_82512_(request.origin().m_121955_(SageArcaneTowerTemplate.CORE)))
                    > 48D * 48D) return false;
            // Beyond the lease, the bound core entity must be alive and not removed, and must
            // carry the same tower, owner and phase ids and LOCK mode. The protection cycle must
            // also be active for its activation time.
            EncounterPrefabService.Snapshot snapshot =
                    service() == null ? null : service().towerSnapshot(request.towerId());
            SageArcaneTowerNodeEntity core = snapshot == null
                    ? null : service().healthCore(snapshot.request().towerId());
            return core != null && snapshot.available() && snapshot.request().equals(request)
                    && snapshot.coreEntityId() != null && core.m_6084_() && !core.m_213877_()
                    && request.towerId().equals(core.towerId())
                    && request.ownerId().equals(core.ownerId())
                    && request.phaseId().equals(core.phaseId())
                    && core.mode().equals("LOCK")
                    && SageTowerProtectionCycle.protects(core.activatedAt(), level.m_46467_());
        }

        private BlockPos findSite(ServerLevel level) {
            // Tries up to 24 points from a random starting angle: eight directions 45 degrees
            // apart, at radii 8, 12 and 16 around the Sage.
            double start = level.f_46441_.m_188500_() * Math.PI * 2;
            for (double radius : new double[] {8, 12, 16}) for (int i = 0; i < 8; i++) {
                double angle = start + i * Math.PI / 4D;
                Vec3 ground = GroundPortalSummonPlanner
                        .groundNear(level, owner.m_20185_() + Math.sin(angle) * radius,
                                owner.m_20189_() + Math.cos(angle) * radius, owner.m_20186_(), 1D);
                if (ground == null) continue;
                // The ground point is shifted by minus three on x and z, so it sits near the
                // middle of the footprint rather than at its corner.
                BlockPos origin = BlockPos.m_274446_(ground).m_7918_(-3, 0, -3);
                // The first candidate that the service reports available and that passes siteClear
                // is used.
                if (service().siteAvailable(level, origin) && siteClear(level, origin)) return origin;
            }
            return null;
        }

        private static boolean siteClear(ServerLevel level, BlockPos origin) {
            AABB box = SageArcaneTowerService.siteBounds(origin);
            WorldBorder border = level.m_6857_();
            // The site bounds must be loaded, inside the world border and build height, and free
            // of entities.
            if (!AxisCombatGeometry.loaded(level, box) || box.f_82288_ < border.m_61955_()
                    || box.f_82291_ > border.m_61957_() || box.f_82290_ < border.m_61956_()
                    || box.f_82293_ > border.m_61958_() || box.f_82289_ < level.m_141937_()
                    || box.f_82292_ >= level.m_151558_() || !level.m_45933_(null, box).isEmpty()) return false;
            // Every block of the footprint and its one-block border must be replaceable,
            // and the bottom layer must stand on a sturdy face.
            for (BlockPos position : BlockPos.m_121940_(origin.m_7918_(-1, 0, -1),
                    origin.m_7918_(7, 11, 7))) {
                // A position holding a block entity is also unusable.
                if (!ArcaneTowerVegetation.mayReplace(level.m_8055_(position))
                        || level.m_7702_(position) != null) return false;
                if (position.m_123342_() == origin.m_123342_()
                        && !level.m_8055_(position.m_7495_()).m_60783_(
                                level, position.m_7495_(), Direction.UP)) return false;
            }
            return true;
        }

        private SageArcaneTowerService service() {
            // The service counts only while the active runtime belongs to the Sage's server;
            // otherwise callers see null and back off.
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            return runtime != null && runtime.arcaneTowers().belongsTo(owner.m_9236_().m_7654_())
                    ? runtime.arcaneTowers() : null;
        }

        private static boolean knownTemplate(EncounterPrefabRequest request) {
            // Requests must use the one template id and hash, no rotation or mirror, and one of
            // the four modes.
            return request.templateId().equals(SageArcaneTowerTemplate.ID)
                    && request.templateHash().equals("f41d256583a2170d5e668bb21b93b2f09be863d40a662aa953a36d8ef6fa845f")
                    && request.rotation() == Rotation.NONE && request.mirror() == Mirror.NONE
                    && Set.of("HEAL", "LOCK", "ATTACK", "SUMMON").contains(request.mode());
        }

        public void save(CompoundTag root) {
            CompoundTag tag = new CompoundTag();
            // Slot tags are version 2, which adds SummonBucket over version 1.
            tag.m_128405_("Version", 2);
            tag.m_128362_("Encounter", encounter);
            tag.m_128362_("Phase", phase);
            tag.m_128356_("NextSummon", nextSummon);
            tag.m_128356_("HealBucket", lastHealBucket);
            tag.m_128356_("SummonBucket", lastSummonBucket);
            // Only a released request is persisted.
            if (request != null && releaseConsumed) {
                tag.m_128365_("Request", request.save());
                // The arena centre is packed into a long alongside the request.
                tag.m_128356_("Arena", arenaCenter.m_121878_());
            }
            root.m_128365_("SageTowerEncounter", tag);
        }

        public void load(CompoundTag root) {
            // Resets to a blank slot with fresh ids before reading, so any rejected field leaves
            // an empty slot that loadSlot discards.
            clearRequest();
            encounter = UUID.randomUUID();
            phase = UUID.randomUUID();
            nextSummon = 0L;
            nextAttempt = 0L;
            CompoundTag tag = root.m_128469_("SageTowerEncounter");
            // Tag type 4 is a long, 8 a string and 10 a compound. Missing or out-of-range counters
            // reject the whole tag.
            if ((tag.m_128451_("Version") != 1 && tag.m_128451_("Version") != 2)
                    || !tag.m_128403_("Encounter") || !tag.m_128403_("Phase")
                    || !tag.m_128425_("NextSummon", 4) || !tag.m_128425_("HealBucket", 4)
                    || tag.m_128454_("NextSummon") < 0L || tag.m_128454_("HealBucket") < -1L) return;
            if (tag.m_128451_("Version") == 2 && (!tag.m_128425_("SummonBucket", 4)
                    || tag.m_128454_("SummonBucket") < -1L)) return;
            encounter = tag.m_128342_("Encounter");
            phase = tag.m_128342_("Phase");
            long now = owner.m_9236_().m_46467_();
            // nextSummon is clamped between now and now plus 1600; at time 5000, a saved 9000
            // becomes 6600 and a saved 100 becomes 5000.
            nextSummon = Math.max(now, Math.min(now
                    + 1600L, tag.m_128454_("NextSummon")));
            // Without a saved request and arena, only the ids and nextSummon are restored.
            if (!tag.m_128425_("Request", 10) || !tag.m_128425_("Arena", 4)) return;
            try {
                // Every request field must be present before the request is restored.
                CompoundTag savedRequest = tag.m_128469_("Request");
                for (String field : new String[] {"Owner", "Encounter", "Phase", "Cast", "Capacity"})
                    if (!savedRequest.m_128403_(field)) return;
                for (String field : new String[] {"Dimension", "Template", "TemplateHash",
                        "Rotation", "Mirror", "Mode"}) if (!savedRequest.m_128425_(field, 8)) return;
                if (!savedRequest.m_128425_("Origin", 4)
                        || !savedRequest.m_128425_("Expires", 4)) return;
                EncounterPrefabRequest restored = EncounterPrefabRequest.load(savedRequest);
                // The request must match this Sage, its restored ids and its dimension, the Sage
                // must be in phase two, and the expiry must be no more than 12000 ticks ahead.
                if (!knownTemplate(restored) || !restored.ownerId().equals(owner.m_20148_())
                        || !restored.encounterId().equals(encounter) || !restored.phaseId().equals(phase)
                        || !restored.dimension().equals(owner.m_9236_().m_46472_().m_135782_())
                        || owner.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER
                        || restored.expiresAtGameTime() - now > 12_000L) return;
                request = restored;
                arenaCenter = BlockPos.m_122022_(tag.m_128454_("Arena"));
                // A restored tower outside the recorded arena is dropped.
                if (!allowsPosition(restored.origin()) || !allowsPosition(restored.origin().m_7918_(6, 11, 6))) {
                    clearRequest();
                    return;
                }
                // A restored tower is treated as already released and accepted.
                releaseConsumed = true;
                accepted = true;
                // Buckets are capped at the current bucket, so a saved bucket ahead of the current
                // time cannot suppress pulses. Version 1 saves had no summon bucket.
                lastHealBucket = Math.min(now / 40L, tag.m_128454_("HealBucket"));
                lastSummonBucket = tag.m_128451_("Version") == 1 ? -1L
                        : Math.min(now / 160L, tag.m_128454_("SummonBucket"));
            } catch (RuntimeException malformed) {
                // Any runtime failure while decoding leaves the slot empty.
                clearRequest();
            }
        }
    }
}

/*
 * Runs a sage's arcane tower casts during phase two. Each tower slot follows one prefab request
 * through preparation, cast windup, commit, and the healing, summoning or protection callbacks
 * that follow once the tower is accepted. The outer class reuses the one pending slot. It allows a
 * new slot only while the owner is in phase two, no unclaimed receipts block it, and fewer
 * requests exist than the configured maximum. It also drives a half-health burst of extra towers.
 * Callers are expected to call prepare, then begin when the cast starts, then commit at the
 * spell's release tick. install binds static callbacks that find the owning sage by entity id and
 * route tower events back to it.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.utils.ModDamageSource;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SageTowerEncounter {
  private final SageEntity owner;
  /**
   * Slots in creation order. tick, prepare and cancelWindup drop any slot whose request became
   * null, so between those calls a listed slot holds a request; loadSlot relies on this when it
   * reads towerId.
   */
  private final List<TowerSlot> slots = new ArrayList<>();
  /**
   * Copied from whichever slot the latest prepare call touched; it stays empty until a preparation
   * step reports a reason.
   */
  private String lastPreparationFailure = "";
  private final SageHalfHealthTowerBurst halfHealthBurst = new SageHalfHealthTowerBurst();

  public SageTowerEncounter(SageEntity owner) { this.owner = owner; }

  /**
   * Includes pending and accepted slots alike, so capacity counts towers still in windup.
   */
  public List<EncounterPrefabRequest> requests() {
    return slots.stream().map(slot -> slot.request).filter(Objects::nonNull).toList();
  }

  public int capacityUsed() { return requests().size(); }

  /**
   * Counts only slots whose tower the service accepted at commit.
   */
  public int acceptedCount() {
    return (int) slots.stream().filter(slot -> slot.request != null && slot.accepted).count();
  }

  /**
   * Prefers the slot still being prepared; otherwise it returns the newest slot's request, or null
   * when there are no slots.
   */
  public EncounterPrefabRequest request() {
    TowerSlot pending = pending();
    if (pending != null) return pending.request;
    return slots.isEmpty() ? null : slots.get(slots.size() - 1).request;
  }

  public EncounterPrefabRequest preparingRequest() {
    TowerSlot pending = pending();
    return pending == null ? null : pending.request;
  }

  public boolean hasAcceptedRequest(EncounterPrefabRequest request) {
    TowerSlot slot = slot(request);
    return slot != null && slot.accepted;
  }

  public String lastPreparationFailure() { return lastPreparationFailure; }

  /**
   * A slot is pending until commit sets releaseConsumed. Because prepare reuses this slot instead
   * of adding another, at most one new slot is opened per prepare call.
   */
  private TowerSlot pending() {
    return slots.stream()
        .filter(slot -> slot.request != null && !slot.accepted && !slot.releaseConsumed).findFirst()
        .orElse(null);
  }

  private TowerSlot slot(EncounterPrefabRequest request) {
    if (request == null) return null;
    for (TowerSlot slot : slots)
      if (request.equals(slot.request)) return slot;
    return null;
  }

  /**
   * The burst is dropped once the owner's m_21525_ is set or the finale is consumed. Each slot
   * ticks from a copy of the list, and slots whose tick cleared the request are then removed.
   */
  public void tick(ServerLevel level) {
    if (owner.m_21525_() || owner.finaleConsumed()) halfHealthBurst.cancel();
    for (TowerSlot slot : List.copyOf(slots))
      slot.tick(level);
    slots.removeIf(slot -> slot.request == null);
  }

  /**
   * A pending slot's own timers decide the result; otherwise a new slot is allowed only under the
   * configured cap. With a cap of 2 and one accepted tower, capacityUsed is 1, so a new slot may
   * start; with two towers it may not.
   */
  public boolean due(long now) {
    TowerSlot pending = pending();
    return !owner.finaleConsumed() && owner.m_6084_() && !owner.m_21525_()
        && owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && !hasUnclaimedOwnerReceipts()
        && (pending != null ? pending.due(now)
            : capacityUsed() < SageCombatTuning.configuredBossTowerMaxActive());
  }

  /**
   * Reports receipts as present, which blocks due, whenever no runtime is active or the runtime
   * belongs to another server. Otherwise it asks the encounter service about tower-template
   * receipts for this owner, passing the tower ids the slots already hold.
   */
  private boolean hasUnclaimedOwnerReceipts() {
    PrefabJobRuntime runtime = PrefabJobRuntime.active();
    if (runtime == null || !runtime.arcaneTowers().belongsTo(owner.m_9236_().m_7654_()))
      return true;
    return runtime.encounters().hasUnclaimedOwnerReceipts(owner.m_20148_(),
        request -> SageArcaneTowerTemplate.isTowerIdentity(request.templateId(), false),
        requests().stream().map(EncounterPrefabRequest::towerId).collect(Collectors.toSet()));
  }

  public EncounterPrefabRequest prepare(ServerLevel level) { return prepare(level, "HEAL"); }
  /**
   * Feeds the burst whether phase-two health is below half, along with the number of towers in
   * use. Observation happens only while the owner is in phase two, passes m_6084_, and has
   * m_21525_ unset.
   */
  public void observeHalfHealth(long now) {
    if (owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && owner.m_6084_()
        && !owner.m_21525_())
      halfHealthBurst.observe(SageCombatTuning.phaseTwoBelowHalf(owner.m_21223_(),
          owner.phaseTwoMaxHealth()), capacityUsed(), now);
  }
  public boolean hasHalfHealthBurst(long now) { return halfHealthBurst.pending(now); }
  /**
   * Both the burst timer and the normal encounter gate must allow a tower.
   */
  public boolean halfHealthBurstDue(long now) { return halfHealthBurst.due(now) && due(now); }

  public EncounterPrefabRequest prepareHalfHealth(ServerLevel level, String mode) {
    return prepareHalfHealth(level, mode, false);
  }

  /**
   * On success the burst reserves the attempt and the slot is marked, so commit can space out the
   * next burst tower. On failure the burst schedules a retry. slot(planned) cannot be null here,
   * because both prepare paths return the request of a slot still in the list.
   */
  public EncounterPrefabRequest prepareHalfHealth(ServerLevel level, String mode,
      boolean alongside) {
    long now = level.m_46467_();
    if (!halfHealthBurstDue(now)) return null;
    EncounterPrefabRequest planned = alongside ? prepareAlongside(level, mode)
        : prepare(level, mode);
    if (planned != null) {
      halfHealthBurst.reserved(now);
      slot(planned).halfHealthRequest = true;
    } else {
      halfHealthBurst.retry(now);
    }
    return planned;
  }

  /**
   * Reuses the pending slot or appends a new one. A slot whose preparation left no request is
   * removed again: this happens on a permit error, when no site is found, on a failed reservation,
   * or on a non-pending preflight rejection. A slot left at PENDING_CONTENT stays for the next
   * attempt.
   */
  public EncounterPrefabRequest prepare(ServerLevel level, String mode) {
    if (!due(level.m_46467_())) return null;
    TowerSlot planned = pending();
    if (planned == null) {
      planned = new TowerSlot(owner);
      slots.add(planned);
    }
    EncounterPrefabRequest result = planned.prepare(level, mode);
    lastPreparationFailure = planned.lastPreparationFailure;
    if (planned.request == null) slots.remove(planned);
    return result;
  }
  /**
   * When prepare yields nothing, this falls back to the slot that is still pending, for example
   * one waiting on content or on its 80-tick retry spacing. pending() is read after prepare, so a
   * slot that prepare just removed is never returned.
   */
  public EncounterPrefabRequest prepareAlongside(ServerLevel level, String mode) {
    EncounterPrefabRequest ready = prepare(level, mode);
    TowerSlot pending = pending();
    if (ready != null) return ready;
    return pending == null ? null : pending.request;
  }

  public void begin(EncounterPrefabRequest planned) {
    TowerSlot slot = slot(planned);
    if (slot != null) slot.begin(planned);
  }

  /**
   * Whatever the commit result, a half-health slot pushes the next burst tower at least 20 ticks
   * past now. For example, a commit at tick 1000 with next at 1005 moves next to 1020. The flag is
   * then cleared so later calls do not push it again.
   */
  public boolean commit(ServerLevel level, EncounterPrefabRequest planned) {
    TowerSlot slot = slot(planned);
    if (slot == null) return false;
    boolean result = slot.commit(level, planned);
    if (slot.halfHealthRequest) {
      halfHealthBurst.next = Math.max(halfHealthBurst.next, level.m_46467_() + 20L);
      slot.halfHealthRequest = false;
    }
    return result;
  }

  public void cancelWindup() {
    for (TowerSlot slot : List.copyOf(slots))
      slot.cancelWindup();
    slots.removeIf(slot -> slot.request == null);
  }

  /**
   * Stops every slot's tower through the service, then empties the list, so any request issued
   * before this call no longer matches a slot.
   */
  public void invalidate() {
    halfHealthBurst.reset();
    for (TowerSlot slot : List.copyOf(slots))
      slot.invalidate();
    slots.clear();
  }

  private boolean owns(ServerLevel level, EncounterPrefabRequest request) {
    TowerSlot slot = slot(request);
    return slot != null && slot.owns(level, request);
  }
  private boolean allowsPosition(EncounterPrefabRequest request, BlockPos position) {
    TowerSlot slot = slot(request);
    return slot != null && slot.allowsPosition(position);
  }
  /**
   * A slot's commit sets releaseConsumed just before it calls commitTower, so only requests that
   * passed the cast-release gates answer true.
   */
  private boolean mayCommit(EncounterPrefabRequest request) {
    TowerSlot slot = slot(request);
    return slot != null && slot.releaseConsumed;
  }

  /**
   * The three accept methods route a service callback to the slot that holds the snapshot's exact
   * request; an unknown request is rejected.
   */
  public boolean acceptHealing(ServerLevel level, EncounterPrefabService.Snapshot snapshot,
      UUID pulse, float amount) {
    TowerSlot slot = slot(snapshot.request());
    return slot != null && slot.acceptHealing(level, snapshot, pulse, amount);
  }
  public boolean acceptSummoning(ServerLevel level, EncounterPrefabService.Snapshot snapshot,
      UUID pulse) {
    TowerSlot slot = slot(snapshot.request());
    return slot != null && slot.acceptSummoning(level, snapshot, pulse);
  }
  public boolean acceptProtection(ServerLevel level, EncounterPrefabService.Snapshot snapshot,
      long until) {
    TowerSlot slot = slot(snapshot.request());
    return slot != null && slot.acceptProtection(level, snapshot, until);
  }
  public boolean blocksCombatDamage(DamageSource source) {
    return slots.stream().anyMatch(slot -> slot.blocksCombatDamage(source));
  }
  public boolean hasHealthLock() { return slots.stream().anyMatch(TowerSlot::hasHealthLock); }

  public static UUID healingPulse(UUID tower, long bucket) {
    return TowerSlot.healingPulse(tower, bucket);
  }
  public static UUID summoningPulse(UUID tower, long bucket) {
    return TowerSlot.summoningPulse(tower, bucket);
  }

  /**
   * Only slots past release with a request are written. Each slot saves under its own wrapper key,
   * and the inner tag is unwrapped into the list. Version 3 marks this list format.
   */
  public void save(CompoundTag root) {
    CompoundTag tag = new CompoundTag();
    tag.m_128405_("Version", 3);
    tag.m_128379_("HalfBurstObserved", halfHealthBurst.observed);
    tag.m_128405_("HalfBurstRemaining", halfHealthBurst.remaining);
    tag.m_128356_("HalfBurstNext", halfHealthBurst.next);
    tag.m_128356_("HalfBurstUntil", halfHealthBurst.until);
    ListTag entries = new ListTag();
    for (TowerSlot slot : slots)
      if (slot.releaseConsumed && slot.request != null) {
        CompoundTag saved = new CompoundTag();
        slot.save(saved);
        entries.add(saved.m_128469_("SageTowerEncounter"));
      }
    tag.m_128365_("Entries", entries);
    root.m_128365_("SageTowerEncounter", tag);
  }

  /**
   * The burst is restored only for version 3 and only while the owner is in phase two. remaining
   * is clamped to 0..2, until to at most now+600, and next to between now and until. For example,
   * with now 1000, a saved until of 5000 and a saved next of 200, the results are until 1600 and
   * next 1000.
   */
  public void load(CompoundTag root) {
    slots.clear();
    halfHealthBurst.reset();
    CompoundTag tag = root.m_128469_("SageTowerEncounter");
    if (tag.m_128451_("Version") == 3 && owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER) {
      halfHealthBurst.observed = tag.m_128471_("HalfBurstObserved");
      halfHealthBurst.remaining = halfHealthBurst.observed
          ? Math.max(0, Math.min(2, tag.m_128451_("HalfBurstRemaining"))) : 0;
      long now = owner.m_9236_().m_46467_();
      halfHealthBurst.until = Math.min(now + 600L, Math.max(0L, tag.m_128454_("HalfBurstUntil")));
      halfHealthBurst.next = Math.min(halfHealthBurst.until,
          Math.max(now, tag.m_128454_("HalfBurstNext")));
      // A restored burst whose window already closed is cancelled rather than left half set.
      if (!halfHealthBurst.pending(now)) halfHealthBurst.cancel();
    }
    // Versions 1 and 2 stored a single slot directly; version 3 stores a list of slots.
    if (tag.m_128451_("Version") == 1 || tag.m_128451_("Version") == 2) loadSlot(tag);
    if (tag.m_128451_("Version") == 3) {
      ListTag entries = tag.m_128437_("Entries", 10);
      // More than four entries discards every slot, while the burst values restored above are
      // kept.
      if (entries.size() > 4) return;
      for (int i = 0; i < entries.size(); i++)
        loadSlot(entries.m_128728_(i));
    }
  }

  /**
   * Rewraps the entry because TowerSlot.load reads from under the wrapper key. A restored slot is
   * added only if neither its request nor its tower id duplicates one already loaded.
   */
  private void loadSlot(CompoundTag tag) {
    CompoundTag root = new CompoundTag();
    root.m_128365_("SageTowerEncounter", tag);
    TowerSlot loaded = new TowerSlot(owner);
    loaded.load(root);
    if (loaded.request != null && slot(loaded.request) == null
        && slots.stream()
            .noneMatch(slot -> slot.request.towerId().equals(loaded.request.towerId())))
      slots.add(loaded);
  }

  /**
   * Registers the authority that the encounter service consults, and enables the four tower
   * templates. Each template uses the configured core health and 12,000, the same value the slots
   * add to game time for request expiry. The healing, protection and summoning callbacks resolve
   * the request's dimension and owner, and return false when either is not loaded.
   */
  public static void install(MinecraftServer server, PrefabJobRuntime runtime) {
    runtime.encounters().bindAuthority(new EncounterPrefabService.Authority() {
      @Override
      public JobExecutionProfile retractionProfile() {
        return new JobExecutionProfile(2, 0.125F, true);
      }
      @Override
      public EncounterPrefabService.OwnerState validate(ServerLevel level,
          EncounterPrefabRequest request) {
        // Player-owned towers go to the player tower registry; sage towers are valid only while
        // the loaded owner's encounter still owns that exact request.
        if (PlayerArcaneTowers.isPlayerTower(request))
          return runtime.arcaneTowers().players().validate(level, request);
        // A missing entity is reported as UNLOADED rather than INVALID.
        Entity entity = level.m_8791_(request.ownerId());
        if (entity == null) return EncounterPrefabService.OwnerState.UNLOADED;
        return entity instanceof SageEntity sage
            && sage.towerEncounter().owns(level, request) ? EncounterPrefabService.OwnerState.VALID
                : EncounterPrefabService.OwnerState.INVALID;
      }
      @Override
      public boolean mayOccupy(ServerLevel level, EncounterPrefabRequest request,
          BlockPos position) {
        if (PlayerArcaneTowers.isPlayerTower(request))
          return runtime.arcaneTowers().players().mayOccupy(level, request, position);
        // The position must also fall inside the bounds the service reports for the request.
        return level.m_8791_(request.ownerId()) instanceof SageEntity sage && sage.towerEncounter()
            .owns(level, request) && sage.towerEncounter().allowsPosition(request, position);
      }
      @Override
      public boolean mayCommit(ServerLevel level, EncounterPrefabRequest request) {
        if (PlayerArcaneTowers.isPlayerTower(request))
          return runtime.arcaneTowers().players().mayCommit(level, request);
        return level.m_8791_(request.ownerId()) instanceof SageEntity sage && sage.towerEncounter()
            .owns(level, request) && sage.towerEncounter().mayCommit(request);
      }
      @Override
      public boolean allowsPlayerOwner(ServerLevel level, EncounterPrefabRequest request) {
        // Answers true only for player towers whose player validation passes; sage-owned requests
        // always answer false here.
        return PlayerArcaneTowers.isPlayerTower(request) && runtime.arcaneTowers()
            .players().validate(level, request) == EncounterPrefabService.OwnerState.VALID;
      }
    });
    runtime.arcaneTowers().enableHealingTemplate(SageCombatTuning.configuredTowerCoreHealth(),
        12_000L,
        (snapshot, pulse, amount) -> {
          ResourceKey<Level> dimension =
              ResourceKey.m_135785_(Registries.f_256858_, snapshot.request().dimension());
          ServerLevel level = server.m_129880_(dimension);
          if (level != null) {
            Entity entity = level.m_8791_(snapshot.request().ownerId());
            if (entity instanceof SageEntity sage
                && sage.towerEncounter().acceptHealing(level, snapshot, pulse, amount)) return true;
          }
          return false;
        });
    runtime.arcaneTowers().enableProtectionTemplate(SageCombatTuning.configuredTowerCoreHealth(),
        12_000L, (snapshot, until) -> {
          ResourceKey<Level> dimension =
              ResourceKey.m_135785_(Registries.f_256858_, snapshot.request().dimension());
          ServerLevel level = server.m_129880_(dimension);
          if (level != null) {
            Entity entity = level.m_8791_(snapshot.request().ownerId());
            if (entity instanceof SageEntity sage
                && sage.towerEncounter().acceptProtection(level, snapshot, until)) return true;
          }
          return false;
        });
    runtime.arcaneTowers().enableAttackTemplate(SageCombatTuning.configuredTowerCoreHealth(), 12_000L);
    runtime.arcaneTowers().enableSummoningTemplate(SageCombatTuning.configuredTowerCoreHealth(),
        12_000L, (snapshot, pulse) -> {
          ResourceKey<Level> dimension =
              ResourceKey.m_135785_(Registries.f_256858_, snapshot.request().dimension());
          ServerLevel level = server.m_129880_(dimension);
          if (level != null) {
            Entity entity = level.m_8791_(snapshot.request().ownerId());
            if (entity instanceof SageEntity sage
                && sage.towerEncounter().acceptSummoning(level, snapshot, pulse)) return true;
          }
          return false;
        });
  }

  /**
   * Tracks one tower request from placement to release. The random encounter and phase ids are
   * built into the request, and owns requires them to match. invalidate and load replace them, so
   * older requests stop matching this slot.
   */
  private static final class TowerSlot {
    private static final Logger LOGGER = LoggerFactory.getLogger(SageTowerEncounter.class);
    private final SageEntity owner;
    private UUID encounter = UUID.randomUUID();
    private UUID phase = UUID.randomUUID();
    private EncounterPrefabRequest request;
    /**
     * The owner's block position when the request was created; owns and allowsPosition both fail
     * while it is null.
     */
    private BlockPos arenaCenter;
    /**
     * Set once commit passes its gates, before the service call, so a failed commit cannot be
     * retried on the same request. Only slots with this flag are saved.
     */
    private boolean releaseConsumed;
    private boolean accepted;
    private boolean halfHealthRequest;
    private String lastPreparationFailure = "";
    private SageSpellId triggerSpell = SageSpellId.NONE;
    /**
     * Ticks after castStart at which commit may fire. It is Integer.MAX_VALUE when the spell has
     * no timing, which keeps commit from ever passing that gate.
     */
    private int triggerReleaseTick;
    /**
     * A value of -1 means begin has not recorded a windup for the current request.
     */
    private long castStart = -1L;
    /**
     * Set to now+80 by every prepare call that passes its gates; tick cancels a windup never begun
     * 200 ticks after this.
     */
    private long nextAttempt;
    private long nextSummon;
    /**
     * Last 40-tick heal bucket and 160-tick summon bucket consumed; -1 lets bucket 0 pass.
     */
    private long lastHealBucket = -1L;
    private long lastSummonBucket = -1L;
    /**
     * The tower and phase that granted a health lock, and the tick the lock lasts until.
     */
    private record ProtectionLease(UUID towerId, UUID phaseId, long validUntil) {
    }
    private ProtectionLease protection;
    TowerSlot(SageEntity owner) { this.owner = owner; }
    public EncounterPrefabRequest request() { return request; }
    public String lastPreparationFailure() { return lastPreparationFailure; }

    public void tick(ServerLevel level) {
      if (request == null) return;
      if (!owns(level, request)) {
        invalidate();
        return;
      }
      SageArcaneTowerService service = service();
      EncounterPrefabService.Snapshot snapshot = service == null ? null
          : service.towerSnapshot(request.towerId());
      if (accepted && snapshot == null && service != null) {
        stop("Tower journal receipt missing");
        return;
      }
      // A stopped journal entry clears the slot. An unaccepted slot is cancelled when its windup
      // no longer matches the recorded spell and action start, or when the owner's m_21525_ is
      // set. It is also cancelled when no windup began in time: a prepare at tick 1000 sets
      // nextAttempt to 1080, and without begin the windup is cancelled at 1280.
      if (snapshot != null && snapshot.state() == EncounterPrefabJournal.State.STOPPED)
        clearRequest();
      else if (!accepted && ((castStart >= 0L && (owner.currentSpell() != triggerSpell
          || owner.actionStartGameTime() != castStart || owner.m_21525_()))
          || (castStart < 0L && level.m_46467_() >= nextAttempt + 200L)))
        cancelWindup();
    }

    /**
     * A slot with a request is due only until it is released or accepted; nextSummon also delays
     * further attempts.
     */
    public boolean due(long now) {
      return !owner.finaleConsumed() && owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
          && owner.m_6084_() && now >= nextAttempt && now >= nextSummon
          && (request == null || (!releaseConsumed && !accepted));
    }

    public EncounterPrefabRequest prepare(ServerLevel level) { return prepare(level, "HEAL"); }
    public EncounterPrefabRequest prepare(ServerLevel level, String mode) {
      // Unknown modes are refused before any timer changes.
      if (!Set.of("HEAL", "LOCK", "ATTACK", "SUMMON").contains(mode)) return null;
      if (!due(level.m_46467_()) || service() == null) return null;
      // Set before any work that may fail, so failed attempts are retried at most once every 80
      // ticks.
      nextAttempt = level.m_46467_() + 80L;
      if (request == null) {
        EncounterPrefabService.TemplatePermit permit;
        ArcaneTowerPlacement.Layout layout;
        try {
          permit = service().currentPermit(false);
          layout = service().layout(level, permit);
        } catch (IOException | RuntimeException pendingOrInvalid) {
          lastPreparationFailure = pendingOrInvalid.getMessage();
          return null;
        }
        // The first predicate accepts any position, so candidates are filtered only by whether the
        // service reports the site as available.
        BlockPos origin = ArcaneTowerPlacement.find(level, owner.m_20182_(), owner.m_20154_(),
            layout, position -> true,
            position -> service().siteAvailable(level, layout, position));
        if (origin == null) {
          lastPreparationFailure = "No permitted tower write/node space within bounded search";
          return null;
        }
        arenaCenter = owner.m_20183_();
        // The request expires 12,000 ticks after creation; load rejects restored requests that
        // expire further out than that.
        request = new EncounterPrefabRequest(owner.m_20148_(), encounter, phase, UUID.randomUUID(),
            UUID.randomUUID(), level.m_46472_().m_135782_(), permit.id(), permit.source().contentHash(),
            origin, Rotation.NONE, Mirror.NONE,
            level.m_46467_() + 12_000L, mode);
        // A failed reservation clears the request through clearRequest, which also releases the
        // site.
        if (!service().reserveSite(request)) {
          clearRequest();
          return null;
        }
      }
      // Preflight runs on every call, including for an existing request. PENDING_CONTENT keeps the
      // request so it can be retried; any other status besides ACCEPTABLE cancels the windup.
      EncounterPrefabService.Result result = service().preflightTower(request);
      lastPreparationFailure = result.reason();
      if (result.status() == EncounterPrefabService.Status.ACCEPTABLE) return request;
      if (result.status() != EncounterPrefabService.Status.PENDING_CONTENT) cancelWindup();
      return null;
    }

    /**
     * Records the cast start, the spell and its release offset; commit later demands the same
     * spell and cast start.
     */
    public void begin(EncounterPrefabRequest planned) {
      if (planned != null && planned.equals(request)) {
        castStart = owner.actionStartGameTime();
        triggerSpell = owner.currentSpell();
        SageCombatTuning.Timing timing = SageCombatTuning.timing(triggerSpell, true);
        triggerReleaseTick = timing == null ? Integer.MAX_VALUE : timing.release();
      }
    }

    /**
     * Commit passes only within the same cast that begin recorded, while castReleaseGameTime is
     * still 0, and once the release offset has elapsed. For example, with castStart 500 and
     * release 30, the earliest commit is at tick 530.
     */
    public boolean commit(ServerLevel level, EncounterPrefabRequest planned) {
      if (planned == null || !planned.equals(request) || !owns(level, planned)
          || releaseConsumed || owner.m_21525_() || owner.currentSpell() != triggerSpell
          || owner.castReleaseGameTime() != 0L || castStart != owner.actionStartGameTime()
          || level.m_46467_() - castStart < triggerReleaseTick || service() == null) return false;
      releaseConsumed = true;
      try {
        EncounterPrefabService.Result result = service().commitTower(planned);
        accepted = result.status() == EncounterPrefabService.Status.ACCEPTED;
        lastPreparationFailure = result.reason();
        // nextSummon is set to the commit tick, so due stays true on time for the next slot.
        if (accepted) nextSummon = level.m_46467_();
        else stop("Tower release rejected: " + result.reason());
        return accepted;
      } catch (IOException failure) {
        LOGGER.error("Sage {} tower commit failed", owner.m_20148_(), failure);
        stop("Tower commit persistence failed");
        return false;
      }
    }

    /**
     * Accepted towers are not cancelled here. With no journal entry the slot clears at once.
     * Otherwise it stops the tower unless it is already stopping, then re-reads the entry. A tower
     * still STOPPING keeps its request, and tick clears it once the state reaches STOPPED.
     */
    public void cancelWindup() {
      if (request == null || accepted) return;
      EncounterPrefabService.Snapshot prior = service() == null ? null
          : service().towerSnapshot(request.towerId());
      if (prior == null) {
        clearRequest();
        return;
      }
      if (prior.state() != EncounterPrefabJournal.State.STOPPING
          && prior.state() != EncounterPrefabJournal.State.STOPPED) stop("Tower windup cancelled");
      EncounterPrefabService.Snapshot snapshot = service() == null ? null
          : service().towerSnapshot(request.towerId());
      if (snapshot == null || snapshot.state() == EncounterPrefabJournal.State.STOPPED)
        clearRequest();
    }

    public void invalidate() {
      stop("Sage tower phase/owner ended");
      clearRequest();
      encounter = UUID.randomUUID();
      phase = UUID.randomUUID();
    }

    /**
     * A failed stop is only logged, and the request stays in place.
     */
    private void stop(String reason) {
      if (request == null || service() == null) return;
      try {
        service().stopTower(request, reason);
      } catch (IOException failure) {
        LOGGER.error("Sage tower stop retained in memory", failure);
      }
    }

    private void clearRequest() {
      // The site reservation is released before the request is dropped, so a cleared slot does not
      // keep a site reserved.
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

    /**
     * A consumed finale still lets accepted towers be owned. Every identity field, the level, the
     * dimension and the template must match the current request.
     */
    private boolean owns(ServerLevel level, EncounterPrefabRequest other) {
      return (!owner.finaleConsumed() || accepted) && owner.m_6084_()
          && owner.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && owner.m_9236_() == level
          && other.equals(request) && other.ownerId().equals(owner.m_20148_())
          && other.encounterId().equals(encounter) && other.phaseId().equals(phase)
          && other.dimension().equals(level.m_46472_().m_135782_()) && knownTemplate(other)
          && arenaCenter != null;
    }

    private boolean allowsPosition(BlockPos position) {
      return request != null && arenaCenter != null && service() != null
          && service().containsPosition(request, position);
    }

    /**
     * Heals at most once per 40-tick bucket. At tick 4000 the bucket is 100, so a second pulse at
     * tick 4030 in the same bucket is rejected. The pulse must equal the derived id for that
     * bucket. The core must be within 48 blocks, checked as a squared distance against 2304. The
     * live journal entry must still hold this request.
     */
    public boolean acceptHealing(ServerLevel level, EncounterPrefabService.Snapshot snapshot,
        UUID pulse, float amount) {
      long bucket = level.m_46467_() / 40L;
      if (owner.finaleConsumed() || !accepted || !snapshot.available() || snapshot.core() == null
          || !owns(level, snapshot.request()) || !"HEAL".equals(snapshot.request().mode())
          || !Float.isFinite(amount) || amount <= 0.0F || bucket <= lastHealBucket
          || !healingPulse(snapshot.request().towerId(), bucket).equals(pulse)
          || owner.m_20238_(Vec3.m_82512_(snapshot.core())) > 48.0D
          * 48.0D) return false;
      EncounterPrefabService.Snapshot current =
          service() == null ? null : service().towerSnapshot(snapshot.request().towerId());
      if (current == null || !current.available() || !current.request().equals(request))
        return false;
      lastHealBucket = bucket;
      // Each pulse is capped at m_21233_ times the configured tower heal fraction.
      owner.m_5634_(Math.min(amount, owner.m_21233_() * SageCombatTuning.configuredTowerHealFraction()));
      return true;
    }

    // Deterministic pulse id for a tower within one time bucket.
    public static UUID healingPulse(UUID tower, long bucket) {
      // A name-based UUID of this string, so every caller deriving the same tower and bucket gets
      // the same id.
      return UUID.nameUUIDFromBytes(
          ("sage-tower-heal/" + tower + "/" + bucket).getBytes(StandardCharsets.UTF_8));
    }
    public static UUID summoningPulse(UUID tower, long bucket) {
      return UUID.nameUUIDFromBytes(
          ("sage-tower-summon/" + tower + "/" + bucket).getBytes(StandardCharsets.UTF_8));
    }

    public boolean acceptSummoning(ServerLevel level, EncounterPrefabService.Snapshot snapshot,
        UUID pulse) {
      // Summon buckets span 160 ticks. The bucket is recorded before openTowerSquad runs, so a
      // failed squad opening still uses up that bucket.
      long bucket = level.m_46467_() / 160L;
      if (owner.finaleConsumed() || !accepted || !snapshot.available() || snapshot.core() == null
          || !owns(level, snapshot.request()) || owner.m_21525_()
          || !snapshot.request().mode().equals("SUMMON") || bucket <= lastSummonBucket
          || !summoningPulse(snapshot.request().towerId(), bucket).equals(pulse)
          || owner.m_20238_(Vec3.m_82512_(snapshot.core())) > 48.0D
              * 48.0D) return false;
      EncounterPrefabService.Snapshot current =
          service() == null ? null : service().towerSnapshot(snapshot.request().towerId());
      if (current == null || !current.available() || !current.request().equals(request))
        return false;
      lastSummonBucket = bucket;
      return owner.statueSummons().openTowerSquad(level, request, pulse);
    }

    public boolean acceptProtection(ServerLevel level, EncounterPrefabService.Snapshot snapshot,
        long validUntil) {
      // A zero lease clears the matching protection.
      if (validUntil == 0L) {
        if (protection != null && protection.towerId().equals(snapshot.request().towerId())
            && protection.phaseId().equals(snapshot.request().phaseId())) protection = null;
        return true;
      }
      // A lease must end after now and at most 6 ticks ahead, and no later than the request's
      // expiry. With now at 1000, 1006 is accepted and 1007 is rejected. This keeps a lock from
      // outliving the callbacks that renew it.
      if (owner.finaleConsumed() || !accepted || !owns(level, snapshot.request())
          || !snapshot.request().mode().equals("LOCK") || !snapshot.available() || validUntil <= level.m_46467_()
          || validUntil > level.m_46467_() + 6L || validUntil > request.expiresAtGameTime()
          || owner.m_20238_(Vec3.m_82512_(snapshot.core())) > 48.0D
              * 48.0D) return false;
      EncounterPrefabService.Snapshot current =
          service() == null ? null : service().towerSnapshot(snapshot.request().towerId());
      if (current == null || !current.available() || !current.request().equals(request))
        return false;
      protection = new ProtectionLease(request.towerId(), phase, validUntil);
      return true;
    }

    public boolean blocksCombatDamage(DamageSource source) {
      // The DISMISSED source and the listed vanilla damage type are never blocked. When a lock
      // holds, event byte 71 is broadcast on the health core before the damage is blocked.
      if (source.m_276093_(ModDamageSource.DISMISSED) || source.m_276093_(DamageTypes.f_286979_)
          || !hasHealthLock()) return false;
      if (owner.m_9236_() instanceof ServerLevel level) {
        EncounterPrefabService.Snapshot snapshot = service().towerSnapshot(request.towerId());
        SageArcaneTowerNodeEntity core =
            snapshot == null ? null : service().healthCore(snapshot.request().towerId());
        if (core != null) level.m_7605_(core, (byte) 71);
      }
      return true;
    }

    /**
     * The lock needs a live LOCK lease for this tower and phase. It also needs an accepted LOCK
     * request, a matching living core within 48 blocks, and the protection cycle active at the
     * core's activation time.
     */
    public boolean hasHealthLock() {
      if (owner.finaleConsumed() || !(owner.m_9236_() instanceof ServerLevel level)) return false;
      if (protection == null || request == null || !request.mode().equals("LOCK")
          || !accepted || !protection.towerId().equals(request.towerId())
          || !protection.phaseId().equals(phase) || protection.validUntil() <= level.m_46467_()
          || !owns(level, request)) return false;
      EncounterPrefabService.Snapshot snapshot =
          service() == null ? null : service().towerSnapshot(request.towerId());
      SageArcaneTowerNodeEntity core =
          snapshot == null ? null : service().healthCore(snapshot.request().towerId());
      return core != null && snapshot.available() && snapshot.request().equals(request)
          && owner.m_20238_(Vec3.m_82512_(snapshot.core())) <= 48.0D * 48.0D
          && snapshot.coreEntityId() != null && core.m_6084_() && !core.m_213877_()
          && request.towerId().equals(core.towerId()) && request.ownerId().equals(core.ownerId())
          && request.phaseId().equals(core.phaseId()) && core.mode().equals("LOCK")
          && SageTowerProtectionCycle.protects(core.activatedAt(), level.m_46467_());
    }

    /**
     * Null when no runtime is active or the runtime serves another server; callers treat null as
     * unavailable.
     */
    private SageArcaneTowerService service() {
      PrefabJobRuntime runtime = PrefabJobRuntime.active();
      return runtime == null || !runtime.arcaneTowers().belongsTo(owner.m_9236_().m_7654_())
          ? null : runtime.arcaneTowers();
    }

    /**
     * Towers must be rotation- and mirror-free boss content in one of the four modes.
     */
    private static boolean knownTemplate(EncounterPrefabRequest request) {
      return SageArcaneTowerTemplate.isBossContent(request.templateId(), request.templateHash())
          && request.rotation() == Rotation.NONE
          && request.mirror() == Mirror.NONE
          && Set.of("HEAL", "LOCK", "ATTACK", "SUMMON").contains(request.mode());
    }

    /**
     * Identity and timers are always saved; request and arena only after release, since load
     * restores the request as accepted.
     */
    public void save(CompoundTag root) {
      CompoundTag tag = new CompoundTag();
      tag.m_128405_("Version", 2);
      tag.m_128362_("Encounter", encounter);
      tag.m_128362_("Phase", phase);
      tag.m_128356_("NextSummon", nextSummon);
      tag.m_128356_("HealBucket", lastHealBucket);
      tag.m_128356_("SummonBucket", lastSummonBucket);
      if (request != null && releaseConsumed) {
        tag.m_128365_("Request", request.save());
        tag.m_128356_("Arena", arenaCenter.m_121878_());
      }
      root.m_128365_("SageTowerEncounter", tag);
    }

    public void load(CompoundTag root) {
      // Starts from a fresh, empty slot, so any rejected tag below leaves a slot with no request,
      // which loadSlot then skips.
      clearRequest();
      encounter = UUID.randomUUID();
      phase = UUID.randomUUID();
      nextSummon = 0L;
      nextAttempt = 0L;
      CompoundTag tag = root.m_128469_("SageTowerEncounter");
      if ((tag.m_128451_("Version") != 1 && tag.m_128451_("Version") != 2)
          || !tag.m_128403_("Encounter") || !tag.m_128403_("Phase")
          || !tag.m_128425_("NextSummon", 4)
          || !tag.m_128425_("HealBucket", 4) || tag.m_128454_("NextSummon") < 0L
          || tag.m_128454_("HealBucket") < -1L) return;
      if (tag.m_128451_("Version") == 2
          && (!tag.m_128425_("SummonBucket", 4)
              || tag.m_128454_("SummonBucket") < -1L)) return;
      encounter = tag.m_128342_("Encounter");
      phase = tag.m_128342_("Phase");
      long now = owner.m_9236_().m_46467_();
      // nextSummon is clamped to between now and now+1600, so a saved far-future value cannot
      // stall summoning.
      nextSummon = Math.max(now, Math.min(now + 1600L, tag.m_128454_("NextSummon")));
      if (!tag.m_128425_("Request", 10) || !tag.m_128425_("Arena", 4))
        return;
      try {
        CompoundTag savedRequest = tag.m_128469_("Request");
        for (String field : new String[] {"Owner", "Encounter", "Phase", "Cast", "Capacity"})
          if (!savedRequest.m_128403_(field)) return;
        for (String field : new String[] {"Dimension", "Template", "TemplateHash",
            "Rotation", "Mirror", "Mode"})
          if (!savedRequest.m_128425_(field, 8)) return;
        if (!savedRequest.m_128425_("Origin", 4)
            || !savedRequest.m_128425_("Expires", 4)) return;
        EncounterPrefabRequest restored = EncounterPrefabRequest.load(savedRequest);
        // The restored request must match this slot's saved ids, the owner and the current
        // dimension, with the owner in phase two and expiry no more than 12,000 ticks ahead.
        if (!knownTemplate(restored)
            || !restored.ownerId().equals(owner.m_20148_())
            || !restored.encounterId().equals(encounter) || !restored.phaseId().equals(phase)
            || !restored.dimension().equals(owner.m_9236_().m_46472_().m_135782_())
            || owner.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER
            || restored.expiresAtGameTime() - now > 12_000L) return;
        request = restored;
        arenaCenter = BlockPos.m_122022_(tag.m_128454_("Arena"));
        releaseConsumed = true;
        accepted = true;
        // Buckets are capped at the current bucket. At tick 8000 the heal cap is 200, so a saved
        // value from a later clock cannot block pulses. Version 1 has no summon bucket, so that
        // value starts at -1.
        lastHealBucket = Math.min(now / 40L, tag.m_128454_("HealBucket"));
        lastSummonBucket = tag.m_128451_("Version") == 1 ? -1L
            : Math.min(now / 160L, tag.m_128454_("SummonBucket"));
      } catch (RuntimeException malformed) {
        // A malformed tag also lands here, leaving the slot cleared.
        clearRequest();
      }
    }
  }
}

/*
 * Runs arcane tower encounters on top of an EncounterPrefabService. It resolves template permits
 * and cached layouts, and it reserves build sites so they do not overlap. Preflight and commit are
 * allowed only for modes whose receiver is bound. Each tick it matches journal snapshots against
 * the live node entities, which are the core, the orb and the weak points. It spawns nodes when an
 * active snapshot has none, and it mirrors shared health and structural damage from the
 * destroyed-node bitmask kept by the prefab service. Any inconsistency ends in stopTower, which
 * revokes protection and discards the nodes. Player-owned towers are handed to PlayerArcaneTowers.
 * A service built without a server has no levels, so it accepts reservations unconditionally and
 * refuses support.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageStatueSummonService;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabNode;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.EncounterPrefabJournal;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SageArcaneTowerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SageArcaneTowerService.class);
    /**
     * Null for the detached service. In that case level() resolves nothing and players stays null.
     */
    @Nullable private final MinecraftServer server;
    private final EncounterPrefabService prefabs;
    /**
     * Null exactly when server is null. tick and close dereference it only after returning early
     * on a null server, which keeps that invariant.
     */
    @Nullable private final PlayerArcaneTowers players;
    /**
     * Counts, per tower id, the reconcile passes in which a player tower node entity was absent
     * while every anchor passed m_143340_. The 200th such pass stops the tower. An entry is
     * cleared after a full successful pass, or in tick once the node snapshot is gone or stopping.
     */
    private final Map<UUID, Integer> missingPlayerNodes = new HashMap<>();
    /**
     * Short-lived reservations keyed by tower id. siteAvailable checks them alongside
     * prefabs.reservedSites(), so two requests for the same ground collide before either commits.
     */
    private final Map<UUID, SiteReservation> pendingSites = new HashMap<>();
    /**
     * Insertion-ordered. putIfAbsent keeps the first request queued for a tower, and the whole map
     * is drained on the next tick.
     */
    private final Map<UUID, EncounterPrefabRequest> pendingDismiss = new LinkedHashMap<>();
    /**
     * Layouts keyed by permit id, capped at 16 entries. Insertion order decides which entry is
     * evicted first.
     */
    private final Map<ResourceLocation, ArcaneTowerPlacement.Layout> layouts =
            new LinkedHashMap<>();
    /**
     * Zero means no template policy has been enabled. Preflight, commit and node spawning refuse
     * while it is zero. Once set it cannot change to another value until close resets it.
     */
    private float debugCoreHealth;
    @Nullable private HealingReceiver healingReceiver;
    @Nullable private ProtectionReceiver protectionReceiver;
    private boolean attacksEnabled;
    @Nullable private SummoningReceiver summoningReceiver;

    /**
     * Throws NullPointerException on a service built without a server.
     */
    public PlayerArcaneTowers players() {
        return Objects.requireNonNull(players);
    }

    /**
     * Identity comparison. A serverless service matches no candidate, not even null.
     */
    public boolean belongsTo(MinecraftServer candidate) {
        return server != null && server == candidate;
    }

    /**
     * until is the bound computed in retainSite, after which pruneSites drops the reservation.
     */
    private record SiteReservation(EncounterPrefabRequest request, long until) {
    }

    @FunctionalInterface
    public interface HealingReceiver {
        boolean accept(EncounterPrefabService.Snapshot snapshot, UUID pulseId, float amount);
    }

    @FunctionalInterface
    public interface ProtectionReceiver {
        boolean accept(EncounterPrefabService.Snapshot snapshot, long until);
    }

    @FunctionalInterface
    public interface SummoningReceiver {
        boolean accept(EncounterPrefabService.Snapshot snapshot, UUID pulseId);
    }

    /**
     * Detached service: no player towers, no levels, and reserveSite always returns true.
     */
    public SageArcaneTowerService(EncounterPrefabService prefabs) {
        this(null, prefabs);
    }

    public SageArcaneTowerService(MinecraftServer server, EncounterPrefabService prefabs) {
        this.server = server;
        this.prefabs = Objects.requireNonNull(prefabs);
        // PlayerArcaneTowers receives this instance while it is still being constructed.
        this.players = server == null ? null : new PlayerArcaneTowers(server, this, prefabs);
        if (players != null) {
            // Reserves the site of each request held by PlayerArcaneTowers, so new towers collide
            // with them from the start. retainSite skips any request whose level does not resolve.
            for (var request : players.requests())
                retainSite(request);
        }
    }

    /**
     * Requires the CURRENT_SOURCE descriptor to be present, available and in "nbt" format, and
     * otherwise throws. Player permits get a Long.MAX_VALUE lifetime and others get 12000. The
     * permit is registered again on every call.
     */
    public EncounterPrefabService.TemplatePermit currentPermit(boolean player) throws IOException {
        var descriptor = PrefabTemplateManager.getInstance().snapshot()
                .get(SageArcaneTowerTemplate.CURRENT_SOURCE);
        if (descriptor == null || !descriptor.isAvailable() || !"nbt".equals(descriptor.format()))
            throw new IOException("Arcane tower blueprint unavailable");
        var permit = SageArcaneTowerTemplate.version2Permit(player, descriptor.contentHash(),
                player ? Long.MAX_VALUE : 12_000L);
        prefabs.registerTemplate(permit);
        return permit;
    }

    /**
     * On a cache miss it computes the layout through prefabs.towerLayout. When 16 entries are
     * already present, it removes the first-inserted key before adding the new one, so the cache
     * never exceeds 16. IOException from towerLayout propagates and nothing is cached.
     */
    ArcaneTowerPlacement.Layout layout(ServerLevel level,
            EncounterPrefabService.TemplatePermit permit) throws IOException {
        var result = layouts.get(permit.id());
        if (result == null) {
            result = prefabs.towerLayout(permit, level);
            if (layouts.size() >= 16) layouts.remove(layouts.keySet().iterator().next());
            layouts.put(permit.id(), result);
        }
        return result;
    }

    /**
     * Bounds recorded by the prefab service win. Otherwise the layout for the request's permit is
     * placed at its origin. Any missing permit or level, or any exception, gives null, and
     * reserveSite rejects a null site while overlaps treats it as colliding.
     */
    @Nullable AABB siteBounds(EncounterPrefabRequest request) {
        var recorded = prefabs.recordedBounds(request);
        if (recorded != null) return recorded;
        var permit = permitFor(request);
        var level = level(request);
        if (permit == null || level == null) return null;
        try {
            return layout(level, permit).bounds(request.origin());
        } catch (IOException | RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Checks run in order: a version2 match builds and registers a permit; the base template id
     * with one fixed hash gets the base permit; any other player tower gets the base permit
     * re-labelled with PlayerArcaneTowers.TEMPLATE and an unlimited lifetime. Everything else
     * yields null, which preflightTower and commitTower reject.
     */
    @Nullable private EncounterPrefabService.TemplatePermit permitFor(EncounterPrefabRequest request) {
        boolean player = PlayerArcaneTowers.isPlayerTower(request);
        if (SageArcaneTowerTemplate.version2(request.templateId(), request.templateHash(),
                player)) {
            var permit = SageArcaneTowerTemplate.version2Permit(player, request.templateHash(),
                    player ? Long.MAX_VALUE : 12_000L);
            prefabs.registerTemplate(permit);
            return permit;
        }
        // Matches only when both the template id and this exact hash are equal.
        if (SageArcaneTowerTemplate.ID.equals(request.templateId()) &&
                "f41d256583a2170d5e668bb21b93b2f09be863d40a662aa953a36d8ef6fa845f"
                        .equals(request.templateHash()))
            return SageArcaneTowerTemplate.permit(12_000L);
        if (player) {
            var base = SageArcaneTowerTemplate.permit(Long.MAX_VALUE);
            return new EncounterPrefabService.TemplatePermit(PlayerArcaneTowers.TEMPLATE,
                    base.source(), base.localCore(), base.localOrb(), base.maxLifetimeTicks(),
                    base.minimumBuildMultiplier(), base.maximumBuildMultiplier(), base.blockOrder(),
                    base.localWeakPoints());
        }
        return null;
    }

    /**
     * Tests the centre of the block given by Vec3.m_82512_ against the bounds. A site whose bounds
     * cannot be resolved contains nothing.
     */
    public boolean containsPosition(EncounterPrefabRequest request, BlockPos position) {
        var bounds = siteBounds(request);
        return bounds != null && bounds.m_82390_(Vec3.m_82512_(position));
    }

    /**
     * Uses the current non-player permit, which registers it as a side effect. A missing blueprint
     * or any runtime failure reports the site as unavailable.
     */
    public boolean siteAvailable(ServerLevel level, BlockPos origin) {
        try {
            return siteAvailable(level, layout(level, currentPermit(false)).bounds(origin), null);
        } catch (IOException | RuntimeException unavailable) {
            return false;
        }
    }

    boolean siteAvailable(ServerLevel level, ArcaneTowerPlacement.Layout layout, BlockPos origin) {
        return siteAvailable(level, layout.bounds(origin), null);
    }

    /**
     * Only requests in the same dimension count. Requests sharing ownTower are skipped, so a tower
     * re-reserving its own site does not collide with itself. With ownTower null,
     * towerId().equals(null) is false, so every request is checked.
     */
    private boolean siteAvailable(ServerLevel level, AABB bounds, @Nullable UUID ownTower) {
        pruneSites();
        // Pruning first keeps expired pending reservations from blocking the site.
        return Stream.concat(prefabs.reservedSites().stream(),
                        pendingSites.values().stream().map(SiteReservation::request)).
                noneMatch(request -> !request.towerId().equals(ownTower) &&
                        request.dimension().equals(level.m_46472_().m_135782_()) &&
                        overlaps(bounds, request));
    }

    // A site whose bounds cannot be resolved is treated as overlapping.
    private boolean overlaps(AABB bounds, EncounterPrefabRequest request) {
        var reserved = siteBounds(request);
        return reserved == null || bounds.m_82381_(reserved);
    }

    /**
     * Order matters. A serverless service always succeeds. A request already expired against
     * m_46467_ fails. A different request already pending under the same tower id fails, while the
     * identical request passes and has its expiry refreshed by retainSite. The site must then
     * resolve and be free of every other tower's site.
     */
    public boolean reserveSite(EncounterPrefabRequest request) {
        if (server == null) return true;
        if (!server.m_18695_()) throw new IllegalStateException("Server thread required");
        var level = level(request);
        if (level == null || request.expiresAtGameTime() <= level.m_46467_()) return false;
        var previous = pendingSites.get(request.towerId());
        if (previous != null && !previous.request().equals(request)) return false;
        var bounds = siteBounds(request);
        if (bounds == null || !siteAvailable(level, bounds, request.towerId())) return false;
        retainSite(request);
        return true;
    }

    /**
     * Keeps the site for at most 200 ticks past now and never past the request expiry. For
     * example, now 1000 with expiry 5000 gives 1200, and expiry 1100 gives 1100. An existing entry
     * for the tower is overwritten.
     */
    private void retainSite(EncounterPrefabRequest request) {
        var level = level(request);
        if (level != null) pendingSites.put(request.towerId(), new SiteReservation(request,
                Math.min(request.expiresAtGameTime(), level.m_46467_() + 200L)));
    }

    /**
     * Removes only when the stored request equals this one, so releasing an older request leaves a
     * newer reservation in place.
     */
    public void releaseSite(EncounterPrefabRequest request) {
        var reservation = pendingSites.get(request.towerId());
        if (reservation != null && reservation.request().equals(request))
            pendingSites.remove(request.towerId());
    }

    /**
     * An entry is dropped once the prefab service has a node snapshot for the tower, or when
     * m_46467_ reaches its bound. Because && binds tighter than ||, an entry whose level does not
     * resolve is dropped only by the first condition.
     */
    private void pruneSites() {
        pendingSites.entrySet().removeIf(entry -> {
            var reservation = entry.getValue();
            var level = level(reservation.request());
            return prefabs.nodeSnapshot(entry.getKey()) != null ||
                    level != null && level.m_46467_() >= reservation.until();
        });
    }

    /**
     * Gates run in order: supported mode, then, with a server, a configured policy and a
     * resolvable permit, then a site reservation. Only after all of them is prefabs.preflight
     * consulted. The reservation made here holds the site for up to 200 ticks even if preflight
     * itself rejects.
     */
    public EncounterPrefabService.Result preflightTower(EncounterPrefabRequest request) {
        if (!supportedMode(request)) return unavailable(request);
        if (server != null && debugCoreHealth <= 0.0F) {
            return unavailable(request);
        }
        if (server != null && permitFor(request) == null) return unavailable(request);
        if (!reserveSite(request)) return new EncounterPrefabService.Result(
                EncounterPrefabService.Status.REJECTED, request.towerId(), null,
                "Tower site already reserved");
        return prefabs.preflight(request);
    }

    /**
     * Same gates as preflightTower. reserveSite accepts the identical request again, so a
     * reservation left by preflight for this request is refreshed rather than treated as a
     * collision.
     */
    public EncounterPrefabService.Result commitTower(EncounterPrefabRequest request)
            throws IOException {
        if (!supportedMode(request)) return unavailable(request);
        if (server != null && debugCoreHealth <= 0.0F) {
            return unavailable(request);
        }
        if (server != null && permitFor(request) == null) return unavailable(request);
        if (!reserveSite(request)) return new EncounterPrefabService.Result(
                EncounterPrefabService.Status.REJECTED, request.towerId(), null,
                "Tower site already reserved");
        return prefabs.commit(request);
    }

    /**
     * Steps run in a fixed order: queued dismisses, site pruning, the player tower tick, clearing
     * stale missing-node counters, and then one pass over every snapshot. Off the m_18695_ check,
     * or without a server, nothing runs.
     */
    public void tick() {
        if (server == null || !server.m_18695_()) return;
        // A queued dismiss stops the tower only if the current snapshot still carries the queued
        // request. A dismiss aimed at a replaced tower is therefore dropped by the clear below.
        for (var request : List.copyOf(pendingDismiss.values())) {
            var snapshot = prefabs.snapshot(request.towerId());
            if (snapshot != null && snapshot.request().equals(request))
                stopForNodeFailure(request, "Tower node dismissed");
        }
        pendingDismiss.clear();
        pruneSites();
        players.tick();
        // Counters are dropped for towers with no node snapshot or one that is stopping or
        // stopped.
        missingPlayerNodes.keySet().removeIf(id -> {
            var node = prefabs.nodeSnapshot(id);
            return node == null ||
                    node.state() == EncounterPrefabJournal.State.STOPPING ||
                    node.state() == EncounterPrefabJournal.State.STOPPED;
        });
        for (var snapshot : prefabs.snapshots()) {
            if (snapshot == null) {
                continue;
            }
            // Nodes are reconciled only once the snapshot is building or active, deployment is
            // ready and an orb anchor exists. Stopping or stopped snapshots lose their nodes.
            // Availability is published for every snapshot either way.
            if ((snapshot.state() == EncounterPrefabJournal.State.BUILDING ||
                    snapshot.state() == EncounterPrefabJournal.State.ACTIVE) &&
                    snapshot.deploymentReady() &&
                    snapshot.orb() != null) {
                reconcileActive(snapshot);
            } else if (snapshot.state() == EncounterPrefabJournal.State.STOPPING ||
                    snapshot.state() == EncounterPrefabJournal.State.STOPPED) {
                discardNodes(snapshot);
            }
            publishNodeAvailability(snapshot);
            // Player towers run their own mode handling and skip the sage-driven modes below.
            if (PlayerArcaneTowers.isPlayerTower(snapshot.request())) {
                tickPlayerTower(snapshot);
                continue;
            }
            // LOCK support is granted for only 6 ticks at a time, so it must be re-published every
            // tick.
            if (snapshot.request().mode().equals("LOCK")) publishTowerSupport(
                    snapshot.request().towerId());
            if (snapshot.request().mode().equals("ATTACK")) tickAttack(snapshot);
            if (summoningReceiver != null && snapshot.request().mode().equals("SUMMON")) {
                var level = level(snapshot.request());
                // Fires when m_46467_ is a multiple of 160. At 3200, for example, bucket is 20, so
                // every tower in that window gets the pulse for bucket 20.
                if (level != null && level.m_46467_() % 160L == 0L) {
                    long bucket = level.m_46467_() / 160L;
                    requestTowerSummoning(snapshot.request().towerId(),
                            SageTowerEncounter.summoningPulse(snapshot.request().towerId(), bucket));
                }
            }
            if (healingReceiver != null && snapshot.request().mode().equals("HEAL")) {
                var level = level(snapshot.request());
                // Fires every 40 ticks and only while the owner resolves to a SageEntity. The
                // amount is the owner's m_21233_ times the configured fraction, so 300 with a
                // fraction of 0.1 requests 30.
                if (level != null && level.m_46467_() % 40L == 0L &&
                        level.m_8791_(
                                snapshot.request().ownerId()) instanceof
                        SageEntity sage) {
                    long bucket = level.m_46467_() / 40L;
                    requestTowerHealing(snapshot.request().towerId(),
                            SageTowerEncounter.healingPulse(snapshot.request().towerId(), bucket),
                            sage.m_21233_() * SageCombatTuning.configuredTowerHealFraction());
                }
            }
        }
    }

    /**
     * Mirrors tick's mode handling for player towers through PlayerArcaneTowers. supplied records
     * whether this tick delivered support, which drives the projection published at the end.
     */
    private void tickPlayerTower(EncounterPrefabService.Snapshot snapshot) {
        var level = level(snapshot.request());
        if (level == null) return;
        boolean supplied = false;
        switch (snapshot.request().mode()) {
            case "HEAL" -> {
                if (level.m_46467_() % 40L == 0L) {
                    supplied = players.heal(snapshot);
                }
            }
            case "LOCK" -> {
                // LOCK needs a live health core, owner protection from players.protects and an
                // active protection cycle since the core's activation. It publishes every tick,
                // with now+6 when granted or 0 to clear.
                var core = healthCore(snapshot.request().towerId());
                if (core != null) supplied = players.protects(snapshot) &&
                        SageTowerProtectionCycle.protects(core.activatedAt(), level.m_46467_());
                publishSupportProjection(snapshot, supplied ? level.m_46467_() + 6L : 0L);
            }
            case "SUMMON" -> {
                if (level.m_46467_() % 160L == 0L) {
                    supplied = players.summonServants(snapshot);
                }
            }
            case "ATTACK" -> {
                // The orb attacks only while the snapshot is available, the owner is protected and
                // the owner resolves to a ServerPlayer. Otherwise its attack is stopped. ATTACK
                // never sets supplied.
                if (snapshot.orbEntityId() != null && level.m_8791_(
                        snapshot.orbEntityId()) instanceof SageArcaneTowerNodeEntity orb) {
                    if (snapshot.available() && players.protects(snapshot) && level.m_8791_(
                            snapshot.request().ownerId()) instanceof ServerPlayer owner) {
                        orb.tickPlayerAttack(level, owner, snapshot,
                                players.strength(snapshot.request()));
                    } else orb.stopPlayerAttack();
                }
            }
            default -> {
            }
        }
        // Successful HEAL or SUMMON pulses project support for 10 ticks. LOCK is excluded because
        // it already published above.
        if (supplied && !snapshot.request().mode().equals("LOCK"))
            publishSupportProjection(snapshot, level.m_46467_() + 10L);
    }

    /**
     * Revokes LOCK protection for every snapshot but discards nodes only for non-player towers. It
     * then resets the policy and receivers, so the enable methods can bind fresh values after
     * close.
     */
    public void close() {
        if (server == null || !server.m_18695_()) return;
        for (var snapshot : prefabs.snapshots()) {
            revokeProtection(snapshot);
            if (!PlayerArcaneTowers.isPlayerTower(snapshot.request())) discardNodes(snapshot);
        }
        debugCoreHealth = 0.0F;
        healingReceiver = null;
        protectionReceiver = null;
        attacksEnabled = false;
        summoningReceiver = null;
        missingPlayerNodes.clear();
        layouts.clear();
        pendingSites.clear();
        pendingDismiss.clear();
        players.close();
    }

    /**
     * until is min(now+6, expiry) while the current snapshot is available, and 0 otherwise. For
     * example, now 1000 with expiry 1003 gives 1003. Nodes therefore lapse unless this runs again
     * within a few ticks.
     */
    private void publishNodeAvailability(EncounterPrefabService.Snapshot snapshot) {
        var level = level(snapshot.request());
        if (level == null) return;
        var current = prefabs.snapshot(snapshot.request().towerId());
        long until = current != null && current.available() ? Math.min(
                level.m_46467_() + 6L,
                snapshot.request().expiresAtGameTime()) : 0L;
        var ids = new java.util.ArrayList<UUID>();
        ids.add(snapshot.coreEntityId());
        ids.add(snapshot.orbEntityId());
        snapshot.weakPoints().forEach(point -> ids.add(point.entityId()));
        var core = healthCore(snapshot.request().towerId());
        // Surface cells are stored relative to this point, offset by 3 on x and z from the request
        // origin.
        var origin = snapshot.request().origin().m_7918_(3, 0, 3);
        var surface = SageTowerSurfaceProjection.EMPTY;
        if (until > 0L && core != null) {
            surface = core.surfaceProjection();
            // Rebuild the surface when empty and otherwise once a second.
            if (surface.cells().isEmpty() || level.m_46467_() % 20L == 0L) {
                var cells = prefabs
                        .ownedSurface(level, snapshot.request(),
                                snapshot.operationId(), 256)
                        .stream()
                        .map(cell -> new SageTowerSurfaceProjection.Cell(
                                cell.position().m_121996_(origin),
                                Block.m_49956_(cell.state()))).toList();
                try {
                    surface = new SageTowerSurfaceProjection(cells);
                } catch (IllegalArgumentException outOfBounds) {
                    surface = SageTowerSurfaceProjection.EMPTY;
                }
            }
        }
        // Unbound slots hold null ids and are skipped. Only entities bound to this exact snapshot
        // receive the update.
        for (var id : ids) {
            if (id != null && level.m_8791_(id) instanceof SageArcaneTowerNodeEntity node &&
                    bound(node, snapshot)) {
                node.publishAvailability(until);
                if (core != null) node.publishActivation(core.activatedAt());
                node.publishSurface(surface, origin);
            }
        }
    }

    /**
     * Publishes only when the node snapshot still carries this request. Destroyed nodes are
     * skipped, and a null gate is passed through unchanged.
     */
    void publishSummonGate(EncounterPrefabRequest request,
            @Nullable SageStatueSummonService.Gate gate) {
        var snapshot = prefabs.nodeSnapshot(request.towerId());
        var level = level(request);
        if (snapshot == null || !snapshot.request().equals(request) || level == null) return;
        for (var id : nodeIds(snapshot)) {
            if (id != null && level.m_8791_(id) instanceof SageArcaneTowerNodeEntity node &&
                    bound(node, snapshot) && !destroyed(node, snapshot))
                node.publishSummonGate(gate);
        }
    }

    /**
     * UNWIRED means the receiver for the mode is not bound. REJECTED covers the off-thread case,
     * an unknown tower and a refused or unavailable tower.
     */
    public enum SupportResult {
        UNWIRED,
        REJECTED,
        ACCEPTED
    }

    /**
     * For LOCK, the protection cycle is measured from the first live, bound, undestroyed node's
     * activatedAt, or from -1 when there is none. The receiver is called even when until is 0,
     * which revokes protection. The result is ACCEPTED only if the receiver agrees and until is
     * positive. For other modes the receiver is not called; the result only reports whether an
     * available HEAL tower exists.
     */
    public SupportResult publishTowerSupport(UUID towerId) {
        if (server == null || !server.m_18695_()) return SupportResult.REJECTED;
        var snapshot = prefabs.snapshot(towerId);
        if (snapshot == null) return SupportResult.REJECTED;
        if (snapshot.request().mode().equals("LOCK")) {
            if (protectionReceiver == null) return SupportResult.UNWIRED;
            var level = level(snapshot.request());
            var carrier = healthCore(snapshot.request().towerId());
            var start = carrier == null ? -1L : carrier.activatedAt();
            long until = level != null && snapshot.available() &&
                    SageTowerProtectionCycle.protects(start, level.m_46467_()) ? Math.min(
                    snapshot.request().expiresAtGameTime(),
                    level.m_46467_() + 6L) : 0L;
            boolean accepted = protectionReceiver.accept(snapshot, until) && until > 0L;
            publishSupportProjection(snapshot, accepted ? until : 0L);
            return accepted ? SupportResult.ACCEPTED : SupportResult.REJECTED;
        }
        if (healingReceiver == null) return SupportResult.UNWIRED;
        return snapshot.available() && snapshot.request().mode().equals("HEAL") ?
                SupportResult.ACCEPTED : SupportResult.REJECTED;
    }

    /**
     * Amount validation runs before the wiring check, so NaN, infinity or a value of 0 or less is
     * REJECTED even with no receiver bound. The 10-tick projection is published only after the
     * receiver accepts.
     */
    public SupportResult requestTowerHealing(UUID towerId, UUID pulseId, float amount) {
        if (!Float.isFinite(amount) || amount <= 0.0F) return SupportResult.REJECTED;
        if (healingReceiver == null) return SupportResult.UNWIRED;
        if (server == null || !server.m_18695_() || pulseId == null) return SupportResult.REJECTED;
        var snapshot = prefabs.snapshot(towerId);
        boolean accepted = snapshot != null && snapshot.available() &&
                snapshot.request().mode().equals("HEAL") && healingReceiver.accept(snapshot,
                pulseId, amount);
        if (accepted) publishSupportProjection(snapshot,
                level(snapshot.request()).m_46467_() + 10L);
        return accepted ? SupportResult.ACCEPTED : SupportResult.REJECTED;
    }

    /**
     * Summoning is cancelled before the stop is persisted. If prefabs.stop throws, protection and
     * nodes are left as they are; stopForNodeFailure handles that case.
     */
    public EncounterPrefabService.Snapshot stopTower(EncounterPrefabRequest request, String reason)
            throws IOException {
        if (players != null) players.cancelSummoning(request.towerId());
        var snapshot = prefabs.stop(request, reason);
        revokeProtection(snapshot);
        discardNodes(snapshot);
        return snapshot;
    }

    /**
     * Unlike healing, the thread, server and pulse checks come before the wiring check, so a call
     * off-thread gets REJECTED rather than UNWIRED.
     */
    public SupportResult requestTowerSummoning(UUID towerId, UUID pulseId) {
        if (server == null || !server.m_18695_() || pulseId == null)
            return SupportResult.REJECTED;
        if (summoningReceiver == null) return SupportResult.UNWIRED;
        var snapshot = prefabs.snapshot(towerId);
        boolean accepted = snapshot != null && snapshot.available() &&
                snapshot.request().mode().equals("SUMMON") && summoningReceiver.accept(snapshot,
                pulseId);
        if (accepted) publishSupportProjection(snapshot, level(snapshot.request()).m_46467_() + 10L);
        return accepted ? SupportResult.ACCEPTED : SupportResult.REJECTED;
    }

    /**
     * The published bound is clamped to the request expiry, and 0 clears it.
     */
    private void publishSupportProjection(EncounterPrefabService.Snapshot snapshot, long until) {
        var level = level(snapshot.request());
        if (level == null) return;
        for (var id : nodeIds(snapshot)) {
            if (id != null && level.m_8791_(id) instanceof SageArcaneTowerNodeEntity node &&
                    bound(node, snapshot)) node.publishSupport(Math.min(until,
                    snapshot.request().expiresAtGameTime()));
        }
    }

    @Nullable public EncounterPrefabService.Snapshot towerSnapshot(UUID towerId) {
        return prefabs.snapshot(towerId);
    }

    @Nullable EncounterPrefabRequest nodeRequest(UUID towerId) {
        var node = prefabs.nodeSnapshot(towerId);
        return node == null ? null : node.request();
    }

    private static EncounterPrefabService.Result unavailable(EncounterPrefabRequest request) {
        return new EncounterPrefabService.Result(
                EncounterPrefabService.Status.REJECTED, request.towerId(), null,
                "Tower mode is not enabled or its receiver is unbound");
    }

    /**
     * && binds tighter than ||, so each mode is paired only with its own receiver or flag. NONE is
     * always allowed and any other mode string is rejected.
     */
    private boolean supportedMode(EncounterPrefabRequest request) {
        return request.mode().equals("NONE") || request.mode().equals("HEAL") &&
                healingReceiver != null || request.mode().equals("LOCK") &&
                protectionReceiver != null || request.mode().equals("ATTACK") &&
                attacksEnabled || request.mode().equals("SUMMON") && summoningReceiver != null;
    }

    /**
     * Rebinding a different receiver instance throws, while the same instance is accepted. The
     * policy is enabled before binding, so a failed policy check leaves the receiver unset.
     */
    public void enableSummoningTemplate(float coreHealth, long maxLifetimeTicks,
            SummoningReceiver receiver) {
        if (summoningReceiver != null && summoningReceiver != receiver)
            throw new IllegalStateException("Tower summoning receiver already bound");
        enableDebugTemplate(coreHealth, maxLifetimeTicks);
        summoningReceiver = Objects.requireNonNull(receiver);
    }

    public void enableAttackTemplate(float coreHealth, long maxLifetimeTicks) {
        enableDebugTemplate(coreHealth, maxLifetimeTicks);
        attacksEnabled = true;
    }

    /**
     * Each tick the orb must resolve. Attacks then require the flag, a current snapshot with the
     * same request that is available, and an owner that is a SageEntity passing m_6084_, failing
     * m_21525_, in combat phase and within m_20280_ 2304 of the orb. If any condition fails, the
     * orb's attack is stopped.
     */
    private void tickAttack(EncounterPrefabService.Snapshot snapshot) {
        var level = level(snapshot.request());
        if (level == null || snapshot.orbEntityId() == null || !(level.m_8791_(
                snapshot.orbEntityId()) instanceof SageArcaneTowerNodeEntity orb)) return;
        var current = prefabs.snapshot(snapshot.request().towerId());
        if (!attacksEnabled || current == null || !current.available() ||
                !current.request().equals(snapshot.request()) || !(level.m_8791_(
                snapshot.request().ownerId()) instanceof SageEntity sage) || !sage.m_6084_() ||
                sage.m_21525_() || !sage.isCombatPhase() ||
                sage.m_20280_(orb) > 2304.0) {
            orb.stopAttack();
            return;
        }
        orb.tickAttack(level, sage);
    }

    public void enableProtectionTemplate(float coreHealth, long maxLifetimeTicks,
            ProtectionReceiver receiver) {
        // Same binding rule as the other receivers: the same instance may be re-bound, a different
        // one throws.
        if (protectionReceiver != null && protectionReceiver != receiver) throw new IllegalStateException(
                "Tower protection receiver already bound");
        enableDebugTemplate(coreHealth, maxLifetimeTicks);
        protectionReceiver = Objects.requireNonNull(receiver);
    }

    /**
     * Only LOCK towers hold protection, so only they get the 0 revocation.
     */
    private void revokeProtection(@Nullable EncounterPrefabService.Snapshot snapshot) {
        if (snapshot != null && protectionReceiver != null &&
                snapshot.request().mode().equals("LOCK")) protectionReceiver.accept(snapshot, 0L);
    }

    public void enableHealingTemplate(float coreHealth, long maxLifetimeTicks,
            HealingReceiver receiver) {
        if (healingReceiver != null && healingReceiver != receiver) throw new IllegalStateException(
                "Tower healing receiver already bound");
        enableDebugTemplate(coreHealth, maxLifetimeTicks);
        healingReceiver = Objects.requireNonNull(receiver);
    }

    /**
     * Core health must be finite and in (0, 1024]. The first accepted value sticks until close,
     * and a different value throws. The base permit is registered with the given lifetime on every
     * call, including repeated calls.
     */
    public void enableDebugTemplate(float coreHealth, long maxLifetimeTicks) {
        if (server == null || !server.m_18695_()) throw new IllegalStateException(
                "Server thread required");
        if (!Float.isFinite(coreHealth) || coreHealth <= 0.0F || coreHealth > 1024.0F)
            throw new IllegalArgumentException("Invalid debug core health");
        if (debugCoreHealth > 0.0F && debugCoreHealth != coreHealth) throw new IllegalStateException(
                "Debug node policy is immutable for this server session");
        prefabs.registerTemplate(SageArcaneTowerTemplate.permit(maxLifetimeTicks));
        debugCoreHealth = coreHealth;
    }

    /**
     * The node must live in this server's level and carry a tower id. Its tower's snapshot must be
     * available, bound to it and not mark it destroyed.
     */
    public boolean nodeAvailable(SageArcaneTowerNodeEntity node) {
        if (server == null || node.m_9236_().m_7654_() != server || node.towerId() == null)
            return false;
        var snapshot = prefabs.snapshot(node.towerId());
        return snapshot != null && snapshot.available() && bound(node, snapshot) &&
                !destroyed(node, snapshot);
    }

    /**
     * Returns false quietly for unbound or destroyed nodes and for stopping towers. A node that
     * fails m_6084_ or has reached its expiresAt against m_46467_ stops the whole tower.
     */
    public boolean reconcileNode(SageArcaneTowerNodeEntity node) {
        if (server == null || node.m_9236_().m_7654_() != server || node.towerId() == null)
            return false;
        var snapshot = prefabs.nodeSnapshot(node.towerId());
        if (snapshot == null || !bound(node, snapshot)) return false;
        if (destroyed(node, snapshot)) return false;
        if (snapshot.state() == EncounterPrefabJournal.State.STOPPING ||
                snapshot.state() == EncounterPrefabJournal.State.STOPPED) return false;
        if (!node.m_6084_() || node.expiresAt() <= node.m_9236_().m_46467_()) {
            stopForNodeFailure(snapshot.request(), "Tower node dead or expired");
            return false;
        }
        return true;
    }

    /**
     * Defers the stop to the next tick and records the request, so tick can confirm the tower was
     * not replaced in between.
     */
    public void queueDismiss(SageArcaneTowerNodeEntity node) {
        if (server == null || !server.m_18695_() ||
                node.m_9236_().m_7654_() != server ||
                node.towerId() == null) return;
        var snapshot = prefabs.snapshot(node.towerId());
        if (snapshot != null && bound(node, snapshot))
            pendingDismiss.putIfAbsent(node.towerId(), snapshot.request());
    }

    /**
     * Unlike queueDismiss, this stops the tower immediately, but only when the node is bound to
     * the current snapshot.
     */
    public void stopForNode(SageArcaneTowerNodeEntity node, String reason) {
        if (server == null || node.m_9236_().m_7654_() != server || node.towerId() == null)
            return;
        var snapshot = prefabs.snapshot(node.towerId());
        if (snapshot != null && bound(node, snapshot)) stopForNodeFailure(snapshot, reason);
    }

    /**
     * Snapshot and NodeSnapshot expose the same accessors, so both overloads delegate to one
     * check.
     */
    private boolean bound(SageArcaneTowerNodeEntity node, EncounterPrefabService.Snapshot snapshot) {
        return bound(node, snapshot.request(), snapshot.core(), snapshot.orb(),
                snapshot.coreEntityId(),
                snapshot.orbEntityId(), snapshot.weakPoints());
    }

    private boolean bound(SageArcaneTowerNodeEntity node,
            EncounterPrefabService.NodeSnapshot snapshot) {
        return bound(node, snapshot.request(), snapshot.core(), snapshot.orb(),
                snapshot.coreEntityId(),
                snapshot.orbEntityId(), snapshot.weakPoints());
    }

    /**
     * Every role needs a bound core id. A weak point must equal one binding's entity id and pass
     * matchesWeakPoint with that binding's anchor. A core or orb must equal its expected id and
     * match the corresponding anchor.
     */
    private boolean bound(SageArcaneTowerNodeEntity node, EncounterPrefabRequest request,
            BlockPos coreAnchor, @Nullable BlockPos orbAnchor, @Nullable UUID coreEntityId,
            @Nullable UUID orbEntityId, List<EncounterPrefabNode.Binding> weakPoints) {
        if (node.role() == SageArcaneTowerNodeEntity.Role.WEAK_POINT)
            return coreEntityId != null && weakPoints.stream().anyMatch(point -> node.m_20148_()
                    .equals(point.entityId()) &&
                    node.matchesWeakPoint(request, coreEntityId, point.anchor()));
        boolean core = node.role() == SageArcaneTowerNodeEntity.Role.CORE;
        var expected = core ? coreEntityId : orbEntityId;
        var anchor = core ? coreAnchor : orbAnchor;
        return expected != null && anchor != null && coreEntityId != null &&
                expected.equals(node.m_20148_()) &&
                node.matchesEncounter(request, coreEntityId, core, anchor);
    }

    /**
     * Either verifies and updates nodes already bound in the journal, or spawns and records a
     * fresh set when none are bound. Every failure stops the tower through stopForNodeFailure.
     */
    private void reconcileActive(EncounterPrefabService.Snapshot snapshot) {
        var level = level(snapshot.request());
        // Waits without stopping until both the core and orb positions pass m_46805_.
        if (level == null || !level.m_46805_(snapshot.core()) ||
                !level.m_46805_(snapshot.orb())) return;
        var coreId = snapshot.coreEntityId();
        var orbId = snapshot.orbEntityId();
        boolean weakPointsBound = snapshot.weakPoints().stream()
                .allMatch(point -> point.entityId() != null);
        boolean anyWeakPointBound = snapshot.weakPoints().stream().anyMatch(
                point -> point.entityId() != null);
        // The journal must bind either everything or nothing. Core and orb ids go together, all
        // weak points are bound when they are, and none are bound when they are not. A core id
        // with a null orb id, for example, stops the tower.
        if ((coreId == null) != (orbId == null) ||
                coreId != null && !weakPointsBound || coreId == null && anyWeakPointBound) {
            stopForNodeFailure(snapshot, "Tower node journal is only partially bound");
            return;
        }
        if (coreId != null) {
            int mask;
            try {
                mask = prefabs.reconcileStructure(snapshot.request().towerId());
            } catch (IOException failure) {
                stopForNodeFailure(snapshot, "Structural loss could not be persisted");
                return;
            }
            var ids = nodeIds(snapshot);
            var loaded = new ArrayList<SageArcaneTowerNodeEntity>();
            // Bit i of the mask marks node i (core, orb, weak points) as structurally destroyed.
            for (int i = 0; i < ids.size(); i++) {
                var entity = level.m_8791_(ids.get(i));
                // Destroyed slots need no live entity. A bound one that is still present is kept
                // so it receives damage and is removed below.
                if ((mask & 1 << i) != 0) {
                    if (entity instanceof SageArcaneTowerNodeEntity node && bound(node, snapshot))
                        loaded.add(node);
                    continue;
                }
                // A missing player node causes an early return without stopping, which leaves the
                // remaining ids and activation for a later pass. The counter increments only when
                // every anchor passes m_143340_, and the tower stops on the 200th counted pass.
                if (entity == null && PlayerArcaneTowers.isPlayerTower(snapshot.request())) {
                    if (level.m_143340_(snapshot.core()) &&
                            level.m_143340_(snapshot.orb()) &&
                            snapshot.weakPoints().stream().allMatch(point -> level.m_143340_(point.anchor())) && missingPlayerNodes.merge(snapshot.request().towerId(), 1, Integer::sum) >= 200)
                        stopForNodeFailure(snapshot, "Persisted player tower node missing after entity load grace");
                    return;
                }
                if (!(entity instanceof SageArcaneTowerNodeEntity node) ||
                        !node.m_6084_() || !bound(node, snapshot)) {
                    stopForNodeFailure(snapshot, "Unrecorded tower node loss or invalid binding");
                    return;
                }
                loaded.add(node);
            }
            // Reaching here means every live slot was present, so the grace counter restarts.
            missingPlayerNodes.remove(snapshot.request().towerId());
            var oldCore = level.m_8791_(coreId) instanceof SageArcaneTowerNodeEntity existing ?
                    existing : null;
            // Every loaded node, including the core itself, is prepared from the current core
            // entity before the damage check.
            for (var node : loaded)
                if (oldCore != null) node.prepareSharedHealth(oldCore);
            if (loaded.stream().anyMatch(node -> !node.structuralDamageConsistent(mask))) {
                stopForNodeFailure(snapshot, "Node structural debt exceeds durable journal");
                return;
            }
            // Player towers cap health at the configured tower health times their strength, so 100
            // at strength 1.5 caps at 150. Other towers use debugCoreHealth.
            float healthCap = PlayerArcaneTowers.isPlayerTower(snapshot.request()) ?
                    Config.read(Config.SPELLS.arcaneTowerHealth).floatValue() *
                            players.strength(snapshot.request()) : debugCoreHealth;
            // Shared health is the lowest of each node's current and maximum health. If no node
            // was loaded it stays infinite, which the check below treats as depleted.
            float health = Float.POSITIVE_INFINITY;
            for (var node : loaded) {
                var maximum = node.m_21051_(Attributes.f_22276_);
                if (maximum != null && maximum.m_22115_() > healthCap)
                    maximum.m_22100_(healthCap);
                node.applyStructuralDamage(mask);
                health = Math.min(health, Math.min(node.m_21223_(), node.m_21233_()));
            }
            // 63 sets bits 0 through 5, meaning the core, the orb and the first four weak points
            // are all destroyed.
            if (mask == 63 || !Float.isFinite(health) ||
                    health <= 0.0F) {
                stopForNodeFailure(snapshot, "Tower shared health depleted by structural loss");
                return;
            }
            // Every node receives the same health first, and destroyed ones then stop attacking
            // and are removed with m_146870_.
            for (var node : loaded) {
                node.mirrorSharedHealth(health, mask);
                if (destroyed(node, snapshot)) {
                    node.stopAttack();
                    node.stopPlayerAttack();
                    node.m_146870_();
                }
            }
            if (snapshot.state() == EncounterPrefabJournal.State.BUILDING)
                activateNodes(snapshot);
            return;
        }
        // The spawn path uses debugCoreHealth as node health, so it needs a configured policy.
        if (debugCoreHealth <= 0.0F) {
            stopForNodeFailure(snapshot, "Tower node policy is not configured");
            return;
        }
        // Every node receives newCoreId as its shared core id. The journal learns these ids only
        // through attachNodeIds below.
        var newCoreId = UUID.randomUUID();
        var newOrbId = UUID.randomUUID();
        var weakPointIds = snapshot.weakPoints().stream().map(point -> UUID.randomUUID()).toList();
        var nodes = new java.util.ArrayList<SageArcaneTowerNodeEntity>(6);
        nodes.add(createNode(level, snapshot, SageArcaneTowerNodeEntity.Role.CORE, snapshot.core(),
                newCoreId,
                newCoreId));
        nodes.add(
                createNode(level, snapshot, SageArcaneTowerNodeEntity.Role.ORB, snapshot.orb(),
                        newOrbId,
                        newCoreId));
        for (int i = 0; i < snapshot.weakPoints().size(); i++)
            nodes.add(createNode(level, snapshot, SageArcaneTowerNodeEntity.Role.WEAK_POINT,
                    snapshot.weakPoints().get(i).anchor(), weakPointIds.get(i), newCoreId));
        // Any null node, a collision reported by m_186434_, bounds the prefab service refuses, or
        // a failed m_6857_ check rejects the whole set. Each created node is discarded.
        if (nodes.stream().anyMatch(
                node -> node == null || level.m_186434_(node, node.m_20191_())
                        .iterator().hasNext() || !prefabs.nodeBoundsAllowed(
                        snapshot.request().towerId(),
                        node.m_20191_()) || !level.m_6857_()
                        .m_61935_(node.m_20191_()))) {
            nodes.stream().filter(Objects::nonNull).forEach(Entity::m_146870_);
            stopForNodeFailure(snapshot, "Tower node anchor collision or border rejected");
            return;
        }
        try {
            // Identities are persisted before any entity is added, so a rejected or failed write
            // leaves no live nodes behind.
            if (!prefabs.attachNodeIds(snapshot.request().towerId(), newCoreId, newOrbId,
                    weakPointIds)) {
                nodes.forEach(Entity::m_146870_);
                stopForNodeFailure(snapshot, "Tower node identity commit rejected");
                return;
            }
        } catch (IOException failure) {
            nodes.forEach(Entity::m_146870_);
            stopForNodeFailure(snapshot, "Tower node identity could not be persisted");
            return;
        }
        // anyMatch stops at the first refused node. The rest are never added, and then every node
        // is discarded.
        if (nodes.stream().anyMatch(node -> !level.m_7967_(node))) {
            nodes.forEach(Entity::m_146870_);
            stopForNodeFailure(snapshot, "Tower node admission failed");
            return;
        }
        activateNodes(snapshot);
    }

    /**
     * Returns null when m_20615_ creates nothing. The node takes the given id through m_20084_ and
     * uses debugCoreHealth. PlayerArcaneTowers may reconfigure it before it is positioned from its
     * anchor and role.
     */
    @Nullable private SageArcaneTowerNodeEntity createNode(ServerLevel level,
            EncounterPrefabService.Snapshot snapshot, SageArcaneTowerNodeEntity.Role role,
            BlockPos anchor, UUID nodeId, UUID coreId) {
        var node = ModEntities.SAGE_ARCANE_TOWER_NODE.get().m_20615_(level);
        if (node == null) return null;
        node.m_20084_(nodeId);
        node.configure(snapshot.request().towerId(), snapshot.request().ownerId(),
                snapshot.request().phaseId(), role, snapshot.request().expiresAtGameTime(), coreId,
                debugCoreHealth);
        node.configureMode(snapshot.request().mode());
        if (players != null) players.configureCore(node, snapshot.request());
        node.m_20219_(SageArcaneTowerGeometry.nodePosition(anchor, role));
        return node;
    }

    /**
     * Order is core, orb, then weak points, matching the bit indices of the destroyed mask. Null
     * ids are kept so the indices stay aligned.
     */
    private static List<UUID> nodeIds(EncounterPrefabService.Snapshot snapshot) {
        var ids = new java.util.ArrayList<UUID>();
        ids.add(snapshot.coreEntityId());
        ids.add(snapshot.orbEntityId());
        snapshot.weakPoints().forEach(point -> ids.add(point.entityId()));
        return ids;
    }

    private static List<UUID> nodeIds(EncounterPrefabService.NodeSnapshot snapshot) {
        var ids = new java.util.ArrayList<UUID>();
        ids.add(snapshot.coreEntityId());
        ids.add(snapshot.orbEntityId());
        snapshot.weakPoints().forEach(point -> ids.add(point.entityId()));
        return ids;
    }

    /**
     * A node whose id is not in the list counts as destroyed. Otherwise bit index is tested, so
     * the first weak point at index 2 checks bit 4.
     */
    private boolean destroyed(SageArcaneTowerNodeEntity node,
            EncounterPrefabService.NodeSnapshot snapshot) {
        int index = nodeIds(snapshot).indexOf(node.m_20148_());
        return index < 0 || (prefabs.destroyedNodes(snapshot.request().towerId()) &
                1 << index) != 0;
    }

    private boolean destroyed(SageArcaneTowerNodeEntity node,
            EncounterPrefabService.Snapshot snapshot) {
        int index = nodeIds(snapshot).indexOf(node.m_20148_());
        return index < 0 || (prefabs.destroyedNodes(snapshot.request().towerId()) &
                1 << index) != 0;
    }

    /**
     * Returns the first live, bound, undestroyed node in the order core, orb, weak points. When
     * the core is destroyed, the orb takes over as carrier.
     */
    @Nullable public SageArcaneTowerNodeEntity healthCore(UUID towerId) {
        var snapshot = prefabs.nodeSnapshot(towerId);
        if (snapshot == null || snapshot.state() == EncounterPrefabJournal.State.STOPPING ||
                snapshot.state() == EncounterPrefabJournal.State.STOPPED)
            return null;
        var level = level(snapshot.request());
        if (level == null) return null;
        for (var id : nodeIds(snapshot)) {
            if (id != null && level.m_8791_(id) instanceof SageArcaneTowerNodeEntity node &&
                    node.m_6084_() && bound(node, snapshot) && !destroyed(node, snapshot))
                return node;
        }
        return null;
    }

    /**
     * Copies the carrier's health and the current destroyed mask to every bound node, destroyed
     * ones included.
     */
    private void mirrorHealth(SageArcaneTowerNodeEntity carrier) {
        var snapshot = prefabs.snapshot(carrier.towerId());
        if (snapshot == null) return;
        int mask = prefabs.destroyedNodes(carrier.towerId());
        for (var id : nodeIds(snapshot)) {
            if (id != null && carrier.m_9236_() instanceof ServerLevel level &&
                    level.m_8791_(id) instanceof SageArcaneTowerNodeEntity node &&
                    bound(node, snapshot)) {
                node.prepareSharedHealth(carrier);
                node.applyStructuralDamage(mask);
                node.mirrorSharedHealth(carrier.m_21223_(), mask);
            }
        }
    }

    public void reportAcceptedHit(SageArcaneTowerNodeEntity core) {
        reportAcceptedHit(core, core);
    }

    /**
     * Only the current health carrier may report. Every bound node gets entity event 70, and the
     * origin also gets 72 when it is live, in the same level, part of this tower and bound. The
     * snapshot cannot be null here because nodeAvailable already required it.
     */
    public void reportAcceptedHit(SageArcaneTowerNodeEntity core,
            SageArcaneTowerNodeEntity origin) {
        if (!nodeAvailable(core) || healthCore(core.towerId()) != core) return;
        mirrorHealth(core);
        var snapshot = prefabs.snapshot(core.towerId());
        var level = (ServerLevel) core.m_9236_();
        var ids = new java.util.ArrayList<UUID>();
        ids.add(snapshot.coreEntityId());
        ids.add(snapshot.orbEntityId());
        snapshot.weakPoints().forEach(point -> ids.add(point.entityId()));
        for (var id : ids) {
            if (id != null && level.m_8791_(id) instanceof SageArcaneTowerNodeEntity node &&
                    bound(node, snapshot)) level.m_7605_(node, (byte) 70);
        }
        if (origin.m_9236_() == level && origin.m_6084_() && !origin.m_213877_() &&
                ids.contains(origin.m_20148_()) && bound(origin, snapshot)) level.m_7605_(origin,
                (byte) 72);
    }

    /**
     * Both a refused activation and a persistence failure stop the tower.
     */
    private void activateNodes(EncounterPrefabService.Snapshot snapshot) {
        try {
            if (!prefabs.activateTowerNodes(
                    snapshot.request().towerId())) stopForNodeFailure(snapshot,
                    "Tower node activation rejected");
        } catch (IOException failure) {
            stopForNodeFailure(snapshot, "Tower node activation persistence failed");
        }
    }

    /**
     * A looser check than bound: it compares role, tower, owner, phase and dimension without ids
     * or anchors. It is used when removing nodes, where the journal may already be stopping.
     */
    private boolean valid(SageArcaneTowerNodeEntity node, EncounterPrefabService.Snapshot snapshot,
            SageArcaneTowerNodeEntity.Role role) {
        return node.role() == role && snapshot.request().towerId().equals(node.towerId()) &&
                snapshot.request().ownerId().equals(node.ownerId()) &&
                snapshot.request().phaseId().equals(node.phaseId()) &&
                node.m_9236_().m_46472_().m_135782_()
                        .equals(snapshot.request().dimension());
    }

    /**
     * A SUMMON tower first stops the owner's tower squad. The orb's attack is stopped before the
     * orb is removed.
     */
    private void discardNodes(@Nullable EncounterPrefabService.Snapshot snapshot) {
        if (snapshot == null) return;
        var level = level(snapshot.request());
        if (level == null) return;
        if (snapshot.request().mode().equals("SUMMON") && level.m_8791_(
                snapshot.request().ownerId()) instanceof
                SageEntity sage) sage.statueSummons().stopTowerSquad(snapshot.request().towerId());
        if (snapshot.coreEntityId() != null) {
            var entity = level.m_8791_(snapshot.coreEntityId());
            if (entity instanceof SageArcaneTowerNodeEntity node &&
                    valid(node, snapshot,
                            SageArcaneTowerNodeEntity.Role.CORE)) node.m_146870_();
        }
        if (snapshot.orbEntityId() != null) {
            var entity = level.m_8791_(snapshot.orbEntityId());
            if (entity instanceof SageArcaneTowerNodeEntity node &&
                    valid(node, snapshot,
                            SageArcaneTowerNodeEntity.Role.ORB)) {
                node.stopAttack();
                node.m_146870_();
            }
        }
        for (var point : snapshot.weakPoints()) {
            var entity = point.entityId() == null ? null : level.m_8791_(point.entityId());
            if (entity instanceof SageArcaneTowerNodeEntity node &&
                    valid(node, snapshot,
                            SageArcaneTowerNodeEntity.Role.WEAK_POINT)) node.m_146870_();
        }
    }

    private void stopForNodeFailure(EncounterPrefabService.Snapshot snapshot, String reason) {
        stopForNodeFailure(snapshot.request(), reason);
    }

    /**
     * When persisting the stop fails, the error is logged, and protection and nodes are still torn
     * down using whatever snapshot the prefab service now holds.
     */
    private void stopForNodeFailure(EncounterPrefabRequest request, String reason) {
        try {
            stopTower(request, reason);
        } catch (IOException failure) {
            LOGGER.error("Tower {} stop persistence failed; in-memory stop retained",
                    request.towerId(), failure);
            revokeProtection(prefabs.snapshot(request.towerId()));
            discardNodes(prefabs.snapshot(request.towerId()));
        }
    }

    /**
     * Null for a serverless service, or when m_129880_ returns nothing for the request's
     * dimension.
     */
    @Nullable private ServerLevel level(EncounterPrefabRequest request) {
        return server == null ? null : server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, request.dimension()));
    }
}

package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.entity.sage.tower.ArcaneTowerPlacement;
import com.renvivel.goeticlegacy.common.entity.sage.tower.ArcaneTowerVegetation;
import com.renvivel.goeticlegacy.common.entity.sage.tower.PlayerArcaneTowers;
import com.renvivel.goeticlegacy.common.entity.sage.tower.PlayerTowerBlockOwnership;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerTemplate;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageTowerStructure;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementOrder;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.storage.EncounterPrefabJournal;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureManifestCodec;
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateContentFreezer;
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateImportPendingException;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.common.prefab.world.ScopedMutationContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-thread runtime for encounter prefabs whose owners and sites are approved by a bound
 * Authority.
 */
public final class EncounterPrefabService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EncounterPrefabService.class);

    private final MinecraftServer server;
    private final PrefabJobRuntime runtime;
    private final EncounterPrefabJournal journal;
    /**
     * Template permits keyed by permit id. registerTemplate keeps the first permit for each id, so
     * prepareSite and commit always see the same permit for a template during this session.
     */
    private final Map<ResourceLocation, TemplatePermit> templates = new HashMap<>();
    /**
     * Maps deployment operation ids to journal instances. Filled by commit, recover and tick;
     * find(UUID) reads it, so the mutation and retraction hooks ignore any operation that was
     * never registered here.
     */
    private final EncounterExecutionIndex operationIndex = new EncounterExecutionIndex();
    /**
     * Per dimension, maps a packed long block position to the instance that recorded a write
     * there. externalMutation and suspendChunk use it to find tower writes without scanning the
     * journal; entries are added once a write intent is persisted and removed when that write is
     * invalidated, removed or dropped by a closing batch.
     */
    private final ConcurrentMap<ResourceLocation, ConcurrentMap<Long, EncounterPrefabJournal.Instance>> writeIndex
            = new ConcurrentHashMap<>();
    /**
     * Bound at most once per session; while null, prepareSite throws, ownerState reports UNLOADED
     * and siteAllowed fails.
     */
    @Nullable private Authority authority;
    /**
     * Non-null only for the duration of one mutator call inside mutateCleanupBatch, so
     * externalMutation can tell the retraction's own removal at that exact position apart from a
     * foreign change; a second cleanup is rejected while it is set.
     */
    @Nullable private CleanupMutation activeCleanup;
    /**
     * The single open mutation batch, or null. beforeMutation and afterMutation consult it to
     * accept pre-registered intents and to defer persistence until close.
     */
    @Nullable private MutationBatch activeMutationBatch;
    /**
     * In-flight owned cleanup state keyed by retraction id, kept across ticks between
     * advanceOwnedLayer, retractOwnedLayer, publishedOwnedLayer and suspendOwnedLayer.
     */
    private final Map<UUID, CleanupContinuation> cleanupContinuations = new HashMap<>();
    /**
     * Supplies the positions inside an encounter bounding box that siteAllowed walks on each
     * check.
     */
    private final EncounterSitePositions sitePositions = new EncounterSitePositions();
    /**
     * Upper limit on mutations per beginMutationBatch call, the chunk size of synchronous
     * retraction batches, and the largest budget advanceOwnedLayer handles itself.
     */
    public static final int MUTATION_BATCH_SIZE = 16;
    /**
     * Volatile because externalMutation and suspendChunk read and clear it without checkThread;
     * once false, nothing in this class sets it true again.
     */
    private volatile boolean healthy = true;

    /**
     * Only wires dependencies; the journal holds nothing until recover loads it from the runtime's
     * world root.
     */
    public EncounterPrefabService(MinecraftServer server, PrefabJobRuntime runtime) {
        this.server = server;
        this.runtime = runtime;
        this.journal = new EncounterPrefabJournal(runtime.worldRoot());
    }

    /**
     * Reloads the journal and rebuilds the in-memory indexes from it. An instance is re-registered
     * in operationIndex only when the runtime still knows its operation key and the instance
     * stored an operation id; only player towers have their CONFIRMED writes put back into
     * writeIndex, so other towers' positions are not watched by externalMutation after a reload.
     * Any IO or runtime failure leaves the service unhealthy with the journal left on disk.
     */
    public void recover() {
        try {
            journal.recover();
            for (EncounterPrefabJournal.Instance instance : journal.all()) {
                DeploymentOperationRecord operation = runtime.operations().getByKey(instance.request.operationKey());
                // An instance whose operation exists but whose id was never stored stays out of
                // the index here; tick adopts that operation and stops the instance.
                if (operation != null && instance.operationId != null) {
                    operationIndex.register(operation, instance);
                }
                if (PlayerArcaneTowers.isPlayerTower(instance.request)) {
                    for (Map.Entry<Long, EncounterPrefabJournal.Write> write : instance.writes.entrySet()) {
                        if (write.getValue().proof == EncounterPrefabJournal.Proof.CONFIRMED) {
                            writeIndex.computeIfAbsent(instance.request.dimension(), ignored -> new ConcurrentHashMap<>())
                                    .put(write.getKey(), instance);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException failure) {
            healthy = false;
            LOGGER.error("Encounter prefab disabled; journal retained", failure);
        }
    }

    /**
     * Binding the same Authority again is accepted; a different one throws. Passing null when
     * nothing is bound fails at requireNonNull after the identity check.
     */
    public void bindAuthority(Authority authority) {
        checkThread();
        if (this.authority != null && this.authority != authority) {
            throw new IllegalStateException("Encounter authority already bound");
        }
        this.authority = Objects.requireNonNull(authority);
    }

    /**
     * Re-registering an equal permit is a no-op; record equality covers every component, so any
     * differing field for the same id throws.
     */
    public void registerTemplate(TemplatePermit permit) {
        checkThread();
        TemplatePermit previous = templates.putIfAbsent(permit.id(), permit);
        if (previous != null && !previous.equals(permit)) {
            throw new IllegalStateException("Template permit is immutable for this server session");
        }
    }

    /**
     * Checks a request against the current world without touching the journal.
     */
    public Result preflight(EncounterPrefabRequest request) {
        // Uses get instead of reserve, so a request never seen before leaves no journal entry. A
        // known tower id with a different request is a collision; a matching but cancelled
        // instance reports CANCELLED with its stored reason.
        checkThread();
        EncounterPrefabJournal.Instance existing = journal.get(request.towerId());
        if (existing != null) {
            if (!existing.request.equals(request)) {
                return result(Status.REJECTED, existing, "Cast identity collision");
            }
            if (existing.cancelled()) {
                return result(Status.CANCELLED, existing, existing.reason);
            }
        }
        // Runs the full site check; prepareSite may still store the normalized manifest in the
        // blob store. A pending template import maps to PENDING_CONTENT rather than REJECTED, so
        // the caller can retry later.
        try {
            prepareSite(request);
            return new Result(Status.ACCEPTABLE, request.towerId(), null, "");
        } catch (TemplateImportPendingException pending) {
            return new Result(Status.PENDING_CONTENT, request.towerId(), null, pending.getMessage());
        } catch (IOException | RuntimeException failure) {
            return new Result(Status.REJECTED, request.towerId(), null, failure.getMessage());
        }
    }

    /**
     * Admission is ordered so each stage is journaled before the next: reserve, prepare site,
     * check Authority, find or create the blueprint, persist site facts, prepare the operation,
     * persist its id, move the blueprint to deployment, recheck the owner, then mark BUILDING. Any
     * failure after reserve stops the instance with an "Admission failed" reason and persists it.
     */
    public Result commit(EncounterPrefabRequest request) throws IOException {
        checkThread();
        if (!healthy) {
            return new Result(Status.REJECTED, request.towerId(), null, "Journal unavailable");
        }
        // reserve returns the instance for this tower id; a repeated commit after an operation id
        // was stored returns ACCEPTED without submitting a second operation.
        EncounterPrefabJournal.Instance instance = journal.reserve(request);
        if (instance.cancelled()) return result(Status.CANCELLED, instance, instance.reason);
        if (instance.operationId != null) return result(Status.ACCEPTED, instance, "Existing operation; no second submission");
        try {
            PreparedSite site = prepareSite(request);
            // Authority consent is asked only after prepareSite has verified the site, so
            // mayCommit always sees a request whose site checks passed.
            if (authority == null || !authority.mayCommit(site.level, request)) throw new IOException("S0 unique release has not been consumed");
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(site.level);
            BlueprintRecord blueprint = registry.get(request.blueprintId());
            // A missing blueprint is created READY with system traits and the prepared manifest; a
            // create collision aborts admission.
            if (blueprint == null) {
                blueprint = new BlueprintRecord(request.blueprintId(), BlueprintLifecycle.READY,
                        site.manifest, "Encounter tower (server permit)", request.ownerId(),
                        null, 0L, null, BlueprintTraits.system());
                if (!registry.create(blueprint)) throw new IOException("Blueprint create collision");
            }
            // An existing blueprint is accepted only if it is still READY, system-origin, owned by
            // the same owner and holds exactly this manifest.
            if (blueprint.lifecycle() != BlueprintLifecycle.READY || blueprint.traits().origin() != BlueprintOrigin.SYSTEM
                    || !request.ownerId().equals(blueprint.ownerId()) || !blueprint.structure().equals(site.manifest)) {
                throw new IOException("Encounter blueprint identity changed");
            }
            // Site facts are saved before the operation is prepared. If the server stops after
            // prepare but before the operation id is saved, tick later finds an operation with no
            // stored id and stops the instance instead of resubmitting.
            instance.manifestHash = site.manifest.blobId();
            instance.corePosition = site.core.m_121878_();
            instance.orbPosition = site.orb == null ? null : site.orb.m_121878_();
            instance.weakPoints = site.weakPoints.stream()
                    .map(anchor -> new EncounterPrefabNode.Binding(anchor, null)).toList();
            instance.requiredBlocks = site.blocks.size();
            persist(instance);

            // Prepares the deployment with a zero soul settlement, no one-use consumption,
            // check-then-overwrite placement, the light visual tier and a build speed derived from
            // the tower id. Boss and player towers use the "sage_arcane_tower" job type; all
            // others use "prefab_default".
            var prepared = runtime.manifestPreparer().prepare(
                    request.operationKey(), request.blueprintId(), request.ownerId(),
                    request.dimension(), site.manifest, site.transform, blueprint.revision(),
                    new SoulSettlement(request.towerId(), 0), false,
                    com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy.CHECK_THEN_OVERWRITE,
                    SageArcaneTowerTemplate.isBossContent(request.templateId(), request.templateHash())
                            || PlayerArcaneTowers.isPlayerTower(request) ? "sage_arcane_tower"
                            : "prefab_default",
                    templates.get(request.templateId()).executionProfile(request.towerId()),
                    PrefabVisualTier.LIGHT);
            DeploymentOperationRecord operation = prepared.operation();
            // prepare may hand back an operation already stored under this key, so every identity
            // field, the PREPARED phase, the blueprint revision, the zero settlement and the
            // one-use flag must match what this admission asked for.
            if (!operation.blueprintId().equals(request.blueprintId())
                    || !operation.actorId().equals(request.ownerId())
                    || !operation.dimension().equals(request.dimension())
                    || !operation.manifest().equals(site.manifest)
                    || !operation.transform().equals(site.transform)
                    || operation.phase() != DeploymentOperationPhase.PREPARED
                    || operation.expectedBlueprintRevision() != blueprint.revision()
                    || operation.soulSettlement().delta() != 0
                    || operation.consumeOneUse()) {
                throw new IOException("Existing operation identity/phase collision");
            }
            // The operation id is indexed and persisted before the blueprint compare-and-set, so a
            // later failure still leaves the instance linked to its operation for retraction.
            instance.operationId = prepared.operation().operationId();
            operationIndex.register(prepared.operation(), instance);
            persist(instance);
            // The compare-and-set is keyed on the revision read above; if the blueprint changed in
            // between, admission fails instead of overwriting it.
            if (!registry.compareAndSet(blueprint.revision(), blueprint.beginDeployment(instance.operationId))) {
                throw new IOException("Encounter blueprint CAS rejected");
            }
            // The owner is checked once more at the end, since blueprint and operation work
            // happened after prepareSite's owner check.
            if (ownerState(instance) != OwnerState.VALID) throw new IOException("Owner invalid at admission commit");
            instance.state = EncounterPrefabJournal.State.BUILDING;
            persist(instance);
            return result(Status.ACCEPTED, instance, "");
        } catch (TemplateImportPendingException pending) {
            return result(Status.PENDING_CONTENT, instance, pending.getMessage());
        } catch (IOException | RuntimeException failure) {
            instance.stop("Admission failed: " + failure.getMessage());
            persist(instance);
            return result(Status.REJECTED, instance, instance.reason);
        }
    }

    /**
     * Obtains the instance with reserve, the same call commit uses, then stops it and persists,
     * and returns the resulting snapshot.
     */
    public Snapshot stop(EncounterPrefabRequest request, String reason) throws IOException {
        checkThread();
        EncounterPrefabJournal.Instance instance = journal.reserve(request);
        instance.stop(reason);
        persist(instance);
        return snapshot(request.towerId());
    }

    /**
     * Returns raw stored node positions and ids with none of snapshot's health, owner or content
     * checks.
     */
    @Nullable
    public NodeSnapshot nodeSnapshot(UUID towerId) {
        checkThread();
        EncounterPrefabJournal.Instance instance = journal.get(towerId);
        if (instance == null) {
            return null;
        }
        return new NodeSnapshot(instance.request, instance.state,
                BlockPos.m_122022_(instance.corePosition),
                instance.orbPosition == null ? null : BlockPos.m_122022_(instance.orbPosition), instance.coreEntityId,
                instance.orbEntityId, instance.weakPoints);
    }

    /**
     * Reads only journal and runtime state plus live world checks, and never writes the journal.
     */
    @Nullable
    public Snapshot snapshot(UUID towerId) {
        checkThread();
        EncounterPrefabJournal.Instance instance = journal.get(towerId);
        if (instance == null) return null;
        // Ready for node attachment only when healthy, BUILDING or ACTIVE, the operation with the
        // stored id has completed (with or without exceptions), the owner is VALID, the site is
        // still allowed and every required write verifies in the world.
        boolean deploymentReady = healthy && (instance.state == EncounterPrefabJournal.State.BUILDING
                || instance.state == EncounterPrefabJournal.State.ACTIVE)
                && completedOperation(instance)
                && ownerState(instance) == OwnerState.VALID && siteAllowed(instance)
                && verifiedContents(instance);
        // Available additionally requires ACTIVE state and every surviving node entity verified.
        boolean available = deploymentReady && instance.state == EncounterPrefabJournal.State.ACTIVE
                && nodesVerified(instance);
        // Conflicts are writes in INVALID proof, positions cleanup will leave in place.
        long conflicts = instance.writes.values().stream().filter(write -> write.proof == EncounterPrefabJournal.Proof.INVALID).count();
        return new Snapshot(instance.request, instance.state, instance.operationId, instance.manifestHash,
                BlockPos.m_122022_(instance.corePosition),
                instance.orbPosition == null ? null : BlockPos.m_122022_(instance.orbPosition),
                instance.coreEntityId, instance.orbEntityId, deploymentReady, available, conflicts,
                instance.reason, instance.weakPoints);
    }

    public List<Snapshot> snapshots() {
        checkThread();
        return journal.all().stream().filter(instance -> instance.state != EncounterPrefabJournal.State.STOPPED)
                .map(instance -> snapshot(instance.request.towerId())).toList();
    }

    /**
     * True only when the instance is healthy, active, not cancelled, matches the request,
     * operation and dimension, the position is loaded, the owner is valid and the nodes verify,
     * and the journal holds a write at the position whose eligibleCleanup accepts the current
     * state's NBT and m_7702_ presence.
     */
    public boolean ownsUnmodifiedBlock(ServerLevel level, EncounterPrefabRequest request,
                                       UUID operationId, BlockPos position) {
        checkThread();
        EncounterPrefabJournal.Instance instance = journal.get(request.towerId());
        if (!(healthy && instance != null && !instance.cancelled()
                && instance.state == EncounterPrefabJournal.State.ACTIVE
                && instance.request.equals(request) && operationId != null
                && operationId.equals(instance.operationId)
                && request.dimension().equals(level.m_46472_().m_135782_())
                && level.m_46805_(position) && ownerState(instance) == OwnerState.VALID
                && nodesVerified(instance))) {
            return false;
        }
        EncounterPrefabJournal.Write write = instance.writes.get(position.m_121878_());
        return write != null
                && write.eligibleCleanup(NbtUtils.m_129202_(level.m_8055_(position)), level.m_7702_(position) != null);
    }

    public record OwnedSurface(BlockPos position, BlockState state) {}

    /**
     * The limit must be 1 to 256. An instance with more writes than the limit yields an empty list
     * rather than a truncated one: 300 writes with a limit of 256 returns nothing.
     */
    public List<OwnedSurface> ownedSurface(ServerLevel level, EncounterPrefabRequest request,
                                           UUID operationId, int limit) {
        checkThread();
        if (limit <= 0 || limit > 256) {
            throw new IllegalArgumentException("Invalid visual surface limit");
        }
        EncounterPrefabJournal.Instance instance = journal.get(request.towerId());
        if (!healthy || instance == null || instance.cancelled()
                || instance.state != EncounterPrefabJournal.State.ACTIVE
                || !instance.request.equals(request) || operationId == null
                || !operationId.equals(instance.operationId)
                || !request.dimension().equals(level.m_46472_().m_135782_())
                || instance.writes.size() > limit
                || ownerState(instance) != OwnerState.VALID || !nodesVerified(instance)) {
            return List.of();
        }
        ArrayList<OwnedSurface> cells = new ArrayList<>();
        // Only CONFIRMED writes in loaded positions count, and positions where m_60795_ is true
        // for the current state are skipped even if eligibleCleanup would accept them.
        for (Map.Entry<Long, EncounterPrefabJournal.Write> entry : instance.writes.entrySet()) {
            BlockPos pos = BlockPos.m_122022_(entry.getKey());
            if (entry.getValue().proof == EncounterPrefabJournal.Proof.CONFIRMED && level.m_46805_(pos)) {
                BlockState state = level.m_8055_(pos);
                if (!state.m_60795_() && entry.getValue().eligibleCleanup(
                        NbtUtils.m_129202_(state), level.m_7702_(pos) != null)) {
                    cells.add(new OwnedSurface(pos, state));
                }
            }
        }
        return List.copyOf(cells);
    }

    /**
     * The cast selects the Predicate overload below, with a family that matches one template id.
     */
    public boolean hasUnclaimedOwnerReceipts(UUID ownerId, ResourceLocation templateId,
                                             Set<UUID> claimedTowerIds) {
        return hasUnclaimedOwnerReceipts(ownerId,
                (Predicate<EncounterPrefabRequest>) request -> request.templateId().equals(templateId),
                claimedTowerIds);
    }

    /**
     * True if any non-STOPPED instance of this owner in the family is missing from
     * claimedTowerIds. While unhealthy it returns true whatever the journal holds.
     */
    public boolean hasUnclaimedOwnerReceipts(UUID ownerId, Predicate<EncounterPrefabRequest> family,
                                             Set<UUID> claimedTowerIds) {
        checkThread();
        if (!healthy) {
            return true;
        }
        return journal.all().stream().anyMatch(instance ->
                instance.request.ownerId().equals(ownerId)
                        && family.test(instance.request)
                        && !claimedTowerIds.contains(instance.request.towerId())
                        && instance.state != EncounterPrefabJournal.State.STOPPED);
    }

    /**
     * Requests of every non-STOPPED instance, including SUSPENDED and cancelled ones still
     * retracting.
     */
    public List<EncounterPrefabRequest> reservedSites() {
        checkThread();
        return journal.all().stream().filter(instance -> instance.state != EncounterPrefabJournal.State.STOPPED)
                .map(instance -> instance.request).toList();
    }

    /**
     * Null when the tower is unknown, the request differs or the runtime has no operation under
     * its key; otherwise the box is the operation's transformed bounds widened to the weak point
     * anchors.
     */
    @Nullable
    public AABB recordedBounds(EncounterPrefabRequest request) {
        checkThread();
        EncounterPrefabJournal.Instance instance = journal.get(request.towerId());
        if (instance == null || !instance.request.equals(request)) {
            return null;
        }
        DeploymentOperationRecord operation = runtime.operations().getByKey(request.operationKey());
        if (operation == null) {
            return null;
        }
        return AABB.m_82321_(encounterBounds(operation.transform(), instance.weakPoints.stream()
                .map(EncounterPrefabNode.Binding::anchor).toList()));
    }

    /** Compiles a template into a node layout at the origin and checks the node hitboxes against it. */
    public ArcaneTowerPlacement.Layout towerLayout(TemplatePermit permit, ServerLevel level) throws IOException {
        // Uses the same manifest normalization as admission, so the layout matches what would be
        // deployed.
        checkThread();
        com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest manifest = towerManifest(permit, level);
        var transform = com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform.centered(
                BlockPos.f_121853_, net.minecraft.world.level.block.Rotation.NONE,
                net.minecraft.world.level.block.Rotation.NONE, net.minecraft.world.level.block.Mirror.NONE,
                manifest.size());
        // Collects every compiled block position with the transform centered at the origin, so
        // positions are relative to the placement point.
        java.util.ArrayList<BlockPos> positions = new java.util.ArrayList<>();
        for (var piece : manifest.pieces()) {
            CompoundTag nbt = runtime.blobs().get(piece.content());
            for (PlannedBlock block : com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler
                    .compileAllBlocks(nbt, piece, level.m_246945_(net.minecraft.core.registries.Registries.f_256747_),
                            transform)) {
                positions.add(block.worldPos());
            }
        }
        // requireNonNull here mirrors towerManifest, which already throws when the permit has no
        // orb anchor.
        ArcaneTowerPlacement.Layout layout = new ArcaneTowerPlacement.Layout(
                manifest.size(), positions, permit.localCore(), java.util.Objects.requireNonNull(permit.localOrb()),
                permit.localWeakPoints());
        // The declared box spans from the origin to origin plus manifest size.
        net.minecraft.world.phys.AABB declared = new net.minecraft.world.phys.AABB(BlockPos.f_121853_,
                BlockPos.f_121853_.m_121955_(manifest.size()));
        // Each node hitbox must lie inside the declared box on all six faces and must not
        // intersect the unit box of any compiled block position.
        for (net.minecraft.world.phys.AABB box : layout.nodeBoxes(BlockPos.f_121853_)) {
            if (box.f_82288_ < declared.f_82288_ || box.f_82291_ > declared.f_82291_
                    || box.f_82289_ < declared.f_82289_ || box.f_82292_ > declared.f_82292_
                    || box.f_82290_ < declared.f_82290_ || box.f_82293_ > declared.f_82293_) {
                throw new IOException("Tower node hitbox exceeds declared blueprint size");
            }
            if (positions.stream().anyMatch(pos -> box.m_82381_(new net.minecraft.world.phys.AABB(pos)))) {
                throw new IOException("Tower blueprint blocks obstruct a node hitbox");
            }
        }
        return layout;
    }

    /** Binds the core and orb node entity IDs to the tower. */
    public boolean attachNodeIds(UUID towerId, UUID coreEntityId, UUID orbEntityId) throws IOException {
        return attachNodeIds(towerId, coreEntityId, orbEntityId, List.of());
    }

    /** Binds the core, orb and weak point node entity IDs to the tower. */
    public boolean attachNodeIds(UUID towerId, UUID coreEntityId, UUID orbEntityId,
                                 List<UUID> weakPointIds) throws IOException {
        // Both node ids are required; the same id for core and orb is refused.
        checkThread();
        java.util.Objects.requireNonNull(coreEntityId);
        java.util.Objects.requireNonNull(orbEntityId);
        if (coreEntityId.equals(orbEntityId)) return false;
        EncounterPrefabJournal.Instance instance = journal.get(towerId);
        // Ids can be attached only while the tower snapshot is deployment ready, so the structure
        // must be complete and verified first.
        if (instance == null || instance.cancelled() || !snapshot(towerId).deploymentReady()) return false;
        // One id per recorded weak point anchor, and never more than four, matching the limit in
        // TemplatePermit.
        if (weakPointIds.size() != instance.weakPoints.size() || weakPointIds.size() > 4) {
            return false;
        }
        // All ids, core and orb included, must be distinct and non-null; a duplicate weak point id
        // refuses the attachment.
        java.util.HashSet<UUID> ids = new java.util.HashSet<>(java.util.List.of(coreEntityId, orbEntityId));
        for (UUID id : weakPointIds) {
            if (id == null || !ids.add(id)) return false;
        }
        // Re-sending exactly the ids already attached, in the same weak point order, is treated as
        // success without saving.
        if (coreEntityId.equals(instance.coreEntityId) && orbEntityId.equals(instance.orbEntityId)
                && weakPointIds.equals(instance.weakPoints.stream().map(EncounterPrefabNode.Binding::entityId).toList())) {
            return true;
        }
        // Once any node id is stored, a different set is refused; bindings are only ever filled
        // from empty.
        if (instance.coreEntityId != null || instance.orbEntityId != null
                || instance.weakPoints.stream().anyMatch(point -> point.entityId() != null)) {
            return false;
        }
        instance.coreEntityId = coreEntityId;
        instance.orbEntityId = orbEntityId;
        // Rebuilds the bindings index by index, keeping each anchor and pairing it with the id at
        // the same position in weakPointIds.
        instance.weakPoints = java.util.stream.IntStream.range(0, weakPointIds.size())
                .mapToObj(index -> new EncounterPrefabNode.Binding(
                        instance.weakPoints.get(index).anchor(), weakPointIds.get(index))).toList();
        persist(instance);
        return true;
    }

    /** Activates the tower only after settling vegetation next to the completed structure. */
    public boolean activateTowerNodes(UUID towerId) throws IOException {
        // Needs a deployment-ready snapshot and every node verified; an instance already ACTIVE
        // returns true without further work.
        checkThread();
        EncounterPrefabJournal.Instance instance = journal.get(towerId);
        if (instance == null || instance.cancelled() || !snapshot(towerId).deploymentReady()
                || !nodesVerified(instance)) {
            return false;
        }
        if (instance.state == EncounterPrefabJournal.State.ACTIVE) {
            return true;
        }
        DeploymentOperationRecord operation = runtime.operations().getByKey(instance.request.operationKey());
        // Vegetation is settled only until the structure is established; a missing operation or a
        // failed settlement leaves the instance inactive.
        if (!instance.structureEstablished && (operation == null || !settleTowerVegetation(instance, operation))) {
            return false;
        }
        // The journal instance decides whether activation takes; the instance is persisted only
        // when it does.
        if (!instance.activateCompleted(true, true)) {
            return false;
        }
        persist(instance);
        return true;
    }

    /**
     * The runtime's current operation for the key must carry the stored operation id, so a
     * replaced operation under the same key does not count as completed.
     */
    private boolean completedOperation(EncounterPrefabJournal.Instance instance) {
        DeploymentOperationRecord operation = runtime.operations().getByKey(instance.request.operationKey());
        return operation != null && instance.operationId != null
                && instance.operationId.equals(operation.operationId())
                && (operation.phase() == DeploymentOperationPhase.COMPLETED
                || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS);
    }

    /**
     * Node hitboxes may use the whole encounter box, weak point ring included. BoundingBox maxima
     * are inclusive block coordinates while an AABB reaches the far face, hence the +1.0: with
     * bounds maxX 10, a node box may extend to x 11.0.
     */
    public boolean nodeBoundsAllowed(UUID towerId, AABB nodeBounds) {
        checkThread();
        EncounterPrefabJournal.Instance instance = journal.get(towerId);
        if (instance == null || instance.cancelled()) return false;
        DeploymentOperationRecord operation = runtime.operations().getByKey(instance.request.operationKey());
        if (operation == null) return false;
        var bounds = encounterBounds(operation.transform(), instance.weakPoints.stream()
                .map(EncounterPrefabNode.Binding::anchor).toList());
        return nodeBounds.f_82288_ >= bounds.m_162395_() && nodeBounds.f_82291_ <= bounds.m_162399_() + 1.0D
                && nodeBounds.f_82289_ >= bounds.m_162396_() && nodeBounds.f_82292_ <= bounds.m_162400_() + 1.0D
                && nodeBounds.f_82290_ >= bounds.m_162398_() && nodeBounds.f_82293_ <= bounds.m_162401_() + 1.0D;
    }

    /**
     * Non-encounter operations are never held back. An encounter operation advances only for a
     * live, uncancelled instance in BUILDING or SUSPENDED state with a valid owner and an allowed
     * site.
     */
    public boolean canAdvance(DeploymentOperationRecord operation) {
        if (!isEncounterOperation(operation)) return true;
        if (!healthy) return false;
        EncounterPrefabJournal.Instance instance = find(operation);
        return instance != null && !instance.cancelled()
                && (instance.state == EncounterPrefabJournal.State.BUILDING
                || instance.state == EncounterPrefabJournal.State.SUSPENDED)
                && ownerState(instance) == OwnerState.VALID && siteAllowed(instance);
    }

    /**
     * Encounter operations are recognized solely by this key prefix.
     */
    public static boolean isEncounterOperation(DeploymentOperationRecord operation) {
        return operation.operationKey().startsWith("encounter_tower/");
    }

    /**
     * Walks every non-STOPPED instance once. Each instance's failure is caught on its own, stops
     * that instance and is logged, so one bad tower does not block the rest. The value returned is
     * the count in spent.
     */
    public int tick(int cleanupBudget) {
        checkThread();
        if (!healthy) return 0;
        int spent = 0;
        for (EncounterPrefabJournal.Instance instance : journal.all()) {
            if (instance.state == EncounterPrefabJournal.State.STOPPED) continue;
            try {
                EncounterPrefabJournal.State previousState = instance.state;
                DeploymentOperationRecord operation = runtime.operations().getByKey(instance.request.operationKey());
                // An operation found under the key with no stored id means admission stopped
                // between prepare and the id save; the operation is adopted for retraction and the
                // instance stopped, never resubmitted.
                if (operation != null && instance.operationId == null) {
                    instance.operationId = operation.operationId();
                    operationIndex.register(operation, instance);
                    instance.stop("Incomplete admission recovered; not resubmitted");
                    persist(instance);
                }
                if (!instance.cancelled()) {
                    OwnerState owner = ownerState(instance);
                    // INVALID owner stops the tower for good, while an unloaded owner or a site
                    // that is no longer allowed only suspends it until a later tick sees both
                    // valid again.
                    if (owner == OwnerState.INVALID) {
                        instance.stop("Owner/phase/capacity invalid or expired");
                    } else if (owner != OwnerState.VALID || !siteAllowed(instance)) {
                        instance.state = EncounterPrefabJournal.State.SUSPENDED;
                    } else if (!instance.structureEstablished && instance.writes.values().stream()
                            .anyMatch(write -> write.proof == EncounterPrefabJournal.Proof.INVALID)) {
                        instance.stop("Write ownership lost");
                    } else if (operation != null && operation.phase().terminal()) {
                        if (operation.phase() != DeploymentOperationPhase.COMPLETED
                                && operation.phase() != DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS
                                || !verifiedContents(instance)) {
                            instance.stop("Operation failed or required contents unverified");
                        } else {
                            // With verified nodes, vegetation must settle before activation or the
                            // tower waits as SUSPENDED. Without verified nodes, activateCompleted
                            // is still told the operation is done, but the state is forced back to
                            // BUILDING until nodes are attached.
                            boolean validNodes = nodesVerified(instance);
                            if (validNodes && !instance.structureEstablished && !settleTowerVegetation(instance, operation)) {
                                instance.state = EncounterPrefabJournal.State.SUSPENDED;
                            } else {
                                instance.activateCompleted(true, validNodes);
                                if (!validNodes) instance.state = EncounterPrefabJournal.State.BUILDING;
                            }
                        }
                    } else if (instance.operationId != null) {
                        instance.state = EncounterPrefabJournal.State.BUILDING;
                    }
                    // Saves only on a state change, so steady ticks do not rewrite the journal.
                    if (instance.state != previousState) {
                        persist(instance);
                    }
                }
                // Cancelled instances with an operation are stopped in the runtime and a
                // retraction is begun under the tower's retraction id, using the Authority's
                // retraction profile or the normal profile when unbound. Without an operation, an
                // instance with no writes goes straight to STOPPED.
                if (instance.cancelled()) {
                    persistReconciliation(instance);
                    if (operation != null) {
                        runtime.stopEncounterDeployment(operation);
                        runtime.beginEncounterRetraction(
                                runtime.operations().getByKey(instance.request.operationKey()),
                                retractionId(instance.request.towerId()), authority == null
                                        ? com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile.normal()
                                        : authority.retractionProfile());
                    } else if (instance.writes.isEmpty()) {
                        instance.state = EncounterPrefabJournal.State.STOPPED;
                        persist(instance);
                    }
                }
            } catch (IOException | RuntimeException failure) {
                instance.stop("Reconciliation pending: " + failure.getMessage());
                LOGGER.error("Tower {} reconciliation failed; no support", instance.request.towerId(), failure);
            }
        }
        return spent;
    }

    public boolean beforeMutation(ServerLevel level, UUID operationId,
                                  PrefabWorldMutator.BlockMutation mutation) {
        // Mutations from operations unknown to operationIndex are not encounter writes and pass
        // through.
        EncounterPrefabJournal.Instance instance = find(operationId);
        if (instance == null) {
            return true;
        }
        // Any failed gate refuses the mutation: unhealthy service, cancelled tower, owner not
        // valid, wrong dimension, no Authority, or a position the Authority will not let the tower
        // occupy.
        if (!healthy || instance.cancelled() || ownerState(instance) != OwnerState.VALID
                || !instance.request.dimension().equals(level.m_46472_().m_135782_())
                || authority == null || !authority.mayOccupy(level, instance.request, mutation.position())) {
            return false;
        }
        BlockPos position = mutation.position();
        EncounterPrefabJournal.Write existing = instance.writes.get(position.m_121878_());
        // A known position is allowed in two cases only: an INTENT that the open batch
        // pre-registered for this very write, with the same target and still writable (the attempt
        // is noted for close), or a CONFIRMED write whose target is already in the world with no
        // m_7702_ value, so applying it again changes nothing.
        if (existing != null) {
            if (existing.proof == EncounterPrefabJournal.Proof.INTENT && activeMutationBatch != null
                    && activeMutationBatch.instance == instance
                    && activeMutationBatch.writes.get(position.m_121878_()) == existing
                    && existing.target.equals(NbtUtils.m_129202_(mutation.target()))
                    && newWriteAllowed(level, mutation)) {
                activeMutationBatch.attempted.add(position.m_121878_());
                return true;
            }
            return existing.proof == EncounterPrefabJournal.Proof.CONFIRMED
                    && existing.target.equals(NbtUtils.m_129202_(mutation.target()))
                    && level.m_8055_(position).equals(mutation.target())
                    && level.m_7702_(position) == null;
        }
        // A new write is recorded as a journal intent and persisted before the mutation is
        // allowed, so a crash after the world change still leaves the position in the journal.
        if (!newWriteAllowed(level, mutation)) {
            return false;
        }
        instance.writes.put(position.m_121878_(),
                new EncounterPrefabJournal.Write(NbtUtils.m_129202_(mutation.target())));
        try {
            persist(instance);
            // The position is indexed only after the save succeeds; a failed save stops the tower
            // and refuses the mutation.
            writeIndex.computeIfAbsent(level.m_46472_().m_135782_(), ignored -> new ConcurrentHashMap<>())
                    .put(position.m_121878_(), instance);
            return true;
        } catch (IOException failure) {
            instance.stop("Write intent persistence failed");
            return false;
        }
    }

    /**
     * New writes may only replace states ArcaneTowerVegetation accepts, at positions with no
     * m_7702_ value, and may only place states for which both m_60795_ and m_155947_ are false,
     * carrying no block entity NBT.
     */
    private boolean newWriteAllowed(ServerLevel level, PrefabWorldMutator.BlockMutation mutation) {
        return ArcaneTowerVegetation.mayReplace(level.m_8055_(mutation.position()))
                && level.m_7702_(mutation.position()) == null
                && !mutation.target().m_60795_() && !mutation.target().m_155947_()
                && mutation.blockEntityNbt() == null;
    }

    @Nullable
    public MutationBatch beginMutationBatch(ServerLevel level, UUID operationId,
                                            List<PrefabWorldMutator.BlockMutation> mutations)
            throws IOException {
        // Returns null for operations that are not encounter ones or whose tower is cancelled or
        // unhealthy. Only one batch may be open, and it may hold at most MUTATION_BATCH_SIZE
        // mutations.
        checkThread();
        EncounterPrefabJournal.Instance instance = find(operationId);
        if (instance == null) return null;
        if (!healthy || instance.cancelled()) return null;
        if (activeMutationBatch != null) throw new IOException("Nested encounter mutation batch rejected");
        if (mutations.size() > MUTATION_BATCH_SIZE) throw new IOException("Oversized encounter mutation batch");
        MutationBatch batch = new MutationBatch(instance, level.m_46472_().m_135782_());
        // Each mutation passing every beforeMutation gate and not already journaled becomes a
        // pre-registered intent; skipped mutations fall back to beforeMutation's single-write
        // path.
        for (PrefabWorldMutator.BlockMutation mutation : mutations) {
            long position = mutation.position().m_121878_();
            if (!healthy || instance.cancelled() || ownerState(instance) != OwnerState.VALID
                    || !instance.request.dimension().equals(level.m_46472_().m_135782_())
                    || authority == null || !authority.mayOccupy(level, instance.request, mutation.position())
                    || instance.writes.containsKey(position) || batch.writes.containsKey(position)
                    || !newWriteAllowed(level, mutation)) {
                continue;
            }
            EncounterPrefabJournal.Write write = new EncounterPrefabJournal.Write(
                    NbtUtils.m_129202_(mutation.target()));
            batch.writes.put(position, write);
        }
        // All intents are saved in one journal write; on failure they are invalidated, the tower
        // stopped, the service marked unhealthy and the failure rethrown, with no batch left open.
        if (!batch.writes.isEmpty()) {
            instance.writes.putAll(batch.writes);
            try {
                persist(instance);
            } catch (IOException | RuntimeException failure) {
                batch.writes.values().forEach(write -> write.invalidate("Batch intent persistence failed"));
                instance.stop("Write intent persistence failed");
                healthy = false;
                throw failure;
            }
            ConcurrentMap<Long, EncounterPrefabJournal.Instance> indexed = writeIndex.computeIfAbsent(
                    batch.dimension, ignored -> new ConcurrentHashMap<>());
            batch.writes.keySet().forEach(key -> indexed.put(key, instance));
        }
        // The batch is made active even when nothing was pre-registered, so the caller must close
        // it before another batch can begin.
        activeMutationBatch = batch;
        return batch;
    }

    /**
     * One pre-registered group of writes for one instance; close settles every intent that the
     * mutator did not confirm.
     */
    public final class MutationBatch implements AutoCloseable {
        private final EncounterPrefabJournal.Instance instance;
        private final ResourceLocation dimension;
        /**
         * Insertion order keeps the caller's mutation order when writes are merged and persisted.
         */
        private final Map<Long, EncounterPrefabJournal.Write> writes = new LinkedHashMap<>();
        /**
         * Positions beforeMutation allowed through the intent path, so close knows the world may
         * already have been touched there.
         */
        private final Set<Long> attempted = new HashSet<>();
        private boolean closed;

        private MutationBatch(EncounterPrefabJournal.Instance instance, ResourceLocation dimension) {
            this.instance = instance;
            this.dimension = dimension;
        }

        @Override
        public void close() throws IOException {
            checkThread();
            if (closed) return;
            if (activeMutationBatch != this) throw new IllegalStateException("Encounter batch ownership changed");
            closed = true;
            activeMutationBatch = null;
            writes.forEach((position, write) -> {
                if (write.proof != EncounterPrefabJournal.Proof.INTENT) return;
                if (attempted.contains(position)) {
                    write.invalidate("Incomplete batch mutation; retained");
                } else {
                    instance.writes.remove(position, write);
                    ConcurrentMap<Long, EncounterPrefabJournal.Instance> indexed = writeIndex.get(dimension);
                    if (indexed != null) {
                        indexed.remove(position, instance);
                    }
                }
            });
            // An empty batch needs no save; otherwise one save covers every receipt, and a failure
            // invalidates all batch writes, stops the tower and marks the service unhealthy.
            if (writes.isEmpty()) return;
            try {
                persist(instance);
            } catch (IOException | RuntimeException failure) {
                writes.values().forEach(write -> write.invalidate("Batch receipt persistence failed"));
                instance.stop("Receipt failed");
                healthy = false;
                throw failure;
            }
        }
    }

    public void afterMutation(ServerLevel level, UUID operationId,
                              PrefabWorldMutator.BlockMutation mutation, boolean actuallyApplied) {
        // Only INTENT writes of encounter operations are settled here; later calls for the same
        // position are ignored.
        EncounterPrefabJournal.Instance instance = find(operationId);
        if (instance == null) return;
        EncounterPrefabJournal.Write write = instance.writes.get(mutation.position().m_121878_());
        if (write == null || write.proof != EncounterPrefabJournal.Proof.INTENT) return;
        // confirm receives whether the mutator reported applying the change, whether the world now
        // holds the target, and whether the position lacks an m_7702_ value.
        write.confirm(actuallyApplied, level.m_8055_(mutation.position()).equals(mutation.target()),
                level.m_7702_(mutation.position()) == null);
        // Confirmed player tower writes are also tagged in the world with the tower id, which
        // verifiedContents and cleanup later require.
        if (PlayerArcaneTowers.isPlayerTower(instance.request)
                && write.proof == EncounterPrefabJournal.Proof.CONFIRMED) {
            PlayerTowerBlockOwnership.set(level, mutation.position(), instance.request.towerId());
        }
        // Writes that belong to the open batch skip their save here; close persists them together.
        if (activeMutationBatch != null && activeMutationBatch.instance == instance
                && activeMutationBatch.writes.get(mutation.position().m_121878_()) == write) {
            // The batch is persisted once when it closes.
            return;
        }
        try {
            persist(instance);
        } catch (IOException failure) {
            write.invalidate("Write receipt persistence failed");
            instance.stop("Receipt failed");
        }
    }

    /**
     * Called for block changes anywhere; only positions indexed for a tower matter. An indexed
     * position reached off the server thread marks the service unhealthy instead of touching the
     * journal.
     */
    public void externalMutation(ServerLevel level, BlockPos position) {
        if (!healthy) {
            return;
        }
        ConcurrentMap<Long, EncounterPrefabJournal.Instance> indexed = writeIndex.get(level.m_46472_().m_135782_());
        if (indexed == null) return;
        EncounterPrefabJournal.Instance instance = indexed.get(position.m_121878_());
        if (instance == null) {
            return;
        }
        if (!server.m_18695_()) {
            healthy = false;
            return;
        }
        ScopedMutationContext.Scope scope = ScopedMutationContext.current();
        EncounterPrefabJournal.Write write = instance.writes.get(position.m_121878_());
        // Removed or already invalid writes need no tracking, so their index entry is dropped.
        if (write == null || write.proof == EncounterPrefabJournal.Proof.REMOVED
                || write.proof == EncounterPrefabJournal.Proof.INVALID) {
            indexed.remove(position.m_121878_());
            return;
        }
        // A scoped change by this tower's own deployment job at a covered position is its own
        // write and is ignored.
        if (scope != null && operationIndex.get(scope.jobId()) == instance
                && ScopedMutationContext.covers(level.m_46472_().m_135782_(), position)) {
            return; // Scoped mutation by this tower's own deployment job.
        }
        // The active cleanup may change its one position while that write is an INTENT; any other
        // scope or position falls through.
        if (activeCleanup != null && activeCleanup.instance == instance && scope != null
                && activeCleanup.retractionId.equals(scope.jobId())
                && activeCleanup.position.equals(position)
                && ScopedMutationContext.covers(level.m_46472_().m_135782_(), position)
                && write.proof == EncounterPrefabJournal.Proof.INTENT) {
            return;
        }
        // Every other change invalidates the write, even if it sets the same material, clears
        // player tower ownership and drops the index entry.
        write.invalidate("External setBlock attempt (including identical material)");
        if (PlayerArcaneTowers.isPlayerTower(instance.request)) {
            PlayerTowerBlockOwnership.set(level, position, null);
        }
        indexed.remove(position.m_121878_());
        // Touching the core position before the structure is established stops the tower outright.
        if (!instance.structureEstablished && position.m_121878_() == instance.corePosition) {
            instance.stop("Core modified during construction");
        }
        try {
            persist(instance);
        } catch (IOException failure) {
            healthy = false;
            LOGGER.error("Tower invalidation persistence failed", failure);
        }
    }

    /**
     * Cleanup is drained first and may throw, leaving the other state in place; otherwise all
     * in-memory state is dropped and the service stays unhealthy until a new instance is created.
     */
    public void close() {
        drainOwnedCleanup();
        journal.clear();
        cleanupContinuations.clear();
        authority = null;
        templates.clear();
        operationIndex.clear();
        writeIndex.clear();
        sitePositions.clear();
        activeCleanup = null;
        activeMutationBatch = null;
        healthy = false;
    }

    /**
     * Marks the service unhealthy before closing the journal's cleanup writer, so no new work
     * starts while it drains; a writer failure is rethrown as IllegalStateException.
     */
    public void drainOwnedCleanup() {
        healthy = false;
        try {
            journal.closeOwnedCleanup();
        } catch (IOException failure) {
            throw new IllegalStateException("Encounter cleanup writer failed; owner retained", failure);
        }
    }

    /**
     * Finds the indexed writes that fall in the unloading chunk. Writes of player towers stay
     * indexed and valid; other towers lose those writes to INVALID because their ownership cannot
     * be observed while unloaded. Every affected tower that is not cancelled is suspended, and
     * each is saved once.
     */
    public void suspendChunk(ServerLevel level, ChunkPos chunk) {
        ConcurrentMap<Long, EncounterPrefabJournal.Instance> indexed = writeIndex.get(level.m_46472_().m_135782_());
        if (!healthy || indexed == null) return;
        List<Map.Entry<Long, EncounterPrefabJournal.Instance>> affected = indexed.entrySet().stream()
                .filter(entry -> new ChunkPos(BlockPos.m_122022_(entry.getKey())).equals(chunk)).toList();
        if (affected.isEmpty()) return;
        // Reached off the server thread with affected positions, the service is marked unhealthy
        // rather than editing the journal.
        if (!server.m_18695_()) {
            healthy = false;
            return;
        }
        java.util.HashSet<EncounterPrefabJournal.Instance> changed = new java.util.HashSet<>();
        for (Map.Entry<Long, EncounterPrefabJournal.Instance> entry : affected) {
            EncounterPrefabJournal.Instance instance = entry.getValue();
            if (!PlayerArcaneTowers.isPlayerTower(instance.request)) {
                instance.writes.get(entry.getKey()).invalidate("Chunk unloaded: ownership unverified");
                indexed.remove(entry.getKey());
            }
            if (!instance.cancelled()) instance.state = EncounterPrefabJournal.State.SUSPENDED;
            changed.add(instance);
        }
        for (EncounterPrefabJournal.Instance instance : changed) {
            try {
                persist(instance);
            } catch (IOException failure) {
                healthy = false;
                LOGGER.error("Tower unload persistence failed", failure);
            }
        }
    }

    private PreparedSite prepareSite(EncounterPrefabRequest request) throws IOException {
        // Checks run from cheapest to most world-dependent; the first failure throws with its
        // reason, which preflight and commit report.
        if (!healthy || authority == null) throw new IOException("S0 encounter authority is not bound");
        TemplatePermit permit = templates.get(request.templateId());
        // The request must name a registered permit and carry that permit's exact content hash.
        if (permit == null || !permit.source().contentHash().equals(request.templateHash())) {
            throw new IOException("Template is not server permitted");
        }
        if (permit.localOrb() == null) {
            throw new IOException("Tower permit requires both core and orb node anchors");
        }
        ServerLevel level = level(request.dimension());
        // The expiry must be in the future and no further than the permit's maximum lifetime. At
        // time 1000, an expiry of 1500 with a maximum of 400 ticks fails because 500 > 400.
        if (level == null || request.expiresAtGameTime() <= level.m_46467_()
                || request.expiresAtGameTime() - level.m_46467_() > permit.maxLifetimeTicks()) {
            throw new IOException("Invalid finite tower lifetime");
        }
        if (ownerState(request, level) != OwnerState.VALID) throw new IOException("S0 owner/phase/capacity rejected");
        com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest manifest = towerManifest(permit, level);
        // The transform centers the manifest on the request origin with the requested rotation and
        // mirror; weak points are transformed with it.
        var transform = com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform.centered(
                request.origin(), request.rotation(), net.minecraft.world.level.block.Rotation.NONE,
                request.mirror(), manifest.size());
        var bounds = com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds.transformed(transform);
        List<BlockPos> weakPoints = permit.localWeakPoints().stream()
                .map(transform::transformBlock).toList();
        BoundingBox approvedBounds = encounterBounds(transform, weakPoints);
        // The encounter box, weak point ring included, is capped at 4096 blocks of volume: 16 by
        // 16 by 16 passes, 17 by 16 by 16 (4352) fails. It must also fit the level's height range
        // and the world border.
        long volume = (long) approvedBounds.m_71056_() * approvedBounds.m_71057_() * approvedBounds.m_71058_();
        if (volume > 4096L || approvedBounds.m_162396_() < level.m_141937_()
                || approvedBounds.m_162400_() >= level.m_151558_()
                || !worldBorderContains(level, AABB.m_82321_(approvedBounds))) {
            throw new IOException("Tower bounds rejected");
        }
        // Boss and player towers skip the per-position emptiness and entity checks below and are
        // instead tested with ArcaneTowerPlacement.clear against their exact block and node
        // layout.
        boolean relaxedTower = SageArcaneTowerTemplate.isBossContent(request.templateId(), request.templateHash())
                || PlayerArcaneTowers.isPlayerTower(request);
        // Every position in the encounter box must be loaded, outside spawn protection and
        // occupiable by the Authority; for other towers it must also be replaceable vegetation
        // with no m_7702_ value.
        for (BlockPos position : BlockPos.m_121976_(approvedBounds.m_162395_(), approvedBounds.m_162396_(),
                approvedBounds.m_162398_(), approvedBounds.m_162399_(), approvedBounds.m_162400_(),
                approvedBounds.m_162401_())) {
            if (!level.m_46805_(position)) throw new IOException("Tower site is not fully loaded");
            if (!ArcaneTowerPlacement.spawnAllowed(level, position)) {
                throw new IOException("Tower intersects spawn protection");
            }
            if (!authority.mayOccupy(level, request, position.m_7949_())) {
                throw new IOException("Arena/claim policy rejected tower bounds");
            }
            if (!relaxedTower && (!ArcaneTowerVegetation.mayReplace(level.m_8055_(position))
                    || level.m_7702_(position) != null)) {
                throw new IOException("Encounter bounds occupied");
            }
        }
        if (!relaxedTower && !level.m_45933_(null, AABB.m_82321_(approvedBounds)).isEmpty()) {
            throw new IOException("Encounter intersects an entity");
        }
        ArrayList<PlannedBlock> blocks = new ArrayList<>();
        java.util.HashSet<Long> positions = new java.util.HashSet<>();
        for (var piece : manifest.pieces()) {
            // Pieces carrying any entities are refused.
            CompoundTag nbt = runtime.blobs().get(piece.content());
            if (!nbt.m_128437_("entities", net.minecraft.nbt.Tag.TAG_COMPOUND).isEmpty()) {
                throw new IOException("Tower entities are not supported in slice 1");
            }
            for (PlannedBlock block : com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler
                    .compileAllBlocks(
                    nbt, piece, level.m_246945_(net.minecraft.core.registries.Registries.f_256747_),
                    transform)) {
                // Each compiled block must lie in the transformed bounds, occupy a position no
                // other piece uses, carry no block entity NBT, pass the m_60795_, m_155947_, fluid
                // and m_60800_ checks, be a supported material and not be a FallingBlock.
                if (!bounds.m_71051_(block.worldPos()) || !positions.add(block.worldPos().m_121878_())
                        || block.blockEntityNbt() != null || block.state().m_60795_() || block.state().m_155947_()
                        || !block.state().m_60819_().m_76178_() || !supportedMaterial(block.state(), level,
                        block.worldPos(), permit.localOrb() != null)
                        || block.state().m_60800_(level, block.worldPos()) < 0.0F
                        || block.state().m_60734_() instanceof net.minecraft.world.level.block.FallingBlock) {
                    throw new IOException("Unsupported tower material or overlapping piece");
                }
                blocks.add(block);
                // Every write position must be free even for relaxed towers, since the write
                // journal and newWriteAllowed demand it.
                if (!ArcaneTowerVegetation.mayReplace(level.m_8055_(block.worldPos()))
                        || level.m_7702_(block.worldPos()) != null) {
                    throw new IOException("Tower write position occupied");
                }
                // At most 512 planned writes, matching the block count cap in towerManifest.
                if (blocks.size() > 512) throw new IOException("Tower write proof limit exceeded");
            }
        }
        BlockPos core = transform.transformBlock(permit.localCore());
        BlockPos orb = permit.localOrb() == null ? null : transform.transformBlock(permit.localOrb());
        // Core, orb and weak point anchors must stay free of structure blocks, because node
        // entities occupy them.
        if (orb != null && (positions.contains(core.m_121878_()) || positions.contains(orb.m_121878_()))) {
            throw new IOException("Tower node anchors are occupied by structure blocks");
        }
        if (weakPoints.stream().anyMatch(point -> positions.contains(point.m_121878_()))) {
            throw new IOException("Tower weak point anchor is occupied by structure blocks");
        }
        if (blocks.isEmpty()) throw new IOException("Tower has no placeable blocks");
        // The layout is rebuilt relative to the request origin, as towerLayout builds it, so
        // ArcaneTowerPlacement.clear checks the same shape.
        if (relaxedTower) {
            var layout = new ArcaneTowerPlacement.Layout(manifest.size(),
                    blocks.stream().map(planned -> planned.worldPos().m_121996_(request.origin())).toList(),
                    core.m_121996_(request.origin()), java.util.Objects.requireNonNull(orb).m_121996_(request.origin()),
                    weakPoints.stream().map(point -> point.m_121996_(request.origin())).toList());
            if (!ArcaneTowerPlacement.clear(level, layout, request.origin(), pos -> true)) {
                throw new IOException("Tower write or node space occupied");
            }
        }
        // The normalized manifest is written to the blob store and referenced by blob id, which
        // commit stores as the instance's manifest hash.
        return new PreparedSite(level, new StructureRef.Manifest(runtime.blobs()
                .put(StructureManifestCodec.write(manifest)).blobId()), transform, core, orb, List.copyOf(blocks),
                weakPoints);
    }

    private StructureManifest towerManifest(TemplatePermit permit, ServerLevel level) throws IOException {
        // A catalog entry with the same hash must be NBT; when the catalog has no such entry the
        // check is skipped and freezing decides.
        TemplateDescriptor descriptor = PrefabTemplateManager.getInstance().snapshot()
                .get(permit.source().templateId());
        if (descriptor != null && descriptor.contentHash().equals(permit.source().contentHash())
                && !"nbt".equals(descriptor.format())) {
            throw new IOException("Tower requires an NBT template");
        }
        StructureRef.Manifest reference = TemplateContentFreezer.freezeExisting(permit.source(),
                PrefabTemplateManager.getInstance().snapshot(), runtime.blobs());
        StructureManifest manifest = new StructureBundleImporter(runtime.blobs()).load(reference);
        // Volume above 4096 or more than 512 blocks across pieces rejects the template before
        // anchors are checked.
        long volume = (long) manifest.size().m_123341_() * manifest.size().m_123342_() * manifest.size().m_123343_();
        long blockCount = manifest.pieces().stream().mapToLong(StructurePiece::blockCount).sum();
        if (volume > 4096L || blockCount > 512L) throw new IOException("Tower normalization bounds exceeded");
        // Core and orb must be inside the structure, weak points inside its one-block ring, and
        // core and orb must differ.
        validateAnchor(permit.localCore(), manifest.size());
        for (BlockPos point : permit.localWeakPoints()) validateWeakAnchor(point, manifest.size());
        if (permit.localOrb() == null) throw new IOException("Tower requires an orb anchor");
        validateAnchor(permit.localOrb(), manifest.size());
        if (permit.localCore().equals(permit.localOrb())) throw new IOException("Tower anchors overlap");
        return normalizeEncounterManifest(manifest, permit, level);
    }

    /**
     * Drops void_block placeholders at the core and orb anchors and every soul_light block, since
     * those cells are reserved for node entities. Untouched pieces are reused as they are; changed
     * pieces are saved as new blobs with updated block and block entity counts.
     */
    private StructureManifest normalizeEncounterManifest(StructureManifest manifest,
                                                         TemplatePermit permit,
                                                         ServerLevel level) throws IOException {
        ArrayList<StructurePiece> pieces = new ArrayList<>();
        boolean changed = false;
        var lookup = level.m_246945_(net.minecraft.core.registries.Registries.f_256747_);
        var voidBlock = ResourceLocation.fromNamespaceAndPath("goety", "void_block");
        var soulLight = ResourceLocation.fromNamespaceAndPath("goety", "soul_light");
        for (StructurePiece piece : manifest.pieces()) {
            CompoundTag source = runtime.blobs().get(piece.content());
            if (source == null) throw new IOException("Encounter piece is missing: " + piece.index());
            var palette = source.m_128437_("palette", net.minecraft.nbt.Tag.TAG_COMPOUND);
            var blocks = source.m_128437_("blocks", net.minecraft.nbt.Tag.TAG_COMPOUND);
            var retained = new net.minecraft.nbt.ListTag();
            int blockEntities = 0;
            boolean pieceChanged = false;
            for (int index = 0; index < blocks.size(); index++) {
                CompoundTag entry = blocks.m_128728_(index);
                // Block positions are piece-local, so the piece origin is added before comparing
                // with the manifest-local anchors.
                BlockPos local = piece.origin().m_121955_(readStructurePos(entry, "pos"));
                int paletteIndex = entry.m_128451_("state");
                // An out-of-range palette index aborts normalization rather than guessing a state.
                if (paletteIndex < 0 || paletteIndex >= palette.size()) {
                    throw new IOException("Encounter piece has an invalid palette index");
                }
                ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(
                        NbtUtils.m_247651_(lookup, palette.m_128728_(paletteIndex)).m_60734_());
                boolean anchorPlaceholder = (local.equals(permit.localCore())
                        || permit.localOrb() != null && local.equals(permit.localOrb())) && voidBlock.equals(blockId);
                if (anchorPlaceholder || soulLight.equals(blockId)) {
                    changed = true;
                    pieceChanged = true;
                    continue;
                }
                retained.add(entry.m_6426_());
                if (entry.m_128425_("nbt", net.minecraft.nbt.Tag.TAG_COMPOUND)) blockEntities++;
            }
            if (!pieceChanged) {
                pieces.add(piece);
                continue;
            }
            CompoundTag normalized = source.m_6426_();
            normalized.m_128365_("blocks", retained);
            StructureRef.Blob blob = runtime.blobs().put(normalized);
            pieces.add(new StructurePiece(piece.index(), piece.origin(), piece.size(), blob, retained.size(),
                    blockEntities, piece.entityCount()));
        }
        // If nothing changed the same manifest object is returned, keeping its blob id stable
        // between calls.
        return changed ? new StructureManifest(manifest.formatVersion(), manifest.size(), pieces) : manifest;
    }

    /**
     * Each coordinate must satisfy 0 <= value < size on its axis.
     */
    private static void validateAnchor(BlockPos anchor, net.minecraft.core.Vec3i size)
            throws IOException {
        if (anchor.m_123341_() < 0 || anchor.m_123342_() < 0 || anchor.m_123343_() < 0
                || anchor.m_123341_() >= size.m_123341_()
                || anchor.m_123342_() >= size.m_123342_()
                || anchor.m_123343_() >= size.m_123343_()) {
            throw new IOException("Tower anchor is outside the structure");
        }
    }

    /**
     * x and z may sit one block outside on either side, so for size 5 they range from -1 to 5; y
     * must still be from 0 to size minus 1.
     */
    private static void validateWeakAnchor(BlockPos anchor, net.minecraft.core.Vec3i size)
            throws IOException {
        if (anchor.m_123341_() < -1 || anchor.m_123343_() < -1 || anchor.m_123342_() < 0
                || anchor.m_123341_() > size.m_123341_() || anchor.m_123343_() > size.m_123343_()
                || anchor.m_123342_() >= size.m_123342_()) {
            throw new IOException("Tower weak point is outside the one-block approach ring");
        }
    }

    /**
     * Starts from the transformed structure bounds and widens them to include each weak point; the
     * result is inclusive on both ends.
     */
    private static BoundingBox encounterBounds(com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform transform,
                                               List<BlockPos> weakPoints) {
        BoundingBox bounds = com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds.transformed(transform);
        for (BlockPos point : weakPoints) {
            bounds = new BoundingBox(Math.min(bounds.m_162395_(), point.m_123341_()),
                    Math.min(bounds.m_162396_(), point.m_123342_()),
                    Math.min(bounds.m_162398_(), point.m_123343_()),
                    Math.max(bounds.m_162399_(), point.m_123341_()),
                    Math.max(bounds.m_162400_(), point.m_123342_()),
                    Math.max(bounds.m_162401_(), point.m_123343_()));
        }
        return bounds;
    }

    /**
     * Compares only x and z against the border; the vertical range is checked by the callers.
     */
    private static boolean worldBorderContains(ServerLevel level, AABB bounds) {
        var border = level.m_6857_();
        return bounds.f_82288_ >= border.m_61955_() && bounds.f_82291_ <= border.m_61957_()
                && bounds.f_82290_ >= border.m_61956_() && bounds.f_82293_ <= border.m_61958_();
    }

    /**
     * States passing m_60838_ are always accepted; stairs, slabs, walls and iron bars are also
     * accepted for node templates.
     */
    private static boolean supportedMaterial(BlockState state, ServerLevel level, BlockPos position,
                                             boolean nodeTemplate) {
        if (state.m_60838_(level, position)) return true;
        return nodeTemplate && (state.m_60734_() instanceof net.minecraft.world.level.block.StairBlock
                || state.m_60734_() instanceof net.minecraft.world.level.block.SlabBlock
                || state.m_60734_() instanceof net.minecraft.world.level.block.WallBlock
                || state.m_60734_() instanceof net.minecraft.world.level.block.IronBarsBlock);
    }

    /** Checks that every node not yet destroyed is a live entity matching its anchor. */
    private boolean nodesVerified(EncounterPrefabJournal.Instance instance) {
        // Each node has one bit in destroyedNodes: bit 1 for the core, bit 2 for the orb, and 4,
        // 8, 16 and 32 for up to four weak points.
        ServerLevel level = level(instance.request.dimension());
        if (level == null || instance.orbPosition == null || instance.coreEntityId == null
                || instance.orbEntityId == null) {
            return false;
        }
        // 63 is all six bits set, so a tower with every node destroyed never verifies.
        if (instance.destroyedNodes == 63) {
            return false;
        }
        if ((instance.destroyedNodes & 1) == 0
                && !nodeVerified(level.m_8791_(instance.coreEntityId), instance, instance.coreEntityId, true)) {
            return false;
        }
        if ((instance.destroyedNodes & 2) == 0
                && !nodeVerified(level.m_8791_(instance.orbEntityId), instance, instance.orbEntityId, false)) {
            return false;
        }
        // Weak point i uses bit 1 << (i + 2); a destroyed point is skipped, but a surviving point
        // must have an id and a live EncounterPrefabNode matching the request, core id and anchor.
        for (int i = 0; i < instance.weakPoints.size(); i++) {
            EncounterPrefabNode.Binding point = instance.weakPoints.get(i);
            int bit = 1 << i + 2;
            if ((instance.destroyedNodes & bit) != 0) {
                continue;
            }
            if (point.entityId() == null) return false;
            net.minecraft.world.entity.Entity entity = level.m_8791_(point.entityId());
            if (!(entity instanceof EncounterPrefabNode node) || !entity.m_6084_()
                    || !node.matchesWeakPoint(instance.request, instance.coreEntityId, point.anchor())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unknown towers report 0, no nodes destroyed.
     */
    public int destroyedNodes(UUID towerId) {
        checkThread();
        EncounterPrefabJournal.Instance instance = journal.get(towerId);
        return instance == null ? 0 : instance.destroyedNodes;
    }

    /** Marks node regions whose written blocks are all gone as destroyed. */
    public int reconcileStructure(UUID towerId) throws IOException {
        // Only established, uncancelled towers are reconciled; any other case returns the stored
        // mask unchanged.
        checkThread();
        EncounterPrefabJournal.Instance instance = journal.get(towerId);
        if (instance == null || !instance.structureEstablished || instance.cancelled()) {
            return destroyedNodes(towerId);
        }
        ServerLevel level = level(instance.request.dimension());
        if (level == null) {
            return instance.destroyedNodes;
        }
        int present = 0;
        int regions = 0;
        // Each write is mapped to a node region by SageTowerStructure.region; regions collects the
        // regions that have writes and present those where m_60795_ is false for the current
        // state. An unloaded write aborts the pass.
        for (long key : instance.writes.keySet()) {
            BlockPos pos = BlockPos.m_122022_(key);
            if (!level.m_46805_(pos)) {
                return instance.destroyedNodes;
            }
            int bit = 1 << SageTowerStructure.region(instance.request, pos);
            regions |= bit;
            if (!level.m_8055_(pos).m_60795_()) {
                present |= bit;
            }
        }
        // & binds tighter than |, so regions that have writes but nothing present are added to the
        // old mask. Writes in regions 0 and 2 with nothing left in region 2 give regions 0b101 and
        // present 0b001, adding bit 0b100.
        int destroyed = instance.destroyedNodes | regions & ~present;
        if (destroyed != instance.destroyedNodes) {
            instance.destroyedNodes = destroyed;
            persist(instance);
        }
        return destroyed;
    }

    private static boolean nodeVerified(@Nullable net.minecraft.world.entity.Entity entity,
                                        EncounterPrefabJournal.Instance instance, UUID expectedId,
                                        boolean core) {
        // The entity must be alive, carry the expected id, be an EncounterPrefabNode and match
        // this encounter, node kind and anchor.
        if (entity == null || !entity.m_6084_() || !entity.m_20148_().equals(expectedId)) {
            return false;
        }
        BlockPos anchor = BlockPos.m_122022_(core ? instance.corePosition : instance.orbPosition);
        return entity instanceof EncounterPrefabNode node
                && node.matchesEncounter(instance.request, instance.coreEntityId, core, anchor);
    }

    /** Reads a position stored either as an int array or as a list of three ints. */
    private static BlockPos readStructurePos(CompoundTag owner, String key) {
        // An int array is used only when it has exactly three values; otherwise the list form is
        // tried and must hold three ints.
        if (owner.m_128425_(key, net.minecraft.nbt.Tag.TAG_INT_ARRAY)) {
            int[] values = owner.m_128465_(key);
            if (values.length == 3) return new BlockPos(values[0], values[1], values[2]);
        }
        var values = owner.m_128437_(key, net.minecraft.nbt.Tag.TAG_INT);
        if (values.size() != 3) throw new IllegalArgumentException("invalid encounter block position");
        return new BlockPos(values.m_128763_(0), values.m_128763_(1), values.m_128763_(2));
    }

    /**
     * An unloaded dimension is only UNLOADED, but reaching the expiry game time makes the owner
     * INVALID.
     */
    private OwnerState ownerState(EncounterPrefabJournal.Instance instance) {
        ServerLevel level = level(instance.request.dimension());
        if (level == null) return OwnerState.UNLOADED;
        if (level.m_46467_() >= instance.request.expiresAtGameTime()) return OwnerState.INVALID;
        return ownerState(instance.request, level);
    }

    /**
     * Authority validation comes first. The owner entity must be found, living and alive; a player
     * owner also needs allowsPlayerOwner, and a non-player owner needs the mob griefing game rule
     * and the Forge mob griefing event to allow it.
     */
    private OwnerState ownerState(EncounterPrefabRequest request, ServerLevel level) {
        if (authority == null) return OwnerState.UNLOADED;
        OwnerState state = authority.validate(level, request);
        if (state != OwnerState.VALID) return state;
        net.minecraft.world.entity.Entity owner = level.m_8791_(request.ownerId());
        if (owner == null) return OwnerState.UNLOADED;
        if (!(owner instanceof LivingEntity living) || !living.m_6084_()) return OwnerState.INVALID;
        if (owner instanceof Player) {
            return authority.allowsPlayerOwner(level, request) ? OwnerState.VALID : OwnerState.INVALID;
        }
        return level.m_46469_().m_46207_(GameRules.f_46132_) && ForgeEventFactory
                .getMobGriefingEvent(level, owner) ? OwnerState.VALID : OwnerState.INVALID;
    }

    /** Rechecks that the whole encounter site is loaded, inside the border and occupiable. */
    private boolean siteAllowed(EncounterPrefabJournal.Instance instance) {
        ServerLevel level = level(instance.request.dimension());
        DeploymentOperationRecord operation = runtime.operations().getByKey(instance.request.operationKey());
        if (level == null || authority == null || operation == null) return false;
        var bounds = encounterBounds(operation.transform(), instance.weakPoints.stream()
                .map(EncounterPrefabNode.Binding::anchor).toList());
        if (bounds.m_162396_() < level.m_141937_() || bounds.m_162400_() >= level.m_151558_()
                || !worldBorderContains(level, AABB.m_82321_(bounds))) {
            return false;
        }
        // Every position must be loaded, inside the world border and occupiable by the Authority;
        // one failing position disallows the whole site.
        for (BlockPos position : sitePositions.get(bounds)) {
            if (!level.m_46805_(position) || !level.m_6857_().m_61937_(position)
                    || !authority.mayOccupy(level, instance.request, position.m_7949_())) {
                return false;
            }
        }
        return true;
    }

    private boolean settleTowerVegetation(EncounterPrefabJournal.Instance instance,
                                          DeploymentOperationRecord operation) {
        // Any write not yet CONFIRMED fails settlement, so it runs only after the whole structure
        // is confirmed.
        ServerLevel level = level(instance.request.dimension());
        if (level == null || authority == null) return false;
        var bounds = encounterBounds(operation.transform(), instance.weakPoints.stream()
                .map(EncounterPrefabNode.Binding::anchor).toList());
        java.util.HashSet<BlockPos> visited = new java.util.HashSet<>();
        for (Map.Entry<Long, EncounterPrefabJournal.Write> entry : instance.writes.entrySet()) {
            if (entry.getValue().proof != EncounterPrefabJournal.Proof.CONFIRMED) {
                return false;
            }
            BlockPos written = BlockPos.m_122022_(entry.getKey());
            // Checks the positions directly above and below each write, inside the encounter box,
            // each once. A replaceable DoublePlantBlock there must have no m_7702_ value, be
            // occupiable and have its neighbours settled by PrefabWorldMutator, or settlement
            // fails.
            for (BlockPos position : List.of(written.m_7494_(), written.m_7495_())) {
                if (!bounds.m_71051_(position) || !visited.add(position)) {
                    continue;
                }
                if (!level.m_46805_(position)) {
                    return false;
                }
                BlockState state = level.m_8055_(position);
                if ((state.m_60734_() instanceof net.minecraft.world.level.block.DoublePlantBlock)
                        && ArcaneTowerVegetation.mayReplace(state) && (level.m_7702_(position) != null
                        || !authority.mayOccupy(level, instance.request, position)
                        || !PrefabWorldMutator.settleNeighbors(
                        level, operation.operationId(), position, false))) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean verifiedContents(EncounterPrefabJournal.Instance instance) {
        ServerLevel level = level(instance.request.dimension());
        // The number of writes must equal requiredBlocks from admission, so a missing or extra
        // write fails verification.
        if (level == null || instance.requiredBlocks <= 0 || instance.writes.size() != instance.requiredBlocks) return false;
        EncounterStateEncodings encodings = new EncounterStateEncodings();
        for (Map.Entry<Long, EncounterPrefabJournal.Write> entry : instance.writes.entrySet()) {
            BlockPos position = BlockPos.m_122022_(entry.getKey());
            // After establishment, writes invalidated by an external setBlock are tolerated as
            // long as their position is loaded.
            if (instance.structureEstablished && entry.getValue().proof == EncounterPrefabJournal.Proof.INVALID
                    && entry.getValue().conflict.startsWith("External setBlock attempt")) {
                if (!level.m_46805_(position)) return false;
                continue;
            }
            // Every other write must be CONFIRMED, loaded, owned by this player tower where that
            // applies, have no m_7702_ value, and hold a state matching its recorded target.
            if (entry.getValue().proof != EncounterPrefabJournal.Proof.CONFIRMED
                    || !level.m_46805_(position) || !playerOwnershipVerified(level, instance, position)
                    || level.m_7702_(position) != null
                    || !encodings.matches(level.m_8055_(position), entry.getValue().target)) {
                return false;
            }
        }
        return true;
    }

    private boolean playerOwnershipVerified(ServerLevel level, EncounterPrefabJournal.Instance instance,
                                            BlockPos position) {
        // Non-player towers pass; player towers must still have their world ownership tag at the
        // position.
        return !PlayerArcaneTowers.isPlayerTower(instance.request)
                || PlayerTowerBlockOwnership.owns(level, position, instance.request.towerId());
    }

    /** Retraction identity for a single tower cast. */
    public static UUID retractionId(UUID towerId) {
        return EncounterPrefabRequest.retractionId(towerId);
    }

    public boolean permitsRetraction(DeploymentOperationRecord operation, UUID retractionId) {
        checkThread();
        EncounterPrefabJournal.Instance instance = find(operation);
        // Retraction is allowed only for a cancelled, healthy instance whose operation is terminal
        // and whose retraction id is the one derived from its tower id.
        return healthy && instance != null && instance.cancelled() && operation.phase().terminal()
                && retractionId(instance.request.towerId()).equals(retractionId);
    }

    public boolean retractionSettled(DeploymentOperationRecord operation) {
        checkThread();
        EncounterPrefabJournal.Instance instance = find(operation);
        // Settled means the instance reached STOPPED, whether by finishing or by abandonment.
        return instance != null && instance.state == EncounterPrefabJournal.State.STOPPED;
    }

    public ManifestRetractionRuntime.OwnedRetractionStep retractOwnedLayer(
            ServerLevel level, DeploymentOperationRecord operation, ManifestRetractionRecord retraction,
            int budget) throws IOException {
        checkThread();
        // A stored continuation is saved first. If its world work already ran, the result can be
        // published only once for the same retraction, and anything else throws; if no world work
        // ran, its tickets are released and the continuation dropped.
        CleanupContinuation continuation = cleanupContinuations.get(retraction.retractionId());
        if (continuation != null) {
            EncounterPrefabJournal.Instance instance = continuation.instance;
            persist(instance);
            if (continuation.worldStarted) {
                if (continuation.retraction.equals(retraction) && !continuation.publicationAttempted) {
                    releaseCleanupTickets(continuation);
                    continuation.publicationAttempted = true;
                    return continuation.ready(false);
                }
                throw new IOException("Owned cleanup step cannot be replayed");
            }
            releaseCleanupTickets(continuation);
            cleanupContinuations.remove(retraction.retractionId());
        }
        // No live continuation: fall back to the synchronous cleanup path.
        return retractOwnedLayerSynchronously(level, operation, retraction, budget);
    }

    public ManifestRetractionRuntime.OwnedRetractionStep advanceOwnedLayer(
            ServerLevel level, DeploymentOperationRecord operation, ManifestRetractionRecord retraction,
            int budget, boolean worldPermit) throws IOException {
        checkThread();
        // observeFailure is called before any cleanup step, so a failure already recorded by the
        // owned cleanup writer surfaces here.
        var writer = journal.ownedCleanupWriter();
        writer.observeFailure();
        EncounterPrefabJournal.Instance instance = validateCleanup(level, operation, retraction);
        CleanupContinuation continuation = cleanupContinuations.get(retraction.retractionId());
        // Once world work has run the step is never repeated: after publication it waits, a
        // changed retraction throws, and otherwise the result ticket is prepared, submitted and
        // polled until acknowledged.
        if (continuation != null && continuation.worldStarted) {
            if (continuation.publicationAttempted) {
                return ManifestRetractionRuntime.OwnedRetractionStep.waiting(false);
            }
            if (!continuation.retraction.equals(retraction)) {
                persist(instance);
                throw new IOException("Owned cleanup control changed after world mutation");
            }
            if (continuation.result == null) {
                var prepared = writer.prepareResult(instance, retraction, continuation.intent);
                if (prepared != null) {
                    continuation.result = writer.trySubmit(prepared);
                }
                // With no result ticket available the step is published after a direct journal
                // save instead.
                if (continuation.result == null) {
                    persist(instance);
                    releaseCleanupTickets(continuation);
                    continuation.publicationAttempted = true;
                    return continuation.ready(false);
                }
            }
            var status = writer.poll(continuation.result);
            if (status.state() == EncounterPrefabJournal.OwnedSnapshotState.PENDING) {
                return ManifestRetractionRuntime.OwnedRetractionStep.waiting(false);
            }
            // An acknowledged result must still match the current instance and retraction, or the
            // step throws.
            if (!writer.consumeResult(continuation.result, instance, retraction)) {
                persist(instance);
                throw new IOException("Owned cleanup actual result no longer matches current instance");
            }
            continuation.publicationAttempted = true;
            return continuation.ready(false);
        }
        // A continuation from before world work is discarded when the retraction, its live intent
        // match or the selected positions have changed, so intents always describe the exact
        // positions about to be removed.
        if (continuation != null && (
                !continuation.retraction.equals(retraction)
                        || !writer.matchesLive(continuation.intent, instance, retraction)
                        || !cleanupSelection(level, instance, budget).equals(continuation.positions))) {
            persist(instance);
            releaseCleanupTickets(continuation);
            cleanupContinuations.remove(retraction.retractionId());
            continuation = null;
        }
        // Budgets outside 1 to 16, or any write still INTENT, leave this step to the synchronous
        // path when the world may be changed, and wait otherwise.
        if (budget <= 0 || budget > 16
                || instance.writes.values().stream().anyMatch(write ->
                write.proof == EncounterPrefabJournal.Proof.INTENT)) {
            return worldPermit ? retractOwnedLayer(level, operation, retraction, budget)
                    : ManifestRetractionRuntime.OwnedRetractionStep.waiting(false);
        }
        if (continuation == null) {
            // A new continuation needs a non-empty top layer and an accepted intent ticket;
            // lacking either falls back to the synchronous path or waits.
            List<Long> positions = cleanupSelection(level, instance, budget);
            if (positions.isEmpty()) {
                return worldPermit ? retractOwnedLayer(level, operation, retraction, budget)
                        : ManifestRetractionRuntime.OwnedRetractionStep.waiting(false);
            }
            var prepared = writer.prepareIntent(instance, retraction, positions);
            var ticket = prepared == null ? null : writer.trySubmit(prepared);
            if (ticket == null) {
                return worldPermit ? retractOwnedLayer(level, operation, retraction, budget)
                        : ManifestRetractionRuntime.OwnedRetractionStep.waiting(false);
            }
            continuation = new CleanupContinuation(instance, retraction, positions, ticket);
            cleanupContinuations.put(retraction.retractionId(), continuation);
        }
        // World work starts only with a world permit and an acknowledged intent that can be
        // consumed for this instance and retraction.
        if (!worldPermit || writer.poll(continuation.intent).state()
                != EncounterPrefabJournal.OwnedSnapshotState.ACK) {
            return ManifestRetractionRuntime.OwnedRetractionStep.waiting(false);
        }
        if (!writer.consumeIntent(continuation.intent, instance, retraction)) {
            return ManifestRetractionRuntime.OwnedRetractionStep.waiting(false);
        }
        // From here the step cannot be replayed. Each selected write still eligible becomes an
        // INTENT with its current state as the expected one; the rest are invalidated and kept.
        continuation.worldStarted = true;
        Map<Long, BlockState> expected = new LinkedHashMap<>();
        for (long position : continuation.positions) {
            EncounterPrefabJournal.Write write = instance.writes.get(position);
            BlockPos blockPosition = BlockPos.m_122022_(position);
            BlockState current = level.m_8055_(blockPosition);
            if (playerOwnershipVerified(level, instance, blockPosition) && write.eligibleCleanup(
                    NbtUtils.m_129202_(current), level.m_7702_(blockPosition) != null)) {
                write.proof = EncounterPrefabJournal.Proof.INTENT;
                expected.put(position, current);
            } else {
                write.invalidate("Cleanup state/NBT changed; retained");
            }
        }
        // In the finally block any write left INTENT is invalidated. When the mutation failed, the
        // step is marked published and saved, and a save failure is attached to the mutation
        // failure rather than replacing it.
        Throwable mutationFailure = null;
        try {
            mutateCleanupBatch(level, instance, retraction, continuation.positions, expected, continuation.removed);
        } catch (IOException | RuntimeException | Error failure) {
            mutationFailure = failure;
            throw failure;
        } finally {
            for (long position : continuation.positions) {
                EncounterPrefabJournal.Write write = instance.writes.get(position);
                if (write.proof == EncounterPrefabJournal.Proof.INTENT) {
                    write.invalidate("Incomplete cleanup batch; retained");
                }
            }
            if (mutationFailure != null) {
                // Keep the mutation failure primary; a persistence failure is only suppressed into it.
                continuation.publicationAttempted = true;
                try {
                    persist(instance);
                } catch (IOException | RuntimeException | Error persistenceFailure) {
                    healthy = false;
                    if (persistenceFailure != mutationFailure) {
                        mutationFailure.addSuppressed(persistenceFailure);
                    }
                }
            }
        }
        // Cleanup is complete once no CONFIRMED write remains; a result ticket is then prepared,
        // or the step is published after a direct save if none can be submitted.
        continuation.complete = instance.writes.values().stream().noneMatch(write ->
                write.proof == EncounterPrefabJournal.Proof.CONFIRMED);
        var prepared = writer.prepareResult(instance, retraction, continuation.intent);
        if (prepared != null) {
            continuation.result = writer.trySubmit(prepared);
        }
        if (continuation.result == null) {
            persist(instance);
            releaseCleanupTickets(continuation);
            continuation.publicationAttempted = true;
            return continuation.ready(true);
        }
        return ManifestRetractionRuntime.OwnedRetractionStep.waiting(true);
    }

    public void publishedOwnedLayer(ManifestRetractionRecord retraction) throws IOException {
        checkThread();
        journal.ownedCleanupWriter().observeFailure();
        // Publication is accepted only for the same retraction after world work and a publication
        // attempt; the tickets are then released and the continuation dropped.
        CleanupContinuation continuation = cleanupContinuations.get(retraction.retractionId());
        if (continuation == null) return;
        if (!continuation.retraction.equals(retraction) || !continuation.publicationAttempted
                || !continuation.worldStarted) {
            throw new IOException("Owned cleanup publication identity rejected");
        }
        releaseCleanupTickets(continuation);
        cleanupContinuations.remove(retraction.retractionId());
    }

    /**
     * Saves the instance and releases the continuation's tickets; a save failure marks the service
     * unhealthy and throws.
     */
    public void suspendOwnedLayer(ManifestRetractionRecord retraction) {
        checkThread();
        CleanupContinuation continuation = cleanupContinuations.get(retraction.retractionId());
        if (continuation == null) return;
        try {
            persist(continuation.instance);
            releaseCleanupTickets(continuation);
            cleanupContinuations.remove(retraction.retractionId());
        } catch (IOException failure) {
            healthy = false;
            throw new IllegalStateException("Owned cleanup suspension failed; owner retained", failure);
        }
    }

    private EncounterPrefabJournal.Instance validateCleanup(
            ServerLevel level, DeploymentOperationRecord operation, ManifestRetractionRecord retraction)
            throws IOException {
        // Requires permitsRetraction, the encounter-owned top-down mode, and operation and
        // retraction agreeing on operation id, actor, blueprint and dimension, with the level in
        // that dimension.
        if (!permitsRetraction(operation, retraction.retractionId())
                || retraction.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                || !operation.operationId().equals(retraction.deploymentOperationId())
                || !operation.actorId().equals(retraction.actorId())
                || !operation.blueprintId().equals(retraction.blueprintId())
                || !operation.dimension().equals(retraction.dimension())
                || !level.m_46472_().m_135782_().equals(retraction.dimension())) {
            throw new IOException("Encounter retraction identity rejected");
        }
        return find(operation);
    }

    private List<Long> cleanupSelection(ServerLevel level, EncounterPrefabJournal.Instance instance,
                                        int budget) {
        // Only CONFIRMED writes are candidates, sorted by y descending, then x, then z.
        List<Map.Entry<Long, EncounterPrefabJournal.Write>> pending = instance.writes.entrySet().stream()
                .filter(entry -> entry.getValue().proof == EncounterPrefabJournal.Proof.CONFIRMED)
                .sorted(Comparator.<Map.Entry<Long, EncounterPrefabJournal.Write>>comparingInt(
                        entry -> BlockPos.m_122022_(entry.getKey()).m_123342_()).reversed()
                        .thenComparingInt(entry -> BlockPos.m_122022_(entry.getKey()).m_123341_())
                        .thenComparingInt(entry -> BlockPos.m_122022_(entry.getKey()).m_123343_()))
                .toList();
        if (pending.isEmpty()) return List.of();
        // Takes just the highest layer. If any position in it is unloaded, nothing is selected;
        // otherwise the first budget entries in x then z order. With five writes at y 70 and a
        // budget of 3, the three with the lowest x then z are chosen.
        int highest = BlockPos.m_122022_(pending.get(0).getKey()).m_123342_();
        List<Map.Entry<Long, EncounterPrefabJournal.Write>> layer = pending.stream().filter(entry ->
                BlockPos.m_122022_(entry.getKey()).m_123342_() == highest).toList();
        if (layer.stream().anyMatch(entry -> !level.m_46805_(BlockPos.m_122022_(entry.getKey())))) {
            return List.of();
        }
        return layer.subList(0, Math.min(layer.size(), Math.max(0, budget))).stream()
                .map(Map.Entry::getKey).toList();
    }

    /**
     * Releases the result ticket before the intent ticket and clears both fields, so a second call
     * does nothing.
     */
    private void releaseCleanupTickets(CleanupContinuation continuation) {
        var writer = journal.ownedCleanupWriter();
        if (continuation.result != null) {
            writer.release(continuation.result);
            continuation.result = null;
        }
        if (continuation.intent != null) {
            writer.release(continuation.intent);
            continuation.intent = null;
        }
    }

    /**
     * Cleanup progress for one retraction between calls: the chosen positions, the removed blocks,
     * both writer tickets and the flags for world work, completion and publication.
     */
    private static final class CleanupContinuation {
        private final EncounterPrefabJournal.Instance instance;
        private final ManifestRetractionRecord retraction;
        private final List<Long> positions;
        private final List<PlannedBlock> removed = new ArrayList<>();
        private EncounterPrefabJournal.OwnedCleanupWriter.Ticket intent;
        private EncounterPrefabJournal.OwnedCleanupWriter.Ticket result;
        private boolean worldStarted;
        private boolean complete;
        private boolean publicationAttempted;
        private CleanupContinuation(EncounterPrefabJournal.Instance instance,
                                    ManifestRetractionRecord retraction, List<Long> positions,
                                    EncounterPrefabJournal.OwnedCleanupWriter.Ticket intent) {
            this.instance = instance;
            this.retraction = retraction;
            this.positions = positions;
            this.intent = intent;
        }

        private ManifestRetractionRuntime.OwnedRetractionStep ready(boolean worldWorkPerformed) {
            return new ManifestRetractionRuntime.OwnedRetractionStep(positions.size(), removed,
                    complete, true, worldWorkPerformed);
        }
    }

    /** Removes the highest owned layer in batches, persisting the journal around each batch. */
    private ManifestRetractionRuntime.OwnedRetractionStep retractOwnedLayerSynchronously(
            ServerLevel level, DeploymentOperationRecord operation, ManifestRetractionRecord retraction,
            int budget) throws IOException {
        checkThread();
        // Performs the same identity checks as validateCleanup except that the operation id is not
        // compared with the retraction's deployment id.
        if (!permitsRetraction(operation, retraction.retractionId())
                || retraction.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                || !operation.actorId().equals(retraction.actorId())
                || !operation.blueprintId().equals(retraction.blueprintId())
                || !operation.dimension().equals(retraction.dimension())
                || !level.m_46472_().m_135782_().equals(retraction.dimension())) {
            throw new IOException("Encounter retraction identity rejected");
        }
        EncounterPrefabJournal.Instance instance = find(operation);
        // Leftover intents are invalidated first, since their world state was never confirmed.
        instance.writes.values().stream()
                .filter(write -> write.proof == EncounterPrefabJournal.Proof.INTENT)
                .forEach(write -> write.invalidate("Unconfirmed write; retained"));
        List<Map.Entry<Long, EncounterPrefabJournal.Write>> pending = instance.writes.entrySet().stream()
                .filter(entry -> entry.getValue().proof == EncounterPrefabJournal.Proof.CONFIRMED)
                .sorted(Comparator.<Map.Entry<Long, EncounterPrefabJournal.Write>>comparingInt(
                        entry -> BlockPos.m_122022_(entry.getKey()).m_123342_()).reversed()
                        .thenComparingInt(entry -> BlockPos.m_122022_(entry.getKey()).m_123341_())
                        .thenComparingInt(entry -> BlockPos.m_122022_(entry.getKey()).m_123343_()))
                .toList();
        // No confirmed writes left means cleanup is done; reconciliation is saved and completion
        // reported.
        if (pending.isEmpty()) {
            persistReconciliation(instance);
            return new ManifestRetractionRuntime.OwnedRetractionStep(0, List.of(), true);
        }
        int highest = BlockPos.m_122022_(pending.get(0).getKey()).m_123342_();
        List<Map.Entry<Long, EncounterPrefabJournal.Write>> layer = pending.stream()
                .filter(entry -> BlockPos.m_122022_(entry.getKey()).m_123342_() == highest).toList();
        // An unloaded position in the top layer pauses the step with nothing spent and completion
        // not reported.
        if (layer.stream().anyMatch(entry -> !level.m_46805_(BlockPos.m_122022_(entry.getKey())))) {
            persistReconciliation(instance);
            return new ManifestRetractionRuntime.OwnedRetractionStep(0, List.of(), false);
        }
        int spent = 0;
        List<PlannedBlock> removed = new ArrayList<>();
        if (activeCleanup != null) throw new IOException("Nested encounter cleanup rejected");
        int limit = Math.min(layer.size(), Math.max(0, budget));
        // Works through the layer up to the budget in chunks of MUTATION_BATCH_SIZE. Each chunk
        // marks eligible writes INTENT and saves before mutating, then in finally invalidates any
        // intent left and saves again, so the journal brackets every world change.
        for (int offset = 0; offset < limit; offset += MUTATION_BATCH_SIZE) {
            List<Map.Entry<Long, EncounterPrefabJournal.Write>> batch = layer.subList(
                    offset, Math.min(limit, offset + MUTATION_BATCH_SIZE));
            Map<Long, BlockState> expected = new LinkedHashMap<>();
            for (Map.Entry<Long, EncounterPrefabJournal.Write> entry : batch) {
                EncounterPrefabJournal.Write write = entry.getValue();
                BlockPos position = BlockPos.m_122022_(entry.getKey());
                spent++;
                BlockState current = level.m_8055_(position);
                if (playerOwnershipVerified(level, instance, position) && write.eligibleCleanup(
                        NbtUtils.m_129202_(current), level.m_7702_(position) != null)) {
                    write.proof = EncounterPrefabJournal.Proof.INTENT;
                    expected.put(entry.getKey(), current);
                } else {
                    write.invalidate("Cleanup state/NBT changed; retained");
                }
            }
            persist(instance);
            try {
                mutateCleanupBatch(level, instance, retraction,
                        batch.stream().map(Map.Entry::getKey).toList(), expected, removed);
            } finally {
                batch.forEach(entry -> {
                    if (entry.getValue().proof == EncounterPrefabJournal.Proof.INTENT) {
                        entry.getValue().invalidate("Incomplete cleanup batch; retained");
                    }
                });
                persist(instance);
            }
        }
        // A zero budget changes nothing and only saves reconciliation.
        if (limit == 0) persistReconciliation(instance);
        // Completion is reported only when no CONFIRMED write remains in the whole instance, not
        // just in this layer.
        return new ManifestRetractionRuntime.OwnedRetractionStep(spent, removed,
                instance.writes.values().stream().noneMatch(write ->
                        write.proof == EncounterPrefabJournal.Proof.CONFIRMED));
    }

    private void mutateCleanupBatch(ServerLevel level, EncounterPrefabJournal.Instance instance,
                                    ManifestRetractionRecord retraction, List<Long> positions,
                                    Map<Long, BlockState> expected, List<PlannedBlock> removed)
            throws IOException {
        if (activeCleanup != null) throw new IOException("Nested encounter cleanup rejected");
        // Positions without an expected state are skipped. A write that is no longer INTENT, is
        // unloaded, lost its player ownership, changed state or gained an m_7702_ value is
        // invalidated and kept.
        for (long packedPosition : positions) {
            EncounterPrefabJournal.Write write = instance.writes.get(packedPosition);
            BlockPos position = BlockPos.m_122022_(packedPosition);
            BlockState current = expected.get(packedPosition);
            if (current == null) continue;
            if (write.proof != EncounterPrefabJournal.Proof.INTENT || !level.m_46805_(position)
                    || !playerOwnershipVerified(level, instance, position)
                    || !level.m_8055_(position).equals(current)
                    || level.m_7702_(position) != null) {
                write.invalidate("Cleanup state/NBT changed during batch; retained");
                continue;
            }
            // activeCleanup is set for exactly this call so externalMutation accepts the change,
            // and is cleared in finally even if the mutator throws.
            activeCleanup = new CleanupMutation(instance, retraction.retractionId(), position);
            try {
                var result = PrefabWorldMutator.apply(
                        level, retraction.retractionId(), List.of(new PrefabWorldMutator.BlockMutation(
                                position, current, Blocks.f_50016_.m_49966_(), null)));
                // A write becomes REMOVED only when the mutator applied exactly one change and
                // m_60795_ holds for the resulting state; a removed block is recorded with its
                // prior state.
                if (write.proof == EncounterPrefabJournal.Proof.INTENT && result.applied() == 1
                        && level.m_8055_(position).m_60795_()) {
                    write.proof = EncounterPrefabJournal.Proof.REMOVED;
                    if (PlayerArcaneTowers.isPlayerTower(instance.request)) {
                        PlayerTowerBlockOwnership.set(level, position, null);
                    }
                    removed.add(new PlannedBlock(removed.size(), position, current, null));
                } else {
                    write.invalidate("Cleanup mutator conflict; retained");
                }
            } finally {
                activeCleanup = null;
            }
        }
    }

    public ManifestRetractionRecord finishRetraction(DeploymentOperationRecord operation,
                                                     ManifestRetractionRecord retraction) throws IOException {
        checkThread();
        // Finishing needs the same identity as abandonment and no CONFIRMED or INTENT writes left;
        // INVALID writes are retained positions and turn the result into a conflict rather than
        // COMPLETED.
        if (retraction.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                || !permitsRetraction(operation, retraction.retractionId())
                || !operation.operationId().equals(retraction.deploymentOperationId())
                || !operation.actorId().equals(retraction.actorId())
                || !operation.blueprintId().equals(retraction.blueprintId())
                || !operation.dimension().equals(retraction.dimension())) {
            throw new IOException("Encounter commit identity rejected");
        }
        EncounterPrefabJournal.Instance instance = find(operation);
        if (instance.writes.values().stream().anyMatch(write ->
                write.proof == EncounterPrefabJournal.Proof.CONFIRMED
                        || write.proof == EncounterPrefabJournal.Proof.INTENT)) {
            throw new IOException("Encounter cleanup is incomplete");
        }
        instance.state = EncounterPrefabJournal.State.STOPPED;
        persist(instance);
        long conflicts = instance.writes.values().stream().filter(write ->
                write.proof == EncounterPrefabJournal.Proof.INVALID).count();
        if (conflicts > 0) {
            LOGGER.warn("Tower {} cleanup retained {} positions; operation={}, retraction={}, reason={}",
                    instance.request.towerId(), conflicts, operation.operationId(),
                    retraction.retractionId(), instance.reason);
        }
        return conflicts == 0 ? retraction.phase(ManifestRetractionPhase.COMPLETED)
                : retraction.conflict("Encounter cleanup retained " + conflicts + " unowned/modified positions");
    }

    public ManifestRetractionRecord abandonRetraction(DeploymentOperationRecord operation,
                                                      ManifestRetractionRecord retraction,
                                                      String reason) throws IOException {
        checkThread();
        // Abandonment invalidates every write, including ones never removed, then stops the
        // instance with the given reason and reports the retraction as a conflict.
        if (retraction.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                || !permitsRetraction(operation, retraction.retractionId())
                || !operation.operationId().equals(retraction.deploymentOperationId())
                || !operation.actorId().equals(retraction.actorId())
                || !operation.blueprintId().equals(retraction.blueprintId())
                || !operation.dimension().equals(retraction.dimension())) {
            throw new IOException("Encounter abandonment identity rejected");
        }
        EncounterPrefabJournal.Instance instance = find(operation);
        instance.writes.values().forEach(write -> write.invalidate(
                "Cleanup interrupted; residual retained: " + reason));
        instance.state = EncounterPrefabJournal.State.STOPPED;
        instance.reason = reason;
        persist(instance);
        return retraction.conflict(reason);
    }

    public ManifestRetractionRecord abandonUnavailableRetraction(ManifestRetractionRecord retraction,
                                                                 String reason) throws IOException {
        checkThread();
        // For a retraction whose operation the runtime no longer provides, the instance is found
        // by its stored operation id and checked against the request's tower, owner, blueprint and
        // dimension.
        EncounterPrefabJournal.Instance instance = journal.all().stream()
                .filter(candidate -> retraction.deploymentOperationId().equals(candidate.operationId))
                .findFirst().orElse(null);
        if (retraction.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN || instance == null
                || !retractionId(instance.request.towerId()).equals(retraction.retractionId())
                || !instance.request.ownerId().equals(retraction.actorId())
                || !instance.request.blueprintId().equals(retraction.blueprintId())
                || !instance.request.dimension().equals(retraction.dimension())) {
            throw new IOException("Encounter unavailable retraction identity rejected");
        }
        instance.stop(reason);
        instance.writes.values().forEach(write -> write.invalidate(
                "Cleanup interrupted; residual retained: " + reason));
        instance.state = EncounterPrefabJournal.State.STOPPED;
        persist(instance);
        return retraction.conflict(reason);
    }

    /**
     * Marks the single position the current retraction is allowed to change.
     */
    private record CleanupMutation(EncounterPrefabJournal.Instance instance, UUID retractionId,
                                   BlockPos position) {}

    @Nullable private EncounterPrefabJournal.Instance find(
            DeploymentOperationRecord operation) {
        // The indexed instance must match the operation's key, dimension, id, actor, blueprint and
        // manifest blob, with no one-use consumption and a zero settlement; any mismatch returns
        // null.
        EncounterPrefabJournal.Instance instance = find(operation.operationId());
        if (instance == null || !instance.request.operationKey().equals(operation.operationKey())
                || !instance.request.dimension().equals(operation.dimension())
                || !operation.operationId().equals(instance.operationId)
                || !instance.request.ownerId().equals(operation.actorId())
                || !instance.request.blueprintId().equals(operation.blueprintId())
                || !instance.manifestHash.equals(operation.manifest().blobId())
                || operation.consumeOneUse() || operation.soulSettlement().delta() != 0) {
            return null;
        }
        return instance;
    }

    @Nullable private EncounterPrefabJournal.Instance find(UUID operationId) {
        return operationIndex.get(operationId);
    }

    @Nullable private ServerLevel level(ResourceLocation dimension) {
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
    }

    /**
     * Every journal save goes through here so an IO failure always marks the service unhealthy
     * before it propagates.
     */
    private void persist(EncounterPrefabJournal.Instance instance) throws IOException {
        try {
            journal.save(instance);
        } catch (IOException failure) {
            healthy = false;
            throw failure;
        }
    }

    private void persistReconciliation(EncounterPrefabJournal.Instance instance) throws IOException {
        try {
            // While a live cleanup ticket still matches the current retraction, its writer covers
            // this instance and the reconciliation save is skipped.
            CleanupContinuation continuation = cleanupContinuations.get(retractionId(instance.request.towerId()));
            if (continuation != null && !continuation.publicationAttempted) {
                var writer = journal.ownedCleanupWriter();
                writer.observeFailure();
                var current = runtime.currentManifestRetraction(continuation.retraction.retractionId());
                var ticket = continuation.worldStarted ? continuation.result : continuation.intent;
                if (ticket != null && current != null && writer.matchesLive(ticket, instance, current)) {
                    // A live cleanup ticket still covers this instance; skip the reconciliation save.
                    return;
                }
            }
            // Otherwise the journal saves reconciliation only when the instance changed locally.
            journal.saveReconciliationIfLocallyChanged(instance);
        } catch (IOException failure) {
            healthy = false;
            throw failure;
        }
    }

    private void checkThread() {
        if (!server.m_18695_()) throw new IllegalStateException("Encounter prefab is server-thread only");
    }

    private static Result result(Status status, EncounterPrefabJournal.Instance instance, String reason) {
        return new Result(status, instance.request.towerId(), instance.operationId, reason);
    }

    /**
     * Decides owner validity, which positions the tower may occupy and whether a request may be
     * committed. By default player owners are refused and retraction runs with the normal
     * execution profile.
     */
    public interface Authority {
        OwnerState validate(ServerLevel level, EncounterPrefabRequest request);
        boolean mayOccupy(ServerLevel level, EncounterPrefabRequest request, BlockPos position);
        boolean mayCommit(ServerLevel level, EncounterPrefabRequest request);
        default boolean allowsPlayerOwner(ServerLevel level, EncounterPrefabRequest request) {
            return false;
        }
        default JobExecutionProfile retractionProfile() {
            return JobExecutionProfile.normal();
        }
    }

    /**
     * UNLOADED marks a state that may still become valid, such as a missing level, owner entity or
     * Authority, while INVALID is final for tick.
     */
    public enum OwnerState { VALID, UNLOADED, INVALID }
    public enum Status { ACCEPTABLE, PENDING_CONTENT, ACCEPTED, REJECTED, CANCELLED }
    public record Result(Status status, UUID towerId, @Nullable UUID operationId, String reason) {}

    /**
     * Server-approved template: catalog source with hash, local core, optional orb and weak point
     * anchors, finite lifetime, build speed range and block placement order.
     */
    public record TemplatePermit(ResourceLocation id, StructureRef.Catalog source, BlockPos localCore,
                                 @Nullable BlockPos localOrb, long maxLifetimeTicks,
                                 float minimumBuildMultiplier, float maximumBuildMultiplier,
                                 BlockPlacementOrder blockOrder,
                                 List<BlockPos> localWeakPoints) {
        public TemplatePermit(ResourceLocation id, StructureRef.Catalog source, BlockPos localCore,
                              @Nullable BlockPos localOrb, long maxLifetimeTicks,
                              float minimumBuildMultiplier, float maximumBuildMultiplier,
                              BlockPlacementOrder blockOrder) {
            this(id, source, localCore, localOrb, maxLifetimeTicks, minimumBuildMultiplier,
                    maximumBuildMultiplier, blockOrder, List.of());
        }

        public TemplatePermit(ResourceLocation id, StructureRef.Catalog source, BlockPos localCore,
                              @Nullable BlockPos localOrb, long maxLifetimeTicks) {
            this(id, source, localCore, localOrb, maxLifetimeTicks, 1.0F, 1.0F,
                    BlockPlacementOrder.CHUNK);
        }

        public TemplatePermit(ResourceLocation id, StructureRef.Catalog source, BlockPos localCore,
                              long maxLifetimeTicks) {
            this(id, source, localCore, null, maxLifetimeTicks);
        }

        /**
         * Anchors are normalized by m_7949_. At most four distinct weak points, none at the core
         * or orb; the lifetime must be positive, the hash 64 lowercase hex characters, and the
         * build multipliers finite with 0 < minimum <= maximum <= 10.
         */
        public TemplatePermit {
            Objects.requireNonNull(id);
            Objects.requireNonNull(source);
            Objects.requireNonNull(localCore);
            localCore = localCore.m_7949_();
            localOrb = localOrb == null ? null : localOrb.m_7949_();
            localWeakPoints = localWeakPoints.stream().map(BlockPos::m_7949_).toList();
            if (localWeakPoints.size() > 4
                    || new HashSet<>(localWeakPoints).size() != localWeakPoints.size()
                    || localWeakPoints.contains(localCore)
                    || localOrb != null && localWeakPoints.contains(localOrb)) {
                throw new IllegalArgumentException("Invalid template weak point anchors");
            }
            if (maxLifetimeTicks <= 0L || !source.contentHash().matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid template permit");
            }
            Objects.requireNonNull(blockOrder);
            if (!Float.isFinite(minimumBuildMultiplier) || !Float.isFinite(maximumBuildMultiplier)
                    || minimumBuildMultiplier <= 0.0F
                    || maximumBuildMultiplier < minimumBuildMultiplier
                    || maximumBuildMultiplier > 10.0F) {
                throw new IllegalArgumentException("Invalid template build speed");
            }
        }

        /**
         * The random seed comes from the tower id, so a tower always gets the same multiplier in
         * the permit's range: a range of 1.0 to 3.0 with a draw of 0.5 gives 2.0.
         */
        public JobExecutionProfile executionProfile(UUID towerId) {
            Objects.requireNonNull(towerId);
            var random = new Random(towerId.getMostSignificantBits()
                    ^ Long.rotateLeft(towerId.getLeastSignificantBits(), 23));
            float multiplier = minimumBuildMultiplier
                    + (maximumBuildMultiplier - minimumBuildMultiplier) * random.nextFloat();
            return new JobExecutionProfile(1, multiplier, true, blockOrder);
        }
    }

    public record Snapshot(EncounterPrefabRequest request, EncounterPrefabJournal.State state,
                           @Nullable UUID operationId, String manifestHash, BlockPos core,
                           @Nullable BlockPos orb, @Nullable UUID coreEntityId,
                           @Nullable UUID orbEntityId, boolean deploymentReady, boolean available,
                           long cleanupConflicts, String reason,
                           List<EncounterPrefabNode.Binding> weakPoints) {
        /**
         * Copies weakPoints into an unmodifiable list.
         */
        public Snapshot {
            weakPoints = List.copyOf(weakPoints);
        }

        public Snapshot(EncounterPrefabRequest request, EncounterPrefabJournal.State state,
                        @Nullable UUID operationId, String manifestHash, BlockPos core,
                        @Nullable BlockPos orb, @Nullable UUID coreEntityId,
                        @Nullable UUID orbEntityId, boolean deploymentReady, boolean available,
                        long cleanupConflicts, String reason) {
            this(request, state, operationId, manifestHash, core, orb, coreEntityId, orbEntityId,
                    deploymentReady, available, cleanupConflicts, reason, List.of());
        }

        public Snapshot(EncounterPrefabRequest request, EncounterPrefabJournal.State state,
                        @Nullable UUID operationId, String manifestHash, BlockPos core,
                        boolean available, long cleanupConflicts, String reason) {
            // Uses available for both deploymentReady and available, with no orb, no node ids and
            // no weak points.
            this(request, state, operationId, manifestHash, core, null, null, null,
                    available, available, cleanupConflicts, reason);
        }
    }

    public record NodeSnapshot(EncounterPrefabRequest request,
                               EncounterPrefabJournal.State state, BlockPos core,
                               @Nullable BlockPos orb, @Nullable UUID coreEntityId,
                               @Nullable UUID orbEntityId,
                               List<EncounterPrefabNode.Binding> weakPoints) {
        public NodeSnapshot {
            weakPoints = List.copyOf(weakPoints);
        }
    }

    /**
     * Output of prepareSite that commit uses: level, stored manifest reference, transform, world
     * node anchors and every planned write.
     */
    private record PreparedSite(ServerLevel level, StructureRef.Manifest manifest,
                                com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform transform,
                                BlockPos core, @Nullable BlockPos orb, List<PlannedBlock> blocks,
                                List<BlockPos> weakPoints) {}
}

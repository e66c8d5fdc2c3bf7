/*
 * Drives the server's prefab structure work from one runtime that start creates and stop clears.
 * That work covers legacy deploy, retract and capture/remove Jobs held by PrefabJobCoordinator,
 * chunked manifest deployments in DeploymentOperationStore, and manifest retractions in
 * ManifestRetractionStore. Each tick runs manifest operations under an adaptive block and time
 * budget, advances at most one manifest retraction, then walks the legacy Jobs. Progress lives in
 * stores under the world folder; the in-memory sets and maps only cache plans, gate visuals and
 * rate-limit stall warnings, so they start empty after every restart. Soul settlements, one-use
 * blueprint consumption and carried-item repair follow job outcomes through ledgers and receipt
 * lists.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.Polarice3.Goety.client.particles.AbsorbTrailParticleOption;
import com.Polarice3.Goety.client.particles.ModParticleTypes;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemDiagnostics;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemProjection;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.storage.BlueprintProjectionSettlementStore;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PredeploymentSnapshot;
import com.renvivel.goeticlegacy.common.prefab.storage.PrefabJobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.SoulSettlementStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.event.personalcourt.PersonalCourtSyncEvents;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockPlaceAnimation;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockRetractAnimation;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
	private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
	/**
	 * Holds the runtime between start and stop. It is volatile so active() on any thread sees the
	 * instance published at the end of start, and it reads null before recovery finishes or after
	 * stop.
	 */
	private static volatile PrefabJobRuntime active;
	/**
	 * Keys of lists in each player's persistent data: operation ids whose one-use blueprint was
	 * consumed, one-count copies of those consumed items, and retraction ids whose soul refund was
	 * paid. The id lists let callers repeat consumption and refunds every tick while each takes
	 * effect at most once per id.
	 */
	private static final String MANIFEST_CONSUMPTION_RECEIPTS = "GoeticLegacyManifestBlueprintConsumptions";
	private static final String MANIFEST_CONSUMED_ITEMS = "GoeticLegacyManifestConsumedItems";
	private static final String MANIFEST_RETRACTION_REFUND_RECEIPTS = "GoeticLegacyManifestRetractionRefunds";

	private final MinecraftServer server;
	private final Path worldRoot;
	private final StructureBlobStore blobs;
	private final PrefabJobCoordinator coordinator;
	private final DeploymentOperationStore operations;
	private final ChunkTaskStore manifestTasks;
	private final ScopeBaselineStore scopeBaselines;
	private final CaptureChunkTaskStore captureTasks;
	private final RetractionResultStore retractionResults;
	private final CurrentWorldRetractionEngine captureEngine;
	private final ManifestDeploymentRuntime manifestRuntime;
	private final ManifestRetractionStore manifestRetractions;
	private final ManifestRetractionRuntime manifestRetractionRuntime;
	private final AdaptiveDeploymentBudget manifestBudget = new AdaptiveDeploymentBudget();
	private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
	private final SoulSettlementLedger settlementLedger;
	private final BlueprintProjectionSettlementStore projectionSettlements;
	private final RetractQuarantineManager quarantines;
	/**
	 * Completed Job ids whose settlement and player sync already ran in this runtime. The set is
	 * not persisted, so each COMPLETED Job is reconciled once more by reconcileCompletedJournal
	 * after every restart.
	 */
	private final Set<UUID> reconciledTerminalJobs = new HashSet<>();
	/**
	 * Ids of Jobs that start found mid-run. They advance without visuals, and a recovered
	 * retraction handles its whole removal plan in one batch.
	 */
	private final Set<UUID> recoveredJobs = new HashSet<>();
	/**
	 * Jobs whose visuals were stopped or never started. It is checked together with recoveredJobs
	 * before any animation is sent, and an id is cleared when its Job completes.
	 */
	private final Set<UUID> suppressedVisualJobs = new HashSet<>();
	/**
	 * Last progress fingerprint per manifest retraction, used by observeManifestRetraction to spot
	 * stalls. An entry is dropped once its retraction is terminal.
	 */
	private final Map<UUID, ManifestRetractionProgressWatch> manifestRetractionProgress = new HashMap<>();
	/**
	 * Total block count per personal-court operation, loaded once from its manifest by
	 * manifestOperationBudget. An entry is dropped when the operation turns terminal, is abandoned
	 * or is cancelled.
	 */
	private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
	/**
	 * Consecutive advance failures per personal-court operation. Any successful tick resets the
	 * count, and reaching 20 abandons the operation.
	 */
	private final Map<UUID, Integer> platformAdvanceFailures = new HashMap<>();
	/**
	 * Stall watch per capture/remove Job, kept by observeCaptureProgress and removed once the Job
	 * completes or ends.
	 */
	private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();
	/**
	 * Offsets that rotate which applying operation, or which retraction, goes first on each call,
	 * so one entry cannot keep the front of the queue.
	 */
	private int manifestRoundRobinCursor;
	private int retractionRoundRobinCursor;
	/**
	 * Compiled plan and expected source states per DEPLOY Job. createDeployContext builds an entry
	 * once, and it is reused each tick until the Job completes or ends.
	 */
	private final Map<UUID, DeployExecutionContext> deployContexts = new HashMap<>();
	private final PrefabJobVisualController visuals = new PrefabJobVisualController();

	private PrefabJobRuntime(MinecraftServer server) {
		this.server = server;
		// Absolute, normalized world folder. Every store below is opened relative to it, so all
		// runtime state belongs to this one world.
		this.worldRoot = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
		this.blobs = StructureBlobStore.inWorld(worldRoot);
		this.coordinator = new PrefabJobCoordinator(PrefabJobStore.inWorld(worldRoot), new PrefabRegionLockManager());
		this.operations = DeploymentOperationStore.inWorld(worldRoot);
		this.manifestTasks = ChunkTaskStore.inWorld(worldRoot);
		this.scopeBaselines = ScopeBaselineStore.inWorld(worldRoot);
		this.captureTasks = CaptureChunkTaskStore.inWorld(worldRoot);
		this.retractionResults = RetractionResultStore.inWorld(worldRoot);
		// The capture engine and the retraction runtime each get their own two-entry
		// PieceNbtCache. The capture engine also receives manifestTasks next to the capture task
		// store.
		this.captureEngine = new CurrentWorldRetractionEngine(captureTasks, scopeBaselines, blobs,
				new PieceNbtCache(2), manifestTasks);
		this.manifestRuntime = new ManifestDeploymentRuntime(operations, manifestTasks, blobs, 1, 1, 6, 4,
				manifestVisuals, scopeBaselines);
		this.manifestRetractions = ManifestRetractionStore.inWorld(worldRoot);
		this.manifestRetractionRuntime = new ManifestRetractionRuntime(manifestRetractions, operations, manifestTasks,
				blobs, new PieceNbtCache(2), (level, operation, retraction, blocks) -> {
					// Retraction animations are forwarded only when the retraction's profile has
					// effects enabled; block removal itself does not depend on this.
					if (retraction.executionProfile().effectsEnabled()) {
						manifestVisuals.retracted(level, operation, retraction, blocks);
					}
				}, scopeBaselines, captureTasks, retractionResults);
		this.settlementLedger = new SoulSettlementLedger(SoulSettlementStore.inWorld(worldRoot));
		this.projectionSettlements = BlueprintProjectionSettlementStore.inWorld(worldRoot);
		this.quarantines = new RetractQuarantineManager();
	}

	/**
	 * @throws IOException when crash recovery cannot read or persist Job records
	 */
	public static synchronized Started start(MinecraftServer server) throws IOException {
		Objects.requireNonNull(server, "server");
		// Only one runtime may exist at a time. start and stop are synchronized on the class, so a
		// second start before stop fails instead of replacing the active runtime.
		if (active != null) {
			throw new IllegalStateException("PrefabJobRuntime is already active");
		}
		PrefabJobRuntime runtime = new PrefabJobRuntime(server);
		// Coordinator and operation recovery run before any counting, so the log lines and the
		// recovered set see what those calls leave behind. An IOException from either leaves
		// active unset.
		PrefabJobCoordinator.RecoveryReport report = runtime.coordinator.recover();
		runtime.operations.recover();
		List<ManifestRetractionRecord> recoveredRetractions = runtime.manifestRetractions.all();
		long activeRetractions = recoveredRetractions.stream().filter(retraction -> !retraction.phase().terminal())
				.count();
		long conflictedRetractions = recoveredRetractions.stream()
				.filter(retraction -> retraction.phase() == ManifestRetractionPhase.CONFLICTED).count();
		LOGGER.info(
				"Manifest prefab recovery: operations={}, retractions={}, activeRetractions={}, conflictedRetractions={}",
				runtime.operations.all().size(), recoveredRetractions.size(), activeRetractions,
				conflictedRetractions);
		// These counts feed only the log line. A Job counts as active when its phase is none of
		// COMPLETED, FAILED or CONFLICTED.
		long legacyActive = runtime.coordinator.all().stream()
				.filter(candidate -> !candidate.phase().equals(JobPhase.COMPLETED)
						&& !candidate.phase().equals(JobPhase.FAILED)
						&& !candidate.phase().equals(JobPhase.CONFLICTED))
				.count();
		long captureActive = runtime.coordinator.all().stream()
				.filter(candidate -> candidate.type() == JobType.CAPTURE_REMOVE
						&& candidate.phase() != JobPhase.COMPLETED && candidate.phase() != JobPhase.FAILED
						&& candidate.phase() != JobPhase.CONFLICTED)
				.count();
		long legacyFailed = runtime.coordinator.all().stream().filter(candidate -> candidate.phase() == JobPhase.FAILED)
				.count();
		long legacyConflicted = runtime.coordinator.all().stream()
				.filter(candidate -> candidate.phase() == JobPhase.CONFLICTED).count();
		LOGGER.info(
				"Prefab job recovery detail: legacyActive={}, captureRemoveActive={}, conflicted={}, failed={}",
				legacyActive, captureActive, legacyConflicted, legacyFailed);
		// Every Job caught in a runnable phase is put in recoveredJobs so it resumes silently.
		// Visuals are stopped for every Job whose dimension is loaded, so nothing from before the
		// restart keeps animating.
		for (PrefabJobRecord job : runtime.coordinator.all()) {
			if (isRunnable(job.phase()) && job.phase() != JobPhase.COMPLETED) {
				runtime.recoveredJobs.add(job.jobId());
			}
			ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, job.dimension()));
			if (level != null) {
				runtime.visuals.stop(level, job);
			}
		}
		// Platforms are preloaded before active is published, so active() still returns null while
		// preload runs.
		PersonalCourtPlatforms.preload(runtime, server);
		active = runtime;
		return new Started(runtime, report);
	}

	public static synchronized void stop(MinecraftServer server) {
		// Does nothing unless the given server owns the active runtime. Quarantines and cached
		// plans are cleared and both manifest runtimes closed before active is reset.
		if (active != null && active.server == server) {
			PersonalCourtPlatforms.stopPreloads(server);
			active.quarantines.clear();
			active.deployContexts.clear();
			active.manifestRuntime.close();
			active.manifestRetractionRuntime.close();
			active = null;
		}
	}

	@Nullable
	public static PrefabJobRuntime active() {
		return active;
	}

	public Path worldRoot() {
		return worldRoot;
	}

	public StructureBlobStore blobs() {
		return blobs;
	}

	public PrefabJobCoordinator coordinator() {
		return coordinator;
	}

	public SoulSettlementLedger settlementLedger() {
		return settlementLedger;
	}

	public DeploymentOperationStore operations() {
		return operations;
	}

	public ManifestDeploymentPreparer manifestPreparer() {
		// Builds a new preparer on every call; each one shares this runtime's stores.
		return new ManifestDeploymentPreparer(operations, manifestTasks, blobs, scopeBaselines);
	}

	public int activeManifestLeases() {
		return manifestRuntime.activeLeases();
	}

	public int decodedManifestPieces() {
		return manifestRuntime.decodedPieces();
	}

	public List<ManifestRetractionRecord> manifestRetractions() throws IOException {
		return manifestRetractions.all();
	}

	public void installRetractQuarantine(PrefabJobRecord job, PlacementPlan plan) {
		quarantines.install(job, plan);
	}

	/**
	 * A Job matches when either its blueprint or its actor matches. Running Jobs block, while
	 * FAILED and CONFLICTED ones never do. A COMPLETED Job blocks only while its non-zero
	 * settlement is not durably applied, and an unreadable ledger also counts as blocking. As a
	 * side effect, the capture stall watch of each matched completed Job is dropped.
	 */
	public boolean hasActiveJob(UUID blueprintId, UUID actorId) {
		for (PrefabJobRecord job : coordinator.all()) {
			boolean sameBlueprint = job.blueprintId().equals(blueprintId);
			boolean sameActor = job.actorId().equals(actorId);
			if (!sameBlueprint && !sameActor) {
				continue;
			}
			if (job.phase() != JobPhase.COMPLETED && job.phase() != JobPhase.FAILED
					&& job.phase() != JobPhase.CONFLICTED) {
				return true;
			}
			if (job.phase() == JobPhase.COMPLETED) {
				captureProgress.remove(job.jobId());
				if (!requiresDurableSettlement(job)) {
					continue;
				}
				try {
					if (settlementLedger.isDurablyApplied(job)) {
						continue;
					}
					return true;
				} catch (IOException unreadableLedger) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasActiveDeployment(UUID blueprintId, UUID actorId) {
		// Treats the caller as a player request, so Jobs and operations of the same actor also
		// count.
		return hasActiveDeployment(blueprintId, actorId, false);
	}

	/**
	 * Answers whether a new deployment must wait. For a system platform request, the legacy Job
	 * check uses only the blueprint and an operation never matches by actor. For a player request,
	 * the actor also does not match personal-court platform operations, so that platform work
	 * never blocks the owner's own deployments.
	 */
	public boolean hasActiveDeployment(UUID blueprintId, UUID actorId, boolean systemPlatformRequest) {
		if (!systemPlatformRequest && hasActiveJob(blueprintId, actorId)) {
			return true;
		}
		if (systemPlatformRequest) {
			for (PrefabJobRecord job : coordinator.all()) {
				if (job.blueprintId().equals(blueprintId) && job.phase() != JobPhase.COMPLETED
						&& job.phase() != JobPhase.FAILED && job.phase() != JobPhase.CONFLICTED) {
					return true;
				}
			}
		}
		for (DeploymentOperationRecord operation : operations.all()) {
			boolean sameBlueprint = operation.blueprintId().equals(blueprintId);
			boolean sameActor = operation.actorId().equals(actorId) && !systemPlatformRequest
					&& !isSystemPlatformOperation(operation);
			boolean sameSubject = sameBlueprint || sameActor;
			if (!sameSubject) {
				continue;
			}
			if (!operation.phase().terminal()) {
				return true;
			}
			// A terminal operation still blocks while a non-zero settlement from a FAILED or
			// COMPLETED_WITH_CONFLICTS run has not reached REFUNDED. The condition reads (neither
			// of those phases) or (delta is zero), and either part makes the operation irrelevant.
			if (operation.phase() != DeploymentOperationPhase.FAILED
					&& operation.phase() != DeploymentOperationPhase.COMPLETED_WITH_CONFLICTS
					|| operation.soulSettlement().delta() == 0) {
				continue;
			}
			try {
				if (settlementLedger.state(operation) == SoulSettlementState.REFUNDED) {
					continue;
				}
				return true;
			} catch (IOException unreadableLedger) {
				return true;
			}
		}
		// Any unfinished manifest retraction on the same blueprint or actor blocks, whatever the
		// request kind. An unreadable retraction store also counts as blocking.
		try {
			for (ManifestRetractionRecord retraction : manifestRetractions.all()) {
				if (!retraction.phase().terminal()
						&& (retraction.blueprintId().equals(blueprintId) || retraction.actorId().equals(actorId))) {
					return true;
				}
			}
		} catch (IOException unreadableRetractions) {
			return true;
		}
		return false;
	}

	/**
	 * Both the theme and the key prefix must match; commitPersonalCourtLevel later parses the rest
	 * of that key.
	 */
	public static boolean isSystemPlatformOperation(DeploymentOperationRecord operation) {
		return "personal_court_expansion".equals(operation.visualTheme())
				&& operation.operationKey().startsWith("personal_court/");
	}

	/**
	 * Actor-only form of hasActiveJob. It applies the same settlement rule but does not clear any
	 * capture watch.
	 */
	public boolean hasActiveJob(UUID actorId) {
		for (PrefabJobRecord job : coordinator.all()) {
			if (!job.actorId().equals(actorId)) {
				continue;
			}
			if (job.phase() != JobPhase.COMPLETED && job.phase() != JobPhase.FAILED
					&& job.phase() != JobPhase.CONFLICTED) {
				return true;
			}
			if (job.phase() == JobPhase.COMPLETED && requiresDurableSettlement(job)) {
				try {
					if (settlementLedger.isDurablyApplied(job)) {
						continue;
					}
					return true;
				} catch (IOException unreadableLedger) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A completed Job with a non-zero soul settlement keeps counting as active
	 * until that settlement is durably applied.
	 */
	static boolean requiresDurableSettlement(PrefabJobRecord job) {
		return job.phase() == JobPhase.COMPLETED && job.soulSettlement().delta() != 0;
	}

	/**
	 * Full repair pass when a player syncs. It first warns for each pending projection that no
	 * carried item can match. Then it re-projects every blueprint in the inventory item list and
	 * offhand from the registry, refreshes the player's menu, and settles the repaired ids. Last,
	 * it consumes one-use blueprints whose record is already DEPLOYED.
	 */
	public void syncPlayerBlueprints(ServerPlayer player) {
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
		List<BlueprintProjectionSettlement> pending = pendingProjections(player.m_20148_());
		for (BlueprintProjectionSettlement settlement : pending) {
			ProjectionScan scan = scanPlayerBlueprints(player, settlement.blueprintId());
			// A matching count of zero means this pass cannot settle the record. The warning
			// separates carriers with no id from carriers holding other ids.
			if (scan.matching() == 0) {
				LOGGER.warn("[PrefabBlueprintSync] Pending projection cannot be applied on player sync: "
						+ "player={} (uuid={}), blueprintId={}, jobId={}, blueprintCarriers={}, carriersWithoutId={}. "
						+ "The authoritative record may exist, but no carried blueprint has the UUID needed to correlate it.",
						player.m_7755_().getString(), player.m_20148_(), settlement.blueprintId(),
						settlement.jobId(), scan.totalBlueprints(), scan.withoutId());
			}
		}
		Set<UUID> repaired = new HashSet<>();
		for (ItemStack stack : player.m_150109_().f_35974_) {
			repaired.addAll(repairCarrier(player.m_284548_(), stack, registry));
		}
		repaired.addAll(repairCarrier(player.m_284548_(), player.m_21206_(), registry));
		player.f_36095_.m_38946_();
		settleRepairedProjections(player.m_20148_(), repaired);
		// Runs after all stacks are repaired and takes one item from each one-use stack whose
		// registry record is DEPLOYED.
		consumeCommittedOneUseBlueprints(player, registry);
		LOGGER.debug("[PrefabBlueprintSync] Player projection sync finished: player={} (uuid={}), "
				+ "pendingBefore={}, repaired={}", player.m_7755_().getString(), player.m_20148_(),
				pending.size(), repaired);
	}

	/**
	 * Repairs only the carriers holding a blueprint whose projection is still
	 * pending for this player.
	 */
	public void settlePendingBlueprintProjections(ServerPlayer player) {
		// Returns at once when nothing is pending, and touches only carriers that hold a pending
		// blueprint. A carrier holding two pending ids is repaired once per id.
		List<BlueprintProjectionSettlement> pending = pendingProjections(player.m_20148_());
		if (pending.isEmpty()) {
			return;
		}
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
		Set<UUID> repaired = new HashSet<>();
		for (BlueprintProjectionSettlement settlement : pending) {
			UUID targetId = settlement.blueprintId();
			for (ItemStack carrier : player.m_150109_().f_35974_) {
				if (carrierContainsBlueprint(carrier, targetId)) {
					repaired.addAll(repairCarrier(player.m_284548_(), carrier, registry));
				}
			}
			ItemStack offhand = player.m_21206_();
			if (carrierContainsBlueprint(offhand, targetId)) {
				repaired.addAll(repairCarrier(player.m_284548_(), offhand, registry));
			}
		}
		// The menu refresh is skipped when nothing was repaired.
		if (!repaired.isEmpty()) {
			player.f_36095_.m_38946_();
		}
		settleRepairedProjections(player.m_20148_(), repaired);
	}

	/**
	 * Entry point for a single carrier outside a player context. Repaired ids are settled by
	 * blueprint id alone, because the actor is passed as null.
	 */
	public Set<UUID> repairCarrier(ServerLevel level, ItemStack carrier) {
		Set<UUID> repaired = repairCarrier(level, carrier, BlueprintRegistrySavedData.get(level));
		if (!repaired.isEmpty()) {
			settleRepairedProjections(null, repaired);
		}
		return repaired;
	}

	/**
	 * @throws IllegalArgumentException when maxBlocksPerJob is not positive
	 */
	public void tick(int maxBlocksPerJob) {
		// Does one server tick of work in a fixed order: visuals, manifest deployments, one
		// manifest retraction, then legacy Jobs. The argument caps legacy batches, and zero or
		// negative values are rejected before anything runs.
		if (maxBlocksPerJob <= 0) {
			throw new IllegalArgumentException("maxBlocksPerJob must be positive");
		}
		visuals.tick(server);
		tickManifestOperations(maxBlocksPerJob);
		tickManifestRetractions(maxBlocksPerJob);
		// Iterates a copy, because transitions and conflicts made below update the coordinator
		// while the loop runs.
		for (PrefabJobRecord job : List.copyOf(coordinator.all())) {
			// Completed Jobs drop their cached plan. Once per runtime, their settlement and player
			// sync are replayed.
			if (job.phase() == JobPhase.COMPLETED) {
				deployContexts.remove(job.jobId());
				reconcileCompletedJournal(job);
				continue;
			}
			// Failed or conflicted Jobs release capture tasks and end capture visuals, then refund
			// any non-zero settlement to an online actor. This branch runs every tick, so an
			// offline actor is tried again on a later tick.
			if (job.phase() == JobPhase.FAILED || job.phase() == JobPhase.CONFLICTED) {
				captureProgress.remove(job.jobId());
				deployContexts.remove(job.jobId());
				if (job.type() == JobType.CAPTURE_REMOVE) {
					ServerLevel terminalLevel = server
							.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, job.dimension()));
					if (terminalLevel != null) {
						manifestVisuals.end(terminalLevel, job.jobId(), job.bounds().m_162394_(),
								job.phase() == JobPhase.FAILED ? PacketPrefabVisualEnd.Result.FAILED
										: PacketPrefabVisualEnd.Result.CONFLICTED);
					}
					captureTasks.releaseOperation(job.jobId());
				}
				if (job.soulSettlement().delta() != 0) {
					ServerPlayer actor = server.m_6846_().m_11259_(job.actorId());
					if (actor != null) {
						try {
							settlementLedger.refund(job, actor);
						} catch (IOException failure) {
							LOGGER.error("Could not refund terminal prefab Job {}", job.jobId(), failure);
						}
					}
				}
				continue;
			}
			// Only DEPLOY, RETRACT and CAPTURE_REMOVE Jobs in a runnable phase go further. The
			// condition reads (none of those types) or (not runnable).
			if (job.type() != JobType.DEPLOY && job.type() != JobType.RETRACT
					&& job.type() != JobType.CAPTURE_REMOVE || !isRunnable(job.phase())) {
				continue;
			}
			// Removal cleanup in QUARANTINED or APPLYING runs every tick. Everything else runs
			// only on ticks where the server tick counter is a multiple of the profile's
			// processInterval; with interval 5 that is ticks 0, 5, 10 and so on.
			boolean fastRetractCleanup = (job.type() == JobType.RETRACT
					|| job.type() == JobType.CAPTURE_REMOVE)
					&& (job.phase() == JobPhase.QUARANTINED || job.phase() == JobPhase.APPLYING);
			if (!fastRetractCleanup
					&& server.m_129921_() % job.executionProfile().processInterval() != 0) {
				continue;
			}
			ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, job.dimension()));
			// A Job whose dimension is not loaded is conflicted rather than left waiting.
			if (level == null) {
				conflict(job, "deployment dimension is unavailable");
				continue;
			}
			try {
				ServerPlayer actor = server.m_6846_().m_11259_(job.actorId());
				boolean effectsEnabled = job.executionProfile().effectsEnabled();
				// A recovered Job has its visuals stopped once; add returns false on later ticks,
				// so stop is not repeated.
				if (recoveredJobs.contains(job.jobId()) && suppressedVisualJobs.add(job.jobId())) {
					visuals.stop(level, job);
				}
				// A negative delta is a charge paid before any DEPLOY or CAPTURE_REMOVE work. With
				// the actor offline, the Job waits unless the charge was already durably applied.
				// With the actor online, the ledger must report APPLIED before any block moves.
				if ((job.type() == JobType.DEPLOY || job.type() == JobType.CAPTURE_REMOVE)
						&& job.soulSettlement().delta() < 0) {
					if (actor == null) {
						if (!settlementLedger.isDurablyApplied(job)) {
							continue;
						}
					} else {
						SoulSettlementLedger.ApplyResult settled = settlementLedger.apply(job, actor);
						if (settled != SoulSettlementLedger.ApplyResult.APPLIED) {
							continue;
						}
					}
				}
				HolderLookup.RegistryLookup<Block> blockLookup = level.m_9598_().m_255025_(Registries.f_256747_);
				// A capture/remove with no result blob still has to capture the world chunk by
				// chunk. A capture/remove that has a result blob falls through to the blob-based
				// removal below.
				if (job.type() == JobType.CAPTURE_REMOVE && job.result() == null) {
					tickChunkCaptureRemove(level, job, maxBlocksPerJob);
					continue;
				}
				if (job.type() == JobType.DEPLOY) {
					DeployExecutionContext context;
					// The context is built once and cached. If the source or snapshot cannot be
					// loaded, breakBlueprint marks the blueprint BROKEN instead of the Job
					// retrying every tick.
					try {
						context = deployContexts.get(job.jobId());
						if (context == null) {
							context = createDeployContext(level, job);
							deployContexts.put(job.jobId(), context);
						}
					} catch (IOException | RuntimeException corruptSource) {
						breakBlueprint(level, job, "deployment source is unavailable: "
								+ corruptSource.getMessage());
						continue;
					}
					PlacementPlan plan = context.plan();
					DeployJobRunner runner = new DeployJobRunner(coordinator,
							BlueprintRegistrySavedData.get(level), plan, context.expectedSources());
					boolean recovered = recoveredJobs.contains(job.jobId());
					// Visuals start only for Jobs that were neither recovered nor suppressed. With
					// effects off, the Job joins the suppressed set, so no later tick starts them.
					if (!recovered && !suppressedVisualJobs.contains(job.jobId())) {
						if (effectsEnabled) {
							visuals.ensureStarted(level, job, plan, true);
						} else {
							suppressedVisualJobs.add(job.jobId());
							if (visuals.hasActive(job.jobId())) {
								visuals.stop(level, job);
							}
						}
					}
					// The cursor before and after this tick bounds the slice of plan blocks that
					// gets animated.
					int visualStart = job.cursor();
					DeployJobRunner.TickResult result = runner.tick(level, job,
							deployBatch(plan.blocks().size(), maxBlocksPerJob, job));
					if (!recovered && !suppressedVisualJobs.contains(job.jobId()) && effectsEnabled) {
						sendDeployVisuals(level, plan, visualStart, result.job().cursor());
						visuals.onProgress(level, result.job(), plan, visualStart,
								result.job().cursor(), true);
					}
					// On completion the Job is mirrored into the legacy registry and the carriers,
					// then dropped from every in-memory set, so reconcileCompletedJournal skips
					// it.
					if (result.status() == DeployJobRunner.Status.COMPLETED) {
						if (effectsEnabled)
							visuals.onCompleted(level, result.job(), true);
						else if (visuals.hasActive(job.jobId()))
							visuals.stop(level, result.job());
						syncCompletedDeploy(level, result.job());
						reconciledTerminalJobs.add(job.jobId());
						recoveredJobs.remove(job.jobId());
						suppressedVisualJobs.remove(job.jobId());
						deployContexts.remove(job.jobId());
					}
					continue;
				}
				// RETRACT Jobs, and CAPTURE_REMOVE Jobs that have a result blob, rebuild a removal
				// plan from the captured blob. The plan is placed without rotation at the minimum
				// corner of the Job bounds, and its blocks are ordered top-down.
				if (job.result() instanceof StructureRef.Blob capturedRef) {
					CompoundTag captured = blobs.get(capturedRef);
					if (captured == null) {
						conflict(job, "captured retraction blob is missing");
						continue;
					}
					Vec3i size = StructurePlanCompiler.readSize(captured);
					BlockPos min = new BlockPos(job.bounds().m_162395_(), job.bounds().m_162396_(),
							job.bounds().m_162398_());
					StructureTransform captureTransform = StructureTransform.centered(min, Rotation.NONE,
							Rotation.NONE, size);
					PlacementPlan compiledRemoval = StructurePlanCompiler.compile(captured, blockLookup,
							captureTransform);
					PlacementPlan removalPlan = new PlacementPlan(compiledRemoval.blocksTopDown(),
							compiledRemoval.entities(), compiledRemoval.bounds());
					// The quarantine is installed again every tick from the freshly compiled plan,
					// and it is released only when the runner completes.
					quarantines.install(job, removalPlan);
					boolean recovered = recoveredJobs.contains(job.jobId());
					if (!recovered && !suppressedVisualJobs.contains(job.jobId())) {
						if (effectsEnabled)
							visuals.ensureStarted(level, job, removalPlan, false);
						else {
							suppressedVisualJobs.add(job.jobId());
							if (visuals.hasActive(job.jobId()))
								visuals.stop(level, job);
						}
					}
					int visualStart = job.quarantineCursor();
					// Choosing the batch: a recovered Job processes the whole plan in one call,
					// and PREPARED or QUARANTINING use the profile batch. Later phases take at
					// least 4096 blocks. A caller limit of 512 still gives 4096, while a limit of
					// 10000 with maxBlocksPerTick 8000 gives 8000.
					int retractBatch = recovered ? Math.max(1, removalPlan.blocks().size())
							: job.phase() == JobPhase.PREPARED || job.phase() == JobPhase.QUARANTINING
									? batchSize(removalPlan.blocks().size(), maxBlocksPerJob,
											job.executionProfile())
									: Math.max(4_096, Math.min(maxBlocksPerJob,
											Config.PREFAB_CONFIG.maxBlocksPerTick.get()));
					final PrefabJobRecord resultJob;
					final boolean resultQuarantining;
					final boolean resultCompleted;
					if (job.type() == JobType.CAPTURE_REMOVE) {
						// Both runners receive the same removal plan, blob reference and captured
						// entity ids; only the CAPTURE_REMOVE runner also gets the display name
						// from the blob.
						String displayName = captured.m_128461_("GoeticLegacyDisplayName");
						CaptureRemoveJobRunner runner = new CaptureRemoveJobRunner(coordinator,
								BlueprintRegistrySavedData.get(level), removalPlan, capturedRef, displayName,
								RetractJobRunner.readCapturedEntityIds(captured));
						CaptureRemoveJobRunner.TickResult result = runner.tick(level, job, retractBatch);
						resultJob = result.job();
						resultQuarantining = result.status()
								== CaptureRemoveJobRunner.Status.QUARANTINING;
						resultCompleted = result.status() == CaptureRemoveJobRunner.Status.COMPLETED;
					} else {
						RetractJobRunner runner = new RetractJobRunner(coordinator,
								BlueprintRegistrySavedData.get(level), removalPlan, capturedRef,
								RetractJobRunner.readCapturedEntityIds(captured));
						RetractJobRunner.TickResult result = runner.tick(level, job, retractBatch);
						resultJob = result.job();
						resultQuarantining = result.status() == RetractJobRunner.Status.QUARANTINING;
						resultCompleted = result.status() == RetractJobRunner.Status.COMPLETED;
					}
					// Retract animations are sent only while the runner reports QUARANTINING.
					if (!recovered && !suppressedVisualJobs.contains(job.jobId())
							&& resultQuarantining && effectsEnabled) {
						sendRetractVisuals(level, removalPlan, visualStart,
								resultJob.quarantineCursor());
						visuals.onProgress(level, resultJob, removalPlan, visualStart,
								resultJob.quarantineCursor(), false);
					}
					// A positive delta is a payout made on completion. If the actor is offline or
					// the ledger does not apply it, the Job stays out of reconciledTerminalJobs.
					// Once its phase reads COMPLETED, reconcileCompletedJournal retries the
					// payout.
					if (resultCompleted) {
						quarantines.release(job.jobId());
						if (resultJob.soulSettlement().delta() > 0
								&& (actor == null || settlementLedger.apply(resultJob, actor)
										!= SoulSettlementLedger.ApplyResult.APPLIED)) {
							continue;
						}
						if (effectsEnabled)
							visuals.onCompleted(level, resultJob, false);
						else if (visuals.hasActive(resultJob.jobId()))
							visuals.stop(level, resultJob);
						if (job.type() == JobType.CAPTURE_REMOVE) {
							syncCompletedCaptureRemove(level, resultJob, captured);
						} else {
							syncCompletedRetract(level, resultJob);
						}
						reconciledTerminalJobs.add(job.jobId());
						recoveredJobs.remove(job.jobId());
						suppressedVisualJobs.remove(job.jobId());
					}
					continue;
				}
				// Any other retraction-type Job has no captured blob and cannot proceed.
				conflict(job, "retraction has no captured result blob");
			} catch (IOException | RuntimeException exception) {
				conflict(job, "recovery failed: " + exception.getMessage());
			}
		}
	}

	/**
	 * Starts a capture/remove Job whose region is split into per-chunk scopes;
	 * a repeated request with the same id re-prepares those scopes instead.
	 */
	public synchronized PrefabJobRecord beginChunkCaptureRemove(ServerLevel level, UUID jobId,
			UUID blueprintId, UUID actorId, String captureId, String displayName, BlockPos min, BlockPos max,
			SoulSettlement settlement, JobExecutionProfile profile) throws IOException {
		// A reused request id is accepted only for the same capture/remove request, meaning the
		// same type, blueprint, actor and dimension. Its scopes are prepared again from the given
		// corners and the original record is returned. Any other collision is an IOException.
		PrefabJobRecord duplicate = coordinator.get(jobId);
		if (duplicate != null) {
			if (duplicate.type() == JobType.CAPTURE_REMOVE
					&& duplicate.blueprintId().equals(blueprintId)
					&& duplicate.actorId().equals(actorId)
					&& duplicate.dimension().equals(level.m_46472_().m_135782_())) {
				List<ScopeBaselineRecord> repairScopes = new ArrayList<>();
				int repairIndex = 0;
				// Splits the region into one scope per chunk column, x outer and z inner, each
				// spanning the full height range. Example: x from 10 to 40 spans chunks 0 to 2,
				// clipped to x 10..15, 16..31 and 32..40. Each scope's total is its box volume,
				// and toIntExact throws ArithmeticException if that exceeds an int.
				for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++)
					for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
						ChunkPos chunk = new ChunkPos(cx, cz);
						BoundingBox bounds = new BoundingBox(
								Math.max(min.m_123341_(), chunk.m_45604_()), min.m_123342_(),
								Math.max(min.m_123343_(), chunk.m_45605_()),
								Math.min(max.m_123341_(), chunk.m_45608_()), max.m_123342_(),
								Math.min(max.m_123343_(), chunk.m_45609_()));
						int total = Math.toIntExact((long) bounds.m_71056_() * bounds.m_71057_()
								* bounds.m_71058_());
						repairScopes.add(new ScopeBaselineRecord(jobId, repairIndex++, chunk, bounds,
								total, total, List.of()));
					}
				captureTasks.prepare(jobId, repairScopes);
				// Opens, or reuses, the result intent that tickChunkCaptureRemove reads later,
				// with expected revision 0.
				retractionResults.beginOrGet(jobId, 0);
				return duplicate;
			}
			throw new IOException("request id collides with a different prefab Job");
		}
		BoundingBox requestedBounds = new BoundingBox(min.m_123341_(), min.m_123342_(),
				min.m_123343_(), max.m_123341_(), max.m_123342_(), max.m_123343_());
		// A fresh request may not overlap the footprint of any unfinished manifest retraction in
		// this dimension.
		if (overlapsManifestRetraction(level.m_46472_().m_135782_(), requestedBounds)) {
			throw new IOException("capture region overlaps an active manifest retraction");
		}
		// Sizes count both corners: min x 10 and max x 40 give sx 31.
		int sx = max.m_123341_() - min.m_123341_() + 1;
		int sy = max.m_123342_() - min.m_123342_() + 1;
		int sz = max.m_123343_() - min.m_123343_() + 1;
		// The intent blob holds only the size and the names. It becomes the Job's source, and
		// finishChunkCaptureRemove reads it back as metadata.
		CompoundTag intent = new CompoundTag();
		ListTag sizeTag = new ListTag();
		sizeTag.add(IntTag.m_128679_(sx));
		sizeTag.add(IntTag.m_128679_(sy));
		sizeTag.add(IntTag.m_128679_(sz));
		intent.m_128365_("size", sizeTag);
		intent.m_128359_("GoeticLegacyCaptureId", captureId);
		intent.m_128359_("GoeticLegacyDisplayName", displayName);
		StructureRef.Blob intentRef = blobs.put(intent);
		StructureTransform transform = StructureTransform.centered(min, Rotation.NONE, Rotation.NONE,
				new Vec3i(sx, sy, sz));
		PrefabJobRecord record = new PrefabJobRecord(jobId, blueprintId, actorId, JobType.CAPTURE_REMOVE,
				JobPhase.PREPARED, level.m_46472_().m_135782_(), requestedBounds, intentRef, null,
				transform, 0, 0, 0, profile, BlockPlacementPolicy.FORCE_OVERWRITE, settlement, List.of());
		// The coordinator can refuse the record, and the exception carries its reason. Capture
		// tasks are prepared only after the record is accepted.
		PrefabJobCoordinator.BeginResult begun = coordinator.begin(record);
		if (!begun.started()) {
			throw new IOException("capture removal rejected: " + begun.reason());
		}
		List<ScopeBaselineRecord> scopes = new ArrayList<>();
		int index = 0;
		// Same per-chunk split as the repair path above; scope indices follow the x-outer, z-inner
		// loop order and start at zero.
		for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++)
			for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
				ChunkPos chunk = new ChunkPos(cx, cz);
				BoundingBox bounds = new BoundingBox(Math.max(min.m_123341_(), chunk.m_45604_()),
						min.m_123342_(), Math.max(min.m_123343_(), chunk.m_45605_()),
						Math.min(max.m_123341_(), chunk.m_45608_()), max.m_123342_(),
						Math.min(max.m_123343_(), chunk.m_45609_()));
				int total = Math.toIntExact(
						(long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_());
				scopes.add(new ScopeBaselineRecord(jobId, index++, chunk, bounds, total, total, List.of()));
			}
		captureTasks.prepare(jobId, scopes);
		retractionResults.beginOrGet(jobId, 0);
		return record;
	}

	/**
	 * Advances a capture/remove by stepping at most one chunk task per call. The Job is read again
	 * from the coordinator because the caller's copy may be stale. Phases run from PREPARED to
	 * APPLYING, through the capture steps, then to COMMITTING and completion.
	 */
	private void tickChunkCaptureRemove(ServerLevel level, PrefabJobRecord input, int callerBudget)
			throws IOException {
		PrefabJobRecord job = coordinator.get(input.jobId());
		if (job == null)
			return;
		boolean visualsEnabled = job.executionProfile().effectsEnabled()
				&& !recoveredJobs.contains(job.jobId())
				&& !suppressedVisualJobs.contains(job.jobId());
		// PREPARED moves straight to APPLYING. The transition result replaces job, so the checks
		// below see the new phase.
		if (job.phase() == JobPhase.PREPARED) {
			job = coordinator.transition(job.jobId(), JobPhase.APPLYING);
		}
		// COMMITTING means every task was already done and the result published. Finishing again
		// is harmless, because finishChunkCaptureRemove accepts an identical READY record.
		if (job.phase() == JobPhase.COMMITTING) {
			finishChunkCaptureRemove(level, job);
			return;
		}
		if (job.phase() != JobPhase.APPLYING)
			return;
		List<CaptureChunkTaskRecord> all = captureTasks.loadOperation(job.jobId());
		if (visualsEnabled)
			manifestVisuals.beginCreate(level, job, all.size());
		// The first task not yet DONE, in stored order, is the only one stepped this call.
		CaptureChunkTaskRecord pending = all.stream().filter(t -> t.phase() != CaptureChunkPhase.DONE)
				.findFirst().orElse(null);
		// Once all tasks are DONE, the result manifest is built and published if the intent holds
		// none yet, and the Job commits. A missing intent throws an IOException, which conflicts
		// the Job.
		if (pending == null) {
			RetractionResultStore.Intent intent = retractionResults.load(job.jobId());
			if (intent == null)
				throw new IOException("capture intent missing");
			if (intent.result() == null) {
				retractionResults.publish(job.jobId(),
						captureEngine.buildCreateManifest(job.transform(), all));
			}
			job = coordinator.transition(job.jobId(), JobPhase.COMMITTING);
			finishChunkCaptureRemove(level, job);
			return;
		}
		// Waits quietly while the level reports the task's chunk as not loaded.
		if (!level.m_7232_(pending.chunk().f_45578_, pending.chunk().f_45579_))
			return;
		// The step budget is the caller's budget, at least 1, capped by the profile's manifest
		// ceiling.
		CurrentWorldRetractionEngine.StepResult stepped = captureEngine.stepCreate(level, pending,
				manifestBlockBudget(Math.max(1, callerBudget), job.executionProfile()));
		if (visualsEnabled)
			manifestVisuals.created(level, job, pending, stepped.removedBlocks(), all.size());
		observeCaptureProgress(job, stepped.task());
	}

	/**
	 * Commits a capture into the registry. It creates the READY record if none exists, or accepts
	 * one that is already READY with the same structure, so repeated calls do no harm. Any other
	 * state is an IOException.
	 */
	private void finishChunkCaptureRemove(ServerLevel level, PrefabJobRecord job) throws IOException {
		RetractionResultStore.Intent intent = retractionResults.load(job.jobId());
		if (intent == null || intent.result() == null)
			throw new IOException("capture result missing");
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
		BlueprintRecord current = registry.get(job.blueprintId());
		CompoundTag metadata = job.source() instanceof StructureRef.Blob ref ? blobs.get(ref) : null;
		if (metadata == null)
			throw new IOException("capture metadata missing");
		boolean committed = current == null
				? registry.create(new BlueprintRecord(job.blueprintId(), BlueprintLifecycle.READY,
						intent.result(), metadata.m_128461_("GoeticLegacyDisplayName"), job.actorId(), null, 0))
				: current.lifecycle() == BlueprintLifecycle.READY && current.structure().equals(intent.result());
		if (!committed)
			throw new IOException("capture blueprint commit changed");
		LOGGER.info("[PrefabBlueprintSync] CREATE authority committed: playerUuid={}, jobId={}, "
				+ "blueprintId={}, structureType={}, displayName={}, jobPhase={}",
				job.actorId(), job.jobId(), job.blueprintId(),
				intent.result().getClass().getSimpleName(),
				metadata.m_128461_("GoeticLegacyDisplayName"), job.phase());
		// Only a Job still in COMMITTING is moved; a Job already COMPLETED is left as it is.
		if (job.phase() == JobPhase.COMMITTING)
			job = coordinator.transition(job.jobId(), JobPhase.COMPLETED);
		if (job.executionProfile().effectsEnabled() && !recoveredJobs.contains(job.jobId())) {
			manifestVisuals.end(level, job.jobId(), job.bounds().m_162394_(),
					PacketPrefabVisualEnd.Result.COMPLETED);
		}
		// Tasks are released and the legacy registry and carriers updated before the Job is marked
		// reconciled.
		captureTasks.releaseOperation(job.jobId());
		syncCompletedCaptureRemove(level, job, metadata);
		reconciledTerminalJobs.add(job.jobId());
	}

	/**
	 * Packs the task's phase, index, scan cursor and entry indexes into one XOR fingerprint. An
	 * unchanged fingerprint counts as no progress, and a warning is logged at most once per 60
	 * seconds, giving the time since the last change. Any change resets both timestamps.
	 */
	private void observeCaptureProgress(PrefabJobRecord job, CaptureChunkTaskRecord task) {
		long fingerprint = ((long) task.phase().ordinal() << 56)
				^ ((long) task.taskIndex() << 40)
				^ ((long) task.scanCursor() << 16)
				^ task.candidateEntryIndex()
				^ ((long) task.cleanupEntryIndex() << 24);
		long now = System.nanoTime();
		CaptureProgressWatch previous = captureProgress.get(job.jobId());
		if (previous != null && previous.fingerprint() == fingerprint) {
			if (now - previous.lastWarningNanos() < 60_000_000_000L)
				return;
			LOGGER.warn("Capture/remove {} stalled for {}s; jobPhase={}, task={}, chunk={}, "
					+ "taskPhase={}, scan={}/{}, candidate={}:{}, cleanup={}:{}, skippedSafe={}, lastError={}",
					job.jobId(), (now - previous.lastProgressNanos()) / 1_000_000_000L, job.phase(),
					task.taskIndex(), task.chunk(), task.phase(), task.scanCursor(),
					task.totalPositions(), task.candidatePartIndex(), task.candidateEntryIndex(),
					task.cleanupPartIndex(), task.cleanupEntryIndex(), task.skippedSafe(),
					task.lastError());
			captureProgress.put(job.jobId(), new CaptureProgressWatch(fingerprint,
					previous.lastProgressNanos(), now));
			return;
		}
		captureProgress.put(job.jobId(), new CaptureProgressWatch(fingerprint, now, now));
	}

	/**
	 * Returns the existing retraction for this request or deployment; otherwise
	 * creates one after rejecting regions that overlap active Jobs or retractions.
	 */
	public synchronized ManifestRetractionRecord beginManifestRetraction(
			DeploymentOperationRecord deployment, UUID retractionId, UUID actorId,
			SoulSettlement settlement, JobExecutionProfile executionProfile) throws IOException {
		// Existing records are checked first. The same retraction id is returned only for the same
		// deployment and actor, and any unfinished retraction of this deployment is returned even
		// for a new id. In both cases a missing result intent is rebuilt.
		for (ManifestRetractionRecord existing : manifestRetractions.all()) {
			if (existing.retractionId().equals(retractionId)) {
				if (existing.deploymentOperationId().equals(deployment.operationId())
						&& existing.actorId().equals(actorId)) {
					ensureRetractionIntent(existing);
					return existing;
				}
				throw new IOException("request id collides with a different retraction");
			}
			if (existing.deploymentOperationId().equals(deployment.operationId())
					&& !existing.phase().terminal()) {
				ensureRetractionIntent(existing);
				return existing;
			}
		}
		// A new retraction may not overlap any active Job region lock, or another unfinished
		// retraction, in the same dimension.
		BoundingBox requestedBounds = StructureBounds.transformed(deployment.transform());
		for (PrefabRegionLockManager.RegionLock lock : coordinator.locks().all())
			if (lock.dimension().equals(deployment.dimension()) && intersects(lock.bounds(), requestedBounds))
				throw new IOException("retraction region overlaps active prefab Job " + lock.jobId());
		if (overlapsManifestRetraction(deployment.dimension(), requestedBounds)) {
			throw new IOException("retraction region overlaps another active retraction");
		}
		// Starts in PREPARED at task 0, cursor 0. The visual tier comes from the footprint volume,
		// computed as a long, and the task count; a 10 by 5 by 10 footprint gives 500.
		ManifestRetractionRecord created = new ManifestRetractionRecord(retractionId,
				deployment.operationId(), deployment.blueprintId(), actorId, deployment.dimension(), 0,
				0, deployment.taskCount(), settlement, ManifestRetractionPhase.PREPARED, "",
				executionProfile,
				PrefabVisualTier.forRetraction((long) requestedBounds.m_71056_()
						* requestedBounds.m_71057_() * requestedBounds.m_71058_(),
						deployment.taskCount()));
		ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				deployment.dimension()));
		if (level == null)
			throw new IOException("retraction dimension is unavailable");
		BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level).get(deployment.blueprintId());
		if (blueprint == null)
			throw new IOException("retraction blueprint is missing");
		// The intent records the blueprint revision seen now, and the commit later requires the
		// registry to still be at that revision. The intent is written before the retraction
		// record is saved.
		retractionResults.beginOrGet(created.retractionId(), blueprint.revision());
		manifestRetractions.save(created);
		LOGGER.info("Manifest retraction created: retraction={}, deployment={}, blueprint={}, actor={}, "
				+ "dimension={}, bounds=[{},{},{} -> {},{},{}], tasks={}, profile={}, visualTier={}",
				created.retractionId(), created.deploymentOperationId(), created.blueprintId(),
				created.actorId(), created.dimension(), requestedBounds.m_162395_(),
				requestedBounds.m_162396_(), requestedBounds.m_162398_(), requestedBounds.m_162399_(),
				requestedBounds.m_162400_(), requestedBounds.m_162401_(), created.taskCount(),
				created.executionProfile(), created.visualTier());
		return created;
	}

	/**
	 * Rebuilds a missing result intent from the blueprint's current revision. An unloaded
	 * dimension or a missing blueprint is an IOException.
	 */
	private void ensureRetractionIntent(ManifestRetractionRecord retraction) throws IOException {
		if (retractionResults.load(retraction.retractionId()) != null)
			return;
		ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, retraction.dimension()));
		if (level == null)
			throw new IOException("retraction dimension is unavailable");
		BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level).get(retraction.blueprintId());
		if (blueprint == null)
			throw new IOException("retraction blueprint is missing");
		retractionResults.beginOrGet(retraction.retractionId(), blueprint.revision());
	}

	/**
	 * Looks up each unfinished retraction's source operation to get its footprint; a retraction
	 * whose operation is gone is ignored.
	 */
	private boolean overlapsManifestRetraction(ResourceLocation dimension, BoundingBox bounds)
			throws IOException {
		for (ManifestRetractionRecord retraction : manifestRetractions.all()) {
			if (retraction.phase().terminal() || !retraction.dimension().equals(dimension))
				continue;
			DeploymentOperationRecord source = operations.all().stream()
					.filter(operation -> operation.operationId().equals(retraction.deploymentOperationId()))
					.findFirst().orElse(null);
			if (source != null && intersects(StructureBounds.transformed(source.transform()), bounds))
				return true;
		}
		return false;
	}

	/**
	 * Overlap counts boundary values on all three axes, so boxes sharing a face intersect: a max x
	 * of 10 and a min x of 10 overlap.
	 */
	private static boolean intersects(BoundingBox a, BoundingBox b) {
		return a.m_162399_() >= b.m_162395_() && a.m_162395_() <= b.m_162399_()
				&& a.m_162400_() >= b.m_162396_() && a.m_162396_() <= b.m_162400_()
				&& a.m_162401_() >= b.m_162398_() && a.m_162398_() <= b.m_162401_();
	}

	/**
	 * Settles terminal retractions and advances at most one running retraction
	 * per call, rotating the starting point each time; failures are logged.
	 */
	private void tickManifestRetractions(int maxBlocks) {
		try {
			// Rotates the list left by the cursor before scanning. With [A, B, C] and cursor 1 the
			// order becomes [B, C, A], and the cursor becomes 2.
			List<ManifestRetractionRecord> retractionOrder = new ArrayList<>(manifestRetractions.all());
			if (retractionOrder.size() > 1) {
				Collections.rotate(retractionOrder,
						-Math.floorMod(retractionRoundRobinCursor, retractionOrder.size()));
				retractionRoundRobinCursor = Math.floorMod(retractionRoundRobinCursor + 1,
						retractionOrder.size());
			}
			for (ManifestRetractionRecord retraction : retractionOrder) {
				// Terminal retractions are revisited every tick: their runtime work is suspended,
				// their watch dropped and their visuals ended. For COMPLETED ones, the refund and
				// the one-use return are applied again, and per-player receipts make each take
				// effect once.
				if (retraction.phase().terminal()) {
					manifestRetractionRuntime.suspend(retraction);
					manifestRetractionProgress.remove(retraction.retractionId());
					ServerLevel terminalLevel = server.m_129880_(ResourceKey.m_135785_(
							Registries.f_256858_, retraction.dimension()));
					DeploymentOperationRecord terminalSource = operations.all().stream()
							.filter(operation -> operation.operationId().equals(
									retraction.deploymentOperationId()))
							.findFirst().orElse(null);
					if (retraction.executionProfile().effectsEnabled()
							&& !isRollbackRetraction(retraction) && terminalLevel != null
							&& terminalSource != null) {
						manifestVisuals.end(terminalLevel, retraction.retractionId(),
								visualCenter(terminalSource),
								retraction.phase() == ManifestRetractionPhase.COMPLETED
										? PacketPrefabVisualEnd.Result.COMPLETED
										: retraction.phase() == ManifestRetractionPhase.FAILED
												? PacketPrefabVisualEnd.Result.FAILED
												: PacketPrefabVisualEnd.Result.CONFLICTED);
					}
					if (retraction.phase() == ManifestRetractionPhase.COMPLETED) {
						ServerPlayer player = server.m_6846_().m_11259_(retraction.actorId());
						if (player != null) {
							reconcileManifestRetractionRefund(player, retraction);
							if (isRollbackRetraction(retraction))
								refundConsumedOneUse(player, retraction);
						}
					}
					continue;
				}
				// An unloaded dimension skips the retraction without changing it.
				ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
						retraction.dimension()));
				if (level == null)
					continue;
				ensureRetractionIntent(retraction);
				JobExecutionProfile profile = retraction.executionProfile();
				// Only PREPARED and APPLYING are throttled to processInterval; later phases run
				// every tick.
				if ((retraction.phase() == ManifestRetractionPhase.PREPARED
						|| retraction.phase() == ManifestRetractionPhase.APPLYING)
						&& server.m_129921_() % profile.processInterval() != 0) {
					continue;
				}
				DeploymentOperationRecord sourceOperation = operations.all().stream()
						.filter(operation -> operation.operationId().equals(retraction.deploymentOperationId()))
						.findFirst()
						.orElse(null);
				ManifestRetractionRecord next;
				// Rollback retractions, whose source operation is ROLLING_BACK or ROLLED_BACK,
				// show no retraction visuals.
				if (profile.effectsEnabled() && sourceOperation != null && !isRollbackRetraction(retraction)) {
					manifestVisuals.beginRetraction(level, sourceOperation, retraction);
				}
				try {
					// The block budget is the caller's limit clamped to 8..64, then capped by the
					// profile ceiling: 500 becomes 64 and 4 becomes 8.
					next = manifestRetractionRuntime.tick(level, retraction,
							manifestBlockBudget(Math.max(8, Math.min(64,
									maxBlocks)),
									profile));
				} catch (IOException | RuntimeException failure) {
					manifestRetractionRuntime.suspend(retraction);
					next = retraction.failed("retraction recovery failed: " + (failure.getMessage() == null
							? failure.getClass().getSimpleName() : failure.getMessage()));
					manifestRetractions.save(next);
					LOGGER.error("Manifest retraction {} failed to advance", retraction.retractionId(), failure);
				}
				observeManifestRetraction(next);
				if (profile.effectsEnabled() && sourceOperation != null && !isRollbackRetraction(retraction)
						&& (next.phase() == ManifestRetractionPhase.CONFLICTED
								|| next.phase() == ManifestRetractionPhase.FAILED)) {
					manifestVisuals.end(level, next.retractionId(), visualCenter(sourceOperation),
							next.phase() == ManifestRetractionPhase.FAILED
									? PacketPrefabVisualEnd.Result.FAILED
									: PacketPrefabVisualEnd.Result.CONFLICTED);
				}
				// Every outcome other than COMMITTING returns here, after the first live
				// retraction. Only a COMMITTING retraction goes on to update the blueprint
				// registry.
				if (next.phase() != ManifestRetractionPhase.COMMITTING) {
					return;
				}
				BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
				BlueprintRecord record = registry.get(next.blueprintId());
				// A rollback restores READY and keeps the blueprint's current structure. A normal
				// retraction commits the captured manifest from the intent as the new structure.
				boolean rollback = sourceOperation != null && (sourceOperation.phase()
						== DeploymentOperationPhase.ROLLING_BACK
						|| sourceOperation.phase() == DeploymentOperationPhase.ROLLED_BACK);
				RetractionResultStore.Intent resultIntent = retractionResults.load(next.retractionId());
				StructureRef.Manifest committedStructure = !rollback && resultIntent != null
						? resultIntent.result() : null;
				// alreadyReady covers a rerun after the registry was updated but before COMPLETED
				// was saved. Example: with expectedRevision 7, a DEPLOYED record at revision 7 is
				// swapped to READY at 8. If that pass stopped early, the next one sees READY at 8
				// = 7 + 1 with the same structure and skips the swap.
				boolean alreadyReady = record != null && record.lifecycle() == BlueprintLifecycle.READY
						&& (rollback || committedStructure != null
								&& record.structure().equals(committedStructure)
								&& record.revision() == resultIntent.expectedRevision() + 1);
				// The compare-and-set runs only when the record is DEPLOYED or ROLLING_BACK and,
				// for a normal retraction, still at the intent's revision. Short-circuiting &&
				// keeps it from running in any other case.
				boolean committed = record != null
						&& (record.lifecycle() == BlueprintLifecycle.DEPLOYED
								|| record.lifecycle() == BlueprintLifecycle.ROLLING_BACK)
						&& (rollback || committedStructure != null
								&& record.revision() == resultIntent.expectedRevision())
						&& registry.compareAndSet(record.revision(), new BlueprintRecord(record.blueprintId(),
								BlueprintLifecycle.READY, rollback ? record.structure() : committedStructure,
								record.displayName(), record.ownerId(), null, record.revision() + 1));
				// Neither case held, so the registry changed under the retraction; it is
				// conflicted and the loop moves to the next retraction.
				if (!alreadyReady && !committed) {
					manifestRetractions.save(
							next.conflict("blueprint registry changed during retraction commit"));
					continue;
				}
				// COMPLETED is saved first. The refund and one-use return below are repeated on
				// later ticks by the terminal branch, and receipts guard both.
				manifestRetractions.save(next.phase(ManifestRetractionPhase.COMPLETED));
				LOGGER.info("Manifest retraction completed: retraction={}, deployment={}, blueprint={}, "
						+ "dimension={}, rollback={}, tasks={}", next.retractionId(),
						next.deploymentOperationId(), next.blueprintId(), next.dimension(), rollback,
						next.taskCount());
				// The three-argument updatePhase receives the phase read here and ROLLED_BACK as
				// the target.
				if (sourceOperation != null && sourceOperation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
					operations.updatePhase(sourceOperation.operationId(),
							DeploymentOperationPhase.ROLLING_BACK, DeploymentOperationPhase.ROLLED_BACK);
				}
				ServerPlayer player = server.m_6846_().m_11259_(next.actorId());
				// The legacy registry entry is retracted only if it exists.
				BlueprintSavedData legacy = BlueprintSavedData.get(level);
				if (legacy.get(next.blueprintId()) != null) {
					legacy.retract(next.blueprintId());
				}
				if (player != null) {
					reconcileManifestRetractionRefund(player, next);
					if (sourceOperation != null
							&& sourceOperation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
						refundConsumedOneUse(player, next);
					}
					syncPlayerBlueprints(player);
				}
				PacketSyncBlueprintStates.sendToAll(next.blueprintId(), PrefabBlueprintItem.BlueprintState.READY,
						null, null);
				if (profile.effectsEnabled() && sourceOperation != null && !rollback) {
					manifestVisuals.end(level, next.retractionId(), visualCenter(sourceOperation),
							PacketPrefabVisualEnd.Result.COMPLETED);
				}
				return;
			}
		} catch (IOException | RuntimeException failure) {
			LOGGER.error("Manifest retraction failed to advance", failure);
		}
	}

	/**
	 * Pays a retraction's positive soul delta once per player. The retraction id is searched in
	 * the receipt list, where tag type 8 selects string entries, and if it is absent the energy is
	 * added and the id recorded. A zero or negative delta still writes the receipt without paying.
	 */
	private static void reconcileManifestRetractionRefund(ServerPlayer player,
			ManifestRetractionRecord retraction) {
		ListTag receipts = player.getPersistentData().m_128437_(
				MANIFEST_RETRACTION_REFUND_RECEIPTS, 8);
		String id = retraction.retractionId().toString();
		for (int i = 0; i < receipts.size(); i++)
			if (id.equals(receipts.m_128778_(i))) return;
		if (retraction.settlement().delta() > 0)
			GoetySoulEnergyHelper.addSoulEnergy(player, retraction.settlement().delta());
		receipts.add(StringTag.m_129297_(id));
		player.getPersistentData().m_128365_(MANIFEST_RETRACTION_REFUND_RECEIPTS, receipts);
	}

	/**
	 * Warns at most once a minute while a retraction's phase, task and cursor
	 * stay unchanged.
	 */
	private void observeManifestRetraction(ManifestRetractionRecord retraction) {
		// Phase ordinal sits from bit 48, task index from bit 32, and the cursor in the low bits.
		// Phase 2, task 3, cursor 100 gives (2 << 48) ^ (3 << 32) ^ 100. The first stall warning
		// comes 60 seconds after the last change, because both timestamps are set whenever
		// progress is seen.
		long fingerprint = ((long) retraction.phase().ordinal() << 48)
				^ ((long) retraction.taskIndex() << 32) ^ retraction.cursor();
		long now = System.nanoTime();
		ManifestRetractionProgressWatch previous = manifestRetractionProgress.get(retraction.retractionId());
		if (previous != null && previous.fingerprint() == fingerprint) {
			if (now - previous.lastWarningNanos() < 60_000_000_000L)
				return;
			LOGGER.warn("Manifest retraction {} has made no durable progress for {}s; "
					+ "phase={}, task={}/{}, cursor={}, lastError={}",
					retraction.retractionId(), (now - previous.lastProgressNanos()) / 1_000_000_000L,
					retraction.phase(), retraction.taskIndex(), retraction.taskCount(), retraction.cursor(),
					retraction.lastError());
			manifestRetractionProgress.put(retraction.retractionId(),
					new ManifestRetractionProgressWatch(fingerprint, previous.lastProgressNanos(), now));
			return;
		}
		manifestRetractionProgress.put(retraction.retractionId(),
				new ManifestRetractionProgressWatch(fingerprint, now, now));
	}

	/**
	 * Runs deployment operations inside one shared budget from AdaptiveDeploymentBudget. The
	 * budget is given a server reading, the caller's limit, the larger of the two block ceilings,
	 * a microsecond limit converted to nanoseconds, and the pause and resume thresholds. Blocks
	 * and wall time both run down across operations, and the pass ends when either is spent.
	 */
	private void tickManifestOperations(int maxBlocks) {
		AdaptiveDeploymentBudget.Budget budget = manifestBudget.update(server.m_129903_(), maxBlocks,
				Math.max(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick.get(),
						Config.PREFAB_CONFIG.platformMaxBlocksPerTick.get()),
				Config.PREFAB_CONFIG.manifestMaxMicrosPerTick.get() * 1_000L,
				Config.PREFAB_CONFIG.manifestPauseMspt.get(),
				Config.PREFAB_CONFIG.manifestResumeMspt.get());
		long deadline = System.nanoTime() + budget.maxNanos();
		int remainingBlocks = budget.maxBlocks();
		List<DeploymentOperationRecord> ordered = new ArrayList<>(operations.all());
		// Sorts by manifestPriority. The sort is stable, so operations of equal priority keep
		// store order before the rotation below.
		ordered.sort(Comparator.comparingInt(PrefabJobRuntime::manifestPriority));
		// Finds the contiguous run of priority-2 operations and rotates only that run, so
		// COMMITTING, FINALIZING and RECONCILING work always goes first while the others take
		// turns leading. Three such operations with cursor 2 start from the third.
		int applyingStart = 0;
		while (applyingStart < ordered.size() && manifestPriority(ordered.get(applyingStart)) < 2) {
			applyingStart++;
		}
		int applyingEnd = applyingStart;
		while (applyingEnd < ordered.size() && manifestPriority(ordered.get(applyingEnd)) == 2) {
			applyingEnd++;
		}
		int applyingCount = applyingEnd - applyingStart;
		if (applyingCount > 1) {
			Collections.rotate(ordered.subList(applyingStart, applyingEnd),
					-Math.floorMod(manifestRoundRobinCursor, applyingCount));
			manifestRoundRobinCursor = Math.floorMod(manifestRoundRobinCursor + 1, applyingCount);
		}
		for (DeploymentOperationRecord operation : ordered) {
			// Terminal operations are revisited every tick for cleanup. Unfinished personal-court
			// ones get lock recovery, visuals are ended, COMPLETED ones get receipt-guarded
			// one-use consumption, and FAILED or COMPLETED_WITH_CONFLICTS ones with a non-zero
			// delta are refunded.
			if (operation.phase().terminal()) {
				manifestWorkloads.remove(operation.operationId());
				ServerLevel terminalLevel = server
						.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
				if (terminalLevel != null && isSystemPlatformOperation(operation)
						&& operation.phase() != DeploymentOperationPhase.COMPLETED) {
					try {
						recoverTerminalPlatformLock(terminalLevel, operation);
					} catch (IOException recoveryFailure) {
						LOGGER.error("Could not recover terminal personal-court operation {}",
								operation.operationId(), recoveryFailure);
					}
				}
				if (terminalLevel != null) {
					// Only COMPLETED and COMPLETED_WITH_EXCEPTIONS end as COMPLETED; every other
					// terminal phase is shown as CONFLICTED.
					manifestVisuals.end(terminalLevel, operation.operationId(),
							visualCenter(operation),
							operation.phase() != DeploymentOperationPhase.COMPLETED && operation.phase() != DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS
									? PacketPrefabVisualEnd.Result.CONFLICTED
									: PacketPrefabVisualEnd.Result.COMPLETED);
				}
				if (operation.phase() == DeploymentOperationPhase.COMPLETED && operation.consumeOneUse()) {
					ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
					if (actor != null)
						consumeManifestOneUse(actor, operation);
				}
				if (operation.phase() != DeploymentOperationPhase.FAILED
						&& operation.phase() != DeploymentOperationPhase.COMPLETED_WITH_CONFLICTS
						|| operation.soulSettlement().delta() == 0) {
					continue;
				}
				ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
				if (actor != null) {
					try {
						settlementLedger.refund(operation, actor);
					} catch (IOException refundFailure) {
						LOGGER.error("Could not refund manifest operation {}", operation.operationId(),
								refundFailure);
					}
				}
				continue;
			}
			ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
			if (level == null) {
				continue;
			}
			// A rolling-back deployment only has its runtime suspended and its visuals shown as
			// interrupted; the retraction pass does the removal.
			if (operation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
				manifestRuntime.suspend(operation.operationId());
				manifestVisuals.end(level, operation.operationId(), visualCenter(operation),
						PacketPrefabVisualEnd.Result.INTERRUPTED);
				continue;
			}
			JobExecutionProfile profile = operation.executionProfile();
			// Early phases run only on ticks that are multiples of processInterval; later phases
			// such as COMMITTING run every tick.
			if ((operation.phase() == DeploymentOperationPhase.PREPARED
					|| operation.phase() == DeploymentOperationPhase.BASELINING
					|| operation.phase() == DeploymentOperationPhase.APPLYING)
					&& server.m_129921_() % profile.processInterval() != 0) {
				continue;
			}
			try {
				BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
				BlueprintRecord blueprint = registry.get(operation.blueprintId());
				// A READY blueprint is locked to this operation by compare-and-set and then read
				// again. If the swap is lost, the old record remains and the check below rejects
				// it.
				if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.READY) {
					registry.compareAndSet(blueprint.revision(), blueprint.beginDeployment(operation.operationId()));
					blueprint = registry.get(operation.blueprintId());
				}
				// An operation advances only while its blueprint is DEPLOYING under its own id.
				// Otherwise recoverMismatchedPlatformOperation settles personal-court operations.
				if (blueprint == null || blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING
						|| !operation.operationId().equals(blueprint.activeOperationId())) {
					if (!recoverMismatchedPlatformOperation(level, operation, registry, blueprint)) {
						// Other operations keep waiting until the blueprint is locked by them.
					}
					continue;
				}
				// A non-zero settlement needs the actor online. APPLIED or REFUNDED lets work
				// continue; any other result waits for a later tick.
				if (operation.soulSettlement().delta() != 0) {
					ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
					if (actor == null) {
						continue;
					}
					SoulSettlementLedger.ApplyResult settlementResult = settlementLedger.apply(operation, actor);
					if (settlementResult != SoulSettlementLedger.ApplyResult.APPLIED
							&& settlementResult != SoulSettlementLedger.ApplyResult.REFUNDED) {
						continue;
					}
				}
				// The one-use item is taken before any block is placed. An offline actor, or no
				// matching item, keeps the operation waiting.
				if (operation.consumeOneUse()) {
					ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
					if (actor == null || !consumeManifestOneUse(actor, operation))
						continue;
				}
				// The visual chunk is the one holding the transformed point at half the source
				// width and depth, at source height 0. A 20 by 10 by 30 source maps local (10, 0,
				// 15).
				BlockPos center = operation.transform().transformBlock(
						new BlockPos(operation.transform().sourceSize().m_123341_() / 2, 0,
								operation.transform().sourceSize().m_123343_() / 2));
				ChunkPos visualChunk = new ChunkPos(center);
				manifestVisuals.begin(level, operation);
				// Freshly prepared operations wait for the visual preroll before placing anything.
				if (operation.phase() == DeploymentOperationPhase.PREPARED
						&& manifestVisuals.awaitingPreroll(level, operation))
					continue;
				// Once the shared block budget is spent, the whole pass ends and the remaining
				// operations wait for the next tick.
				if (remainingBlocks <= 0)
					return;
				int operationBudget = manifestOperationBudget(operation, profile, remainingBlocks);
				// The time limit is what remains before the deadline, at least 1 ns. The lambda
				// hands commitManifestDeployment to the runtime as its commit callback.
				ManifestDeploymentRuntime.TickResult tickResult = manifestRuntime.tick(level, operation, visualChunk,
						operationBudget, Math.max(1, deadline - System.nanoTime()),
						current -> commitManifestDeployment(level, current));
				// A successful tick resets the failure streak and subtracts the applied blocks
				// from the shared budget, never going below zero.
				platformAdvanceFailures.remove(operation.operationId());
				remainingBlocks = Math.max(0, remainingBlocks - tickResult.blocksApplied());
				if (tickResult.complete()) {
					manifestVisuals.end(level, operation.operationId(), visualCenter(operation),
							PacketPrefabVisualEnd.Result.COMPLETED);
				}
			} catch (IOException | RuntimeException failure) {
				LOGGER.error("Manifest operation {} failed to advance", operation.operationId(), failure);
				// Personal-court operations count consecutive failures; the twentieth abandons the
				// operation and releases a blueprint lock it still holds.
				if (isSystemPlatformOperation(operation)) {
					int failures = platformAdvanceFailures.merge(operation.operationId(), 1, Integer::sum);
					if (failures >= 20) {
						try {
							abandonPlatformOperation(level, operation,
									"failed to advance repeatedly: "
											+ failure.getClass().getSimpleName());
						} catch (IOException recoveryFailure) {
							LOGGER.error("Could not abandon failed personal-court operation {}",
									operation.operationId(), recoveryFailure);
						}
					}
				}
			}
			// The deadline is checked after each operation, so one operation can run past it by
			// the length of its own tick.
			if (System.nanoTime() >= deadline)
				break;
		}
	}

	/**
	 * Ordinary operations get the profile ceiling within what remains. Personal-court operations
	 * spread their total block count over platformTargetTicks: 12000 blocks over 60 ticks asks for
	 * 200 per tick. That figure is then capped by the remaining budget and
	 * platformMaxBlocksPerTick, and never drops below 1.
	 */
	private int manifestOperationBudget(DeploymentOperationRecord operation,
			JobExecutionProfile profile, int available) throws IOException {
		if (!"personal_court_expansion".equals(operation.visualTheme())) {
			return Math.min(available, manifestBlockBudget(available, profile));
		}
		int workload = manifestWorkloads.getOrDefault(operation.operationId(), -1);
		if (workload < 0) {
			StructureManifest manifest = new StructureBundleImporter(blobs).load(operation.manifest());
			workload = Math.max(1, manifest.pieces().stream()
					.mapToInt(StructurePiece::blockCount).sum());
			manifestWorkloads.put(operation.operationId(), workload);
		}
		int targetTicks = Config.PREFAB_CONFIG.platformTargetTicks.get();
		int desired = Math.max(1, (int) Math.ceil(workload / (double) targetTicks));
		return Math.max(1,
				Math.min(available, Math.min(desired,
						Config.PREFAB_CONFIG.platformMaxBlocksPerTick.get())));
	}

	/**
	 * Lower values sort first: COMMITTING 0, FINALIZING and RECONCILING 1, other live phases 2,
	 * terminal 3.
	 */
	private static int manifestPriority(DeploymentOperationRecord operation) {
		if (operation.phase().terminal()) {
			return 3;
		}
		return switch (operation.phase()) {
			case COMMITTING -> 0;
			case FINALIZING, RECONCILING -> 1;
			default -> 2;
		};
	}

	/**
	 * Integer midpoint of the transformed footprint. Division truncates toward zero, so x from 0
	 * to 9 gives 4 and x from -9 to 0 gives -4.
	 */
	private static BlockPos visualCenter(DeploymentOperationRecord operation) {
		BoundingBox bounds = StructureBounds.transformed(operation.transform());
		return new BlockPos((bounds.m_162395_() + bounds.m_162399_()) / 2,
				(bounds.m_162396_() + bounds.m_162400_()) / 2,
				(bounds.m_162398_() + bounds.m_162401_()) / 2);
	}

	/**
	 * Commit callback from the deployment runtime. An already DEPLOYED blueprint with a deployment
	 * is only mirrored again, so a repeated commit is harmless. A DEPLOYING blueprint owned by
	 * this operation is swapped to carry the deployment. Anything else throws, and the exception
	 * reaches the catch in tickManifestOperations.
	 */
	private void commitManifestDeployment(ServerLevel level, DeploymentOperationRecord operation)
			throws IOException {
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
		BlueprintRecord current = registry.get(operation.blueprintId());
		if (current == null) {
			throw new IOException("manifest blueprint is missing");
		}
		DeploymentRecord deployment = new DeploymentRecord(operation.dimension(), operation.transform(),
				StructureBounds.transformed(operation.transform()));
		if (current.lifecycle() == BlueprintLifecycle.DEPLOYED && current.deployment() != null) {
			reconcileManifestDeployment(level, operation);
			commitPersonalCourtLevel(level, operation);
			return;
		}
		if (current.lifecycle() == BlueprintLifecycle.DEPLOYING
				&& operation.operationId().equals(current.activeOperationId())
				&& registry.compareAndSet(current.revision(), current.withDeployment(deployment))) {
			reconcileManifestDeployment(level, operation);
			commitPersonalCourtLevel(level, operation);
			return;
		}
		throw new IOException("manifest blueprint commit changed");
	}

	/**
	 * Mirrors a committed manifest deployment into the legacy registry and the
	 * actor's carried blueprints, then broadcasts the DEPLOYED state.
	 */
	private void reconcileManifestDeployment(ServerLevel level, DeploymentOperationRecord operation) {
		// Writes a legacy deploy entry with source type "manifest" and updates matching carriers
		// in the item list and offhand. The one-use consumption called here does nothing once the
		// operation's receipt exists.
		BlueprintSavedData.get(level).deploy(operation.blueprintId(),
				operation.transform().origin(), level.m_46472_(),
				operation.transform().placementRotation(), operation.transform().selfRotation(),
				operation.transform().sourceSize().m_123341_(),
				operation.transform().sourceSize().m_123342_(),
				operation.transform().sourceSize().m_123343_(), "manifest", "", null,
				operation.actorId());
		ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_,
				operation.dimension());
		ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
		if (player != null) {
			for (ItemStack stack : player.m_150109_().f_35974_) {
				syncDeployedAnywhere(stack, operation.blueprintId(), operation.transform().origin(),
						dimensionKey);
			}
			syncDeployedAnywhere(player.m_21206_(), operation.blueprintId(),
					operation.transform().origin(), dimensionKey);
			if (operation.consumeOneUse())
				consumeManifestOneUse(player, operation);
		}
		PacketSyncBlueprintStates.sendToAll(operation.blueprintId(), PrefabBlueprintItem.BlueprintState.DEPLOYED,
				operation.transform().origin(), dimensionKey);
	}

	private static void commitPersonalCourtLevel(ServerLevel level, DeploymentOperationRecord operation) {
		// Parses the platform level from keys shaped personal_court/<actor>/platform_l<level>,
		// optionally followed by a slash and more text. A suffix of 3/expand yields 3, and 3 alone
		// yields 3. Keys for another actor or shape are ignored, and a non-numeric level is only
		// logged.
		String prefix = "personal_court/" + operation.actorId() + "/platform_l";
		if (!operation.operationKey().startsWith(prefix)) {
			return;
		}
		try {
			String suffix = operation.operationKey().substring(prefix.length());
			int separator = suffix.indexOf('/');
			int platformLevel = Integer
					.parseInt(separator < 0 ? suffix : suffix.substring(0, separator));
			PersonalCourtPlatforms.onManifestCommitted(level, operation.actorId(), platformLevel);
		} catch (NumberFormatException malformed) {
			LOGGER.warn("Malformed personal-court operation key {}", operation.operationKey());
		}
	}

	/**
	 * Resolves a personal-court operation whose blueprint is no longer locked by
	 * it: a deployed blueprint completes the operation, anything else abandons it.
	 *
	 * @return false when the operation is not a personal-court platform operation
	 */
	private boolean recoverMismatchedPlatformOperation(ServerLevel level,
			DeploymentOperationRecord operation, BlueprintRegistrySavedData registry,
			@Nullable BlueprintRecord blueprint) throws IOException {
		if (!isSystemPlatformOperation(operation)) {
			return false;
		}
		// A DEPLOYED blueprint means the commit already happened, so the operation is closed as
		// COMPLETED and its runtime state dropped.
		if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYED) {
			commitPersonalCourtLevel(level, operation);
			operations.updatePhase(operation.operationId(), DeploymentOperationPhase.COMPLETED);
			manifestRuntime.suspend(operation.operationId());
			platformAdvanceFailures.remove(operation.operationId());
			LOGGER.info("Recovered committed personal-court operation {}", operation.operationId());
			return true;
		}
		abandonPlatformOperation(level, operation,
				blueprint == null ? "platform blueprint is missing"
						: "platform blueprint is no longer locked by this operation");
		return true;
	}

	private void abandonPlatformOperation(ServerLevel level, DeploymentOperationRecord operation,
			String reason) throws IOException {
		// Already terminal operations are left alone. Otherwise a blueprint lock still held by
		// this operation returns to READY, the operation is marked ABORTED and its caches cleared.
		// An online owner's platforms are then checked again and synced.
		if (operation.phase().terminal()) {
			return;
		}
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
		BlueprintRecord blueprint = registry.get(operation.blueprintId());
		if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
				&& operation.operationId().equals(blueprint.activeOperationId())) {
			registry.compareAndSet(blueprint.revision(),
					blueprint.recoverReady(operation.operationId()));
		}
		operations.updatePhase(operation.operationId(), DeploymentOperationPhase.ABORTED);
		manifestRuntime.suspend(operation.operationId());
		manifestWorkloads.remove(operation.operationId());
		platformAdvanceFailures.remove(operation.operationId());
		LOGGER.warn("Abandoned recoverable personal-court operation {}: {}",
				operation.operationId(), reason);
		ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
		if (player != null) {
			PersonalCourtPlatforms.ensureAllLevels(player, level);
			PersonalCourtSyncEvents.sync(player);
		}
	}

	/** Releases a blueprint lock still held by a terminal personal-court operation. */
	private void recoverTerminalPlatformLock(ServerLevel level, DeploymentOperationRecord operation)
			throws IOException {
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
		BlueprintRecord blueprint = registry.get(operation.blueprintId());
		if (blueprint == null || blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING
				|| !operation.operationId().equals(blueprint.activeOperationId())) {
			return;
		}
		// Only a successful swap marks the expansion retryable and notifies the owner, so a lock
		// released elsewhere leads to nothing here.
		if (!registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()))) {
			return;
		}
		PersonalCourtSavedData.get(level).markExpansionRetryable(operation.actorId(),
				"Recovered terminal prefab operation");
		ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
		if (player != null) {
			PersonalCourtPlatforms.ensureAllLevels(player, level);
			PersonalCourtSyncEvents.sync(player);
		}
	}

	/** Administrative cancellation intentionally retains the purchase. */
	public synchronized int cancelPersonalCourtOperations(ServerLevel level, UUID owner) throws IOException {
		// Aborts every unfinished personal-court operation of the owner and releases any blueprint
		// lock it holds. The owner is marked retryable once if anything was cancelled, and the
		// count is returned.
		int cancelled = 0;
		for (DeploymentOperationRecord operation : operations.all()) {
			if (isSystemPlatformOperation(operation) && operation.actorId().equals(owner)
					&& !operation.phase().terminal()) {
				BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
				BlueprintRecord blueprint = registry.get(operation.blueprintId());
				if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
						&& operation.operationId().equals(blueprint.activeOperationId())) {
					registry.compareAndSet(blueprint.revision(),
							blueprint.recoverReady(operation.operationId()));
				}
				operations.updatePhase(operation.operationId(), DeploymentOperationPhase.ABORTED);
				manifestRuntime.suspend(operation.operationId());
				manifestWorkloads.remove(operation.operationId());
				platformAdvanceFailures.remove(operation.operationId());
				cancelled++;
			}
		}
		if (cancelled > 0) {
			PersonalCourtSavedData.get(level).markExpansionRetryable(owner,
					"Job cancelled by administrator; payment retained");
		}
		return cancelled;
	}

	/**
	 * Compiles the plan from the Job's source and reads the expected pre-deployment states from
	 * the snapshot blob stored as the Job's result. A missing result or blob throws, and the
	 * caller turns that into a BROKEN blueprint.
	 */
	private DeployExecutionContext createDeployContext(ServerLevel level, PrefabJobRecord job) throws IOException {
		CompoundTag source = DeployJobPreparer.resolve(job.source(), PrefabTemplateManager.getInstance(), blobs);
		HolderLookup.RegistryLookup<Block> blockLookup = level.m_9598_().m_255025_(Registries.f_256747_);
		PlacementPlan plan = StructurePlanCompiler.compile(source, blockLookup, job.transform());
		if (job.result() instanceof StructureRef.Blob snapshotRef) {
			CompoundTag snapshot = blobs.get(snapshotRef);
			if (snapshot == null)
				throw new IOException("predeployment snapshot blob is missing");
			return new DeployExecutionContext(plan, PredeploymentSnapshot.expectedStates(snapshot, plan, blockLookup));
		}
		throw new IOException("deployment has no predeployment snapshot");
	}

	/**
	 * Runs once per COMPLETED Job in each runtime, for example after a restart or after a payout
	 * that was delayed at completion. A non-zero settlement must be APPLIED with the actor online,
	 * otherwise the next tick tries again. Then quarantine and visuals are cleared. Capture Jobs
	 * sync again from their metadata blob, while other Jobs sync the online actor and, for DEPLOY,
	 * consume one-use items.
	 */
	private void reconcileCompletedJournal(PrefabJobRecord job) {
		if (reconciledTerminalJobs.contains(job.jobId()))
			return;
		ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, job.dimension()));
		if (level == null)
			return;
		try {
			ServerPlayer actor = server.m_6846_().m_11259_(job.actorId());
			if (job.soulSettlement().delta() != 0 && (actor == null
					|| settlementLedger.apply(job, actor) != SoulSettlementLedger.ApplyResult.APPLIED)) {
				return;
			}
			quarantines.release(job.jobId());
			visuals.stop(level, job);
			if (job.type() == JobType.CAPTURE_REMOVE && job.source() instanceof StructureRef.Blob capturedRef) {
				CompoundTag captured = blobs.get(capturedRef);
				if (captured == null)
					throw new IOException("capture result blob is missing");
				syncCompletedCaptureRemove(level, job, captured);
			} else if (actor != null) {
				syncPlayerBlueprints(actor);
				if (job.type() == JobType.DEPLOY)
					consumeOneUseBlueprints(actor, job.blueprintId());
			}
			reconciledTerminalJobs.add(job.jobId());
			recoveredJobs.remove(job.jobId());
			suppressedVisualJobs.remove(job.jobId());
		} catch (IOException | RuntimeException exception) {
			LOGGER.error("Could not reconcile completed prefab Job {}", job.jobId(), exception);
		}
	}

	/**
	 * Personal-court Jobs ignore the caller limit and aim to finish in 40 to 300 rounds. 100000
	 * blocks give 250 rounds of 400, 2000 blocks give 40 rounds of 50, and the result is clamped
	 * to 8..2000.
	 */
	private static int deployBatch(int totalBlocks, int callerLimit, PrefabJobRecord job) {
		if (job.dimension() != null && "personal_court".equals(job.dimension().m_135815_())) {
			int targetTicks = Math.max(40, Math.min(300, totalBlocks / 400));
			return Math.max(8, Math.min(2_000, (int) Math.ceil(totalBlocks / (double) targetTicks)));
		}
		return batchSize(totalBlocks, callerLimit, job.executionProfile());
	}

	/**
	 * Spreads a Job over targetJobTicks rounds, at least 20 and at most one round per 20 blocks.
	 * With targetJobTicks 100, 1000 blocks give min(100, 50) = 50 rounds of 20, and a multiplier
	 * of 2.0 makes it 40. A negative multiplier uses maxBlocksPerTick, multipliers from 0 to 1
	 * change nothing, and the caller limit and maxBlocksPerTick always cap the result.
	 */
	private static int batchSize(int totalBlocks, int callerLimit, JobExecutionProfile profile) {
		int targetCycles = Math.max(1, Config.PREFAB_CONFIG.targetJobTicks.get());
		int processingCycles = Math.max(20, Math.min(targetCycles, (int) Math.ceil(totalBlocks / 20.0)));
		int calculated = Math.max(1, (int) Math.ceil(totalBlocks / (double) processingCycles));
		if (profile.blockMultiplier() < 0.0F) {
			calculated = Config.PREFAB_CONFIG.maxBlocksPerTick.get();
		} else if (profile.blockMultiplier() > 1.0F) {
			calculated = (int) Math.ceil(calculated * profile.blockMultiplier());
		}
		return Math.min(callerLimit, Math.min(Config.PREFAB_CONFIG.maxBlocksPerTick.get(), calculated));
	}

	/**
	 * Limits a base budget by the profile's share of manifestMaxBlocksPerTick, never returning
	 * less than 1.
	 */
	private static int manifestBlockBudget(int baseBudget, JobExecutionProfile profile) {
		int configuredMaximum = Config.PREFAB_CONFIG.manifestMaxBlocksPerTick.get();
		int proportional = AdaptiveDeploymentBudget.profileBlockCeiling(configuredMaximum,
				profile.blockMultiplier());
		return Math.max(1, Math.min(baseBudget, proportional));
	}

	/**
	 * Conflicts the Job, then marks its blueprint BROKEN only if the record is still at the
	 * revision the Job expected and not already BROKEN.
	 */
	private void breakBlueprint(ServerLevel level, PrefabJobRecord job, String reason) {
		conflict(job, reason);
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
		BlueprintRecord record = registry.get(job.blueprintId());
		if (record != null && record.revision() == job.expectedBlueprintRevision()
				&& record.lifecycle() != BlueprintLifecycle.BROKEN) {
			registry.compareAndSet(record.revision(), record.markBroken());
		}
	}

	/**
	 * Logs and persists one conflict at a position taken from the Job's bounds. A persistence
	 * failure is rethrown unchecked.
	 */
	private void conflict(PrefabJobRecord job, String reason) {
		LOGGER.error("Prefab Job {} ({}) entered CONFLICTED during {}: {}", job.jobId(), job.type(), job.phase(),
				reason);
		try {
			coordinator.markConflicted(job.jobId(), List.of(new JobConflict(job.bounds().m_162394_(), reason)));
		} catch (IOException exception) {
			throw new IllegalStateException("Could not persist prefab Job conflict", exception);
		}
	}

	/**
	 * Records the deploy in the legacy registry, as "prefab" with the template path for catalog
	 * sources or as "captured" otherwise. Only with the actor online does it mark matching
	 * carriers DEPLOYED, broadcast the state and consume one-use copies.
	 */
	private void syncCompletedDeploy(ServerLevel level, PrefabJobRecord job) {
		BlueprintRecord record = BlueprintRegistrySavedData.get(level).get(job.blueprintId());
		String sourceType = job.source() instanceof StructureRef.Catalog ? "prefab" : "captured";
		String templateName = job.source() instanceof StructureRef.Catalog catalogRef ? catalogRef.templateId()
				.path() : "";
		Vec3i size = job.transform().sourceSize();
		BlueprintSavedData.get(level).deploy(job.blueprintId(), job.transform().origin(), level.m_46472_(),
				job.transform().placementRotation(), job.transform().selfRotation(), size.m_123341_(),
				size.m_123342_(), size.m_123343_(), sourceType, templateName,
				record == null ? null : record.displayName(), job.actorId());
		ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
		if (player == null)
			return;
		ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, job.dimension());
		for (ItemStack stack : player.m_150109_().f_35974_) {
			syncDeployedAnywhere(stack, job.blueprintId(), job.transform().origin(), dimensionKey);
		}
		syncDeployedAnywhere(player.m_21206_(), job.blueprintId(), job.transform().origin(), dimensionKey);
		PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.DEPLOYED,
				job.transform().origin(), dimensionKey);
		consumeOneUseBlueprints(player, job.blueprintId());
	}

	/**
	 * Clears the legacy entry if present and resets an online actor's matching carriers to READY
	 * with no position or dimension. READY is broadcast to all players even when the actor is
	 * offline.
	 */
	private void syncCompletedRetract(ServerLevel level, PrefabJobRecord job) {
		BlueprintSavedData old = BlueprintSavedData.get(level);
		if (old.get(job.blueprintId()) != null)
			old.retract(job.blueprintId());
		ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
		if (player != null) {
			for (ItemStack stack : player.m_150109_().f_35974_) {
				syncReadyAnywhere(stack, job.blueprintId());
			}
			syncReadyAnywhere(player.m_21206_(), job.blueprintId());
		}
		PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.READY, null, null);
	}

	/**
	 * Marks the projection pending before trying repair, so if no carried item matches now, the
	 * record stays pending for a later sync. With the actor online, every carrier is repaired,
	 * settlements recorded and the created message shown.
	 */
	private void syncCompletedCaptureRemove(ServerLevel level, PrefabJobRecord job, CompoundTag captured) {
		Vec3i size = StructurePlanCompiler.readSize(captured);
		String captureId = captured.m_128461_("GoeticLegacyCaptureId");
		String displayName = captured.m_128461_("GoeticLegacyDisplayName");
		BlueprintSavedData.get(level).ready(job.blueprintId(), captureId, displayName, size.m_123341_(),
				size.m_123342_(), size.m_123343_());
		ensureProjectionPending(job);
		ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
		if (player != null) {
			ProjectionScan before = scanPlayerBlueprints(player, job.blueprintId());
			if (before.matching() == 0) {
				LOGGER.warn("[PrefabBlueprintSync] CREATE authority is READY but its item projection cannot "
						+ "be located: player={} (uuid={}), jobId={}, blueprintId={}, blueprintCarriers={}, "
						+ "carriersWithoutId={}. Projection remains pending.",
						player.m_7755_().getString(), player.m_20148_(), job.jobId(), job.blueprintId(),
						before.totalBlueprints(), before.withoutId());
			}
			Set<UUID> repaired = new HashSet<>();
			for (ItemStack stack : player.m_150109_().f_35974_) {
				repaired.addAll(repairCarrier(level, stack, BlueprintRegistrySavedData.get(level)));
			}
			repaired.addAll(repairCarrier(level, player.m_21206_(), BlueprintRegistrySavedData.get(level)));
			player.f_36095_.m_38946_();
			settleRepairedProjections(player.m_20148_(), repaired);
			ProjectionScan after = scanPlayerBlueprints(player, job.blueprintId());
			LOGGER.info("[PrefabBlueprintSync] CREATE item projection pass finished: player={} "
					+ "(uuid={}), jobId={}, blueprintId={}, before={}, after={}, repaired={}",
					player.m_7755_().getString(), player.m_20148_(), job.jobId(), job.blueprintId(),
					before, after, repaired.contains(job.blueprintId()));
			player.m_5661_(
					net.minecraft.network.chat.Component
							.m_237110_("message.goeticlegacy.prefab.created", new Object[]{displayName}),
					true);
		}
		PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.READY, null, null);
	}

	/**
	 * Changes only blueprint items whose id matches and leaves every other stack untouched.
	 */
	private static void syncStack(ItemStack stack, UUID blueprintId, BlockPos deployOrigin,
			ResourceKey<Level> dimension) {
		if (!(stack.m_41720_() instanceof PrefabBlueprintItem))
			return;
		if (!blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack)))
			return;
		PrefabBlueprintItem.setState(stack, PrefabBlueprintItem.BlueprintState.DEPLOYED);
		PrefabBlueprintItem.setDeployPos(stack, deployOrigin);
		PrefabBlueprintItem.setDeployDim(stack, dimension);
	}

	private static void syncReadyStack(ItemStack stack, UUID blueprintId) {
		if (!(stack.m_41720_() instanceof PrefabBlueprintItem))
			return;
		if (!blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack)))
			return;
		PrefabBlueprintItem.setState(stack, PrefabBlueprintItem.BlueprintState.READY);
		PrefabBlueprintItem.setDeployPos(stack, null);
		PrefabBlueprintItem.setDeployDim(stack, null);
	}

	/**
	 * Updates the carrier and, for a staff, its nested blueprint. The carrier is marked dirty
	 * whenever a nested blueprint exists, even if its id does not match.
	 */
	private static void syncDeployedAnywhere(ItemStack carrier, UUID blueprintId,
			BlockPos deployOrigin, ResourceKey<Level> dimension) {
		syncStack(carrier, blueprintId, deployOrigin, dimension);
		ItemStack nested = nestedBlueprint(carrier);
		if (!nested.m_41619_()) {
			syncStack(nested, blueprintId, deployOrigin, dimension);
			markCarrierDirty(carrier);
		}
	}

	private static void syncReadyAnywhere(ItemStack carrier, UUID blueprintId) {
		syncReadyStack(carrier, blueprintId);
		ItemStack nested = nestedBlueprint(carrier);
		if (!nested.m_41619_()) {
			syncReadyStack(nested, blueprintId);
			markCarrierDirty(carrier);
		}
	}

	/**
	 * Returns the ids it re-projected. A blueprint item is repaired in place. For a staff, a copy
	 * of slot 0 is repaired and written back only when it differs, but its id is returned either
	 * way. Empty stacks and other items give an empty set.
	 */
	private Set<UUID> repairCarrier(ServerLevel level, ItemStack carrier,
			BlueprintRegistry registry) {
		if (carrier.m_41619_()) {
			return Set.of();
		}
		if (carrier.m_41720_() instanceof PrefabBlueprintItem) {
			UUID repaired = repairBlueprint(level, carrier, registry);
			return repaired == null ? Set.of() : Set.of(repaired);
		}
		if (!(carrier.m_41720_() instanceof VoidShapingStaff)) {
			return Set.of();
		}
		VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(carrier);
		if (handler == null) {
			return Set.of();
		}
		ItemStack current = handler.getStackInSlot(0);
		if (!(current.m_41720_() instanceof PrefabBlueprintItem)) {
			return Set.of();
		}
		ItemStack repaired = current.m_41777_();
		UUID repairedId = repairBlueprint(level, repaired, registry);
		if (repairedId != null) {
			if (ItemStack.m_41728_(current, repaired))
				return Set.of(repairedId);
			handler.setProjectedBlueprint(repaired);
			return Set.of(repairedId);
		}
		return Set.of();
	}

	/**
	 * Re-projects one stack from its authority record and returns its id. Returns null when the
	 * stack has no id, the record is missing, or the structure cannot be loaded or applied.
	 */
	@Nullable
	private UUID repairBlueprint(ServerLevel level, ItemStack stack, BlueprintRegistry registry) {
		UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
		if (id == null)
			return null;
		BlueprintRecord record = registry.get(id);
		if (record == null) {
			LOGGER.warn("[PrefabBlueprintSync] Carried blueprint references missing authority record: "
					+ "dimension={}, blueprint={}", level.m_46472_().m_135782_(),
					BlueprintItemDiagnostics.summarize(stack));
			return null;
		}
		// A captured blob record carried by a starter item, or by a one-use item with a template
		// name, gets starter traits back. The condition reads starter or (one-use and template not
		// blank).
		if (record.traits().origin() == BlueprintOrigin.CAPTURED
				&& record.structure() instanceof StructureRef.Blob
				&& (PrefabBlueprintItem.isStarter(stack) || PrefabBlueprintItem.isOneUse(stack)
						&& !PrefabBlueprintItem.getTemplateName(stack).isBlank())) {
			String templateName = PrefabBlueprintItem.getTemplateName(stack);
			BlueprintTraits recoveredTraits = BlueprintTraits.starter(templateName,
					PrefabBlueprintItem.isOneUse(stack));
			if (registry.compareAndSet(record.revision(), record.withTraits(recoveredTraits))) {
				record = registry.get(id);
				LOGGER.info("[PrefabBlueprintSync] Recovered legacy starter traits: blueprintId={}, "
						+ "template={}, oneUse={}", id, templateName, recoveredTraits.oneUse());
			} else {
				// The compare-and-set lost; continue with the current record.
				record = registry.get(id);
			}
			if (record == null)
				return null;
		}
		String before = BlueprintItemDiagnostics.summarize(stack);
		// Structure data comes from the record's blob or from the blob behind its manifest; any
		// other structure kind is applied with null data.
		CompoundTag structure = null;
		if (record.structure() instanceof StructureRef.Blob blob) {
			try {
				structure = blobs.get(blob);
			} catch (IOException exception) {
				LOGGER.error("Could not project blueprint {} from blob {}", id, blob.blobId(), exception);
				return null;
			}
			if (structure == null)
				return null;
		} else if (record.structure() instanceof StructureRef.Manifest manifest) {
			try {
				structure = blobs.get(new StructureRef.Blob(manifest.blobId()));
			} catch (IOException exception) {
				LOGGER.error("Could not project blueprint {} from manifest {}", id, manifest.blobId(),
						exception);
				return null;
			}
			if (structure == null) {
				LOGGER.error("Could not project blueprint {} because manifest {} is missing", id,
						manifest.blobId());
				return null;
			}
		}
		try {
			BlueprintItemProjection.apply(stack, record, structure);
		} catch (IllegalArgumentException malformed) {
			LOGGER.error("Could not project blueprint {} because its {} metadata is malformed", id,
					record.structure().getClass().getSimpleName(), malformed);
			return null;
		}
		String after = BlueprintItemDiagnostics.summarize(stack);
		if (!before.equals(after)) {
			LOGGER.debug("[PrefabBlueprintSync] Applied authority projection: origin={}, structureType={}, "
					+ "lifecycle={}, before=[{}], after=[{}]", record.traits().origin(),
					record.structure().getClass().getSimpleName(), record.lifecycle(), before, after);
		}
		// After a manifest record is projected, the item should carry SourceType and positive
		// SizeX, SizeY and SizeZ tags. If any is missing, only a warning is logged and the id
		// still counts as repaired.
		if (record.structure() instanceof StructureRef.Manifest) {
			CompoundTag tag = stack.m_41783_();
			boolean missingLegacyProjection =
					tag == null
							|| tag.m_128461_("SourceType").isBlank()
							|| tag.m_128451_("SizeX") <= 0
							|| tag.m_128451_("SizeY") <= 0
							|| tag.m_128451_("SizeZ") <= 0;
			if (missingLegacyProjection) {
				LOGGER.warn("[PrefabBlueprintSync] Manifest authority projection remained incomplete "
						+ "after loading its metadata: blueprint={}", after);
			}
		}
		return id;
	}

	/**
	 * An unreadable store is logged and treated as having no pending projections.
	 */
	private List<BlueprintProjectionSettlement> pendingProjections(UUID actorId) {
		try {
			return projectionSettlements.pendingFor(actorId);
		} catch (IOException exception) {
			LOGGER.error("[PrefabBlueprintSync] Could not read pending item projections for actor {}",
					actorId, exception);
			return List.of();
		}
	}

	/**
	 * Counts blueprints across the item list and the offhand: the total seen, how many carry
	 * targetId, and how many carry no id.
	 */
	private static ProjectionScan scanPlayerBlueprints(ServerPlayer player, UUID targetId) {
		int total = 0;
		int matching = 0;
		int withoutId = 0;
		for (ItemStack carrier : player.m_150109_().f_35974_) {
			ProjectionScan one = scanCarrier(carrier, targetId);
			total += one.totalBlueprints();
			matching += one.matching();
			withoutId += one.withoutId();
		}
		ProjectionScan offhand = scanCarrier(player.m_21206_(), targetId);
		return new ProjectionScan(total + offhand.totalBlueprints(), matching + offhand.matching(),
				withoutId + offhand.withoutId());
	}

	/**
	 * Looks at only one blueprint per carrier: the carrier itself, or the blueprint nested in a
	 * staff.
	 */
	private static ProjectionScan scanCarrier(ItemStack carrier, UUID targetId) {
		ItemStack blueprint = carrier.m_41720_() instanceof PrefabBlueprintItem ? carrier
				: nestedBlueprint(carrier);
		if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
			return new ProjectionScan(0, 0, 0);
		}
		UUID id = LegacyBlueprintMigrator.getBlueprintId(blueprint);
		return new ProjectionScan(1, targetId.equals(id) ? 1 : 0, id == null ? 1 : 0);
	}

	private static boolean carrierContainsBlueprint(ItemStack carrier, UUID targetId) {
		ItemStack blueprint = carrier.m_41720_() instanceof PrefabBlueprintItem
				? carrier : nestedBlueprint(carrier);
		return blueprint.m_41720_() instanceof PrefabBlueprintItem
				&& targetId.equals(LegacyBlueprintMigrator.getBlueprintId(blueprint));
	}

	private record ProjectionScan(int totalBlueprints, int matching, int withoutId) {
	}

	/**
	 * The pending record is keyed by blueprint. It is replaced only when absent or owned by
	 * another Job, so a record this Job already settled stays settled.
	 */
	private void ensureProjectionPending(PrefabJobRecord job) {
		try {
			BlueprintProjectionSettlement current = projectionSettlements.load(job.blueprintId());
			if (current == null || !current.jobId().equals(job.jobId())) {
				projectionSettlements.save(new BlueprintProjectionSettlement(job.blueprintId(),
						job.jobId(), job.actorId(), BlueprintProjectionSettlement.State.PENDING));
			}
		} catch (IOException exception) {
			LOGGER.error("Could not persist pending item projection for blueprint {}",
					job.blueprintId(), exception);
		}
	}

	/**
	 * With an actor, settles that actor's pending records whose blueprint was repaired. Without
	 * one, loads each repaired id and settles it only if it is still PENDING.
	 */
	private void settleRepairedProjections(@Nullable UUID actorId, Set<UUID> repaired) {
		if (repaired.isEmpty()) {
			return;
		}
		try {
			if (actorId != null) {
				for (BlueprintProjectionSettlement pending : projectionSettlements.pendingFor(actorId)) {
					if (repaired.contains(pending.blueprintId())) {
						projectionSettlements.save(pending.applied());
					}
				}
			} else {
				for (UUID id : repaired) {
					BlueprintProjectionSettlement pending = projectionSettlements.load(id);
					if (pending != null && pending.state()
							== BlueprintProjectionSettlement.State.PENDING) {
						projectionSettlements.save(pending.applied());
					}
				}
			}
		} catch (IOException exception) {
			LOGGER.error("Could not settle repaired blueprint projections {}", repaired, exception);
		}
	}

	/**
	 * Anything other than a staff yields an empty stack.
	 */
	private static ItemStack nestedBlueprint(ItemStack carrier) {
		if (!(carrier.m_41720_() instanceof VoidShapingStaff))
			return ItemStack.f_41583_;
		return VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier);
	}

	/**
	 * Flips a boolean tag so the carrier's own tag changes whenever its nested blueprint was
	 * edited.
	 */
	private static void markCarrierDirty(ItemStack carrier) {
		CompoundTag tag = carrier.m_41784_();
		tag.m_128379_("goeticlegacy-dirty", !tag.m_128471_("goeticlegacy-dirty"));
	}

	/**
	 * Takes one item from every matching one-use stack, including ones nested in staffs, without
	 * any receipt. The offhand is checked only directly, and the starter message is shown once if
	 * anything was consumed.
	 */
	private static void consumeOneUseBlueprints(ServerPlayer player, UUID blueprintId) {
		boolean consumed = false;
		for (ItemStack carrier : player.m_150109_().f_35974_) {
			if (consumeOneUse(carrier, blueprintId))
				consumed = true;
			ItemStack nested = nestedBlueprint(carrier);
			if (!nested.m_41619_() && consumeOneUse(nested, blueprintId)) {
				markCarrierDirty(carrier);
				consumed = true;
			}
		}
		if (consumeOneUse(player.m_21206_(), blueprintId))
			consumed = true;
		if (consumed) {
			player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
		}
	}

	private static boolean consumeOneUse(ItemStack stack, UUID blueprintId) {
		if (stack.m_41720_() instanceof PrefabBlueprintItem
				&& PrefabBlueprintItem.isOneUse(stack)
				&& blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack))) {
			stack.m_41774_(1);
			return true;
		}
		return false;
	}

	/**
	 * @return whether this operation's one-use blueprint has been consumed, now or earlier
	 */
	public boolean consumeManifestOneUseNow(ServerPlayer player, DeploymentOperationRecord operation) {
		return consumeManifestOneUse(player, operation);
	}

	/**
	 * Consumes at most one item per operation: if the operation id is already in the receipts, it
	 * returns true at once. Otherwise it takes one item from the first match in the item list,
	 * checking the direct stack before the nested one in each slot, and then the offhand. A
	 * one-count copy is saved under the consumed-items key, where tag type 10 means compound
	 * entries, and the receipt is recorded. Returns false when nothing matched.
	 */
	private static boolean consumeManifestOneUse(ServerPlayer player, DeploymentOperationRecord operation) {
		ListTag receipts = player.getPersistentData().m_128437_(MANIFEST_CONSUMPTION_RECEIPTS, 8);
		String receipt = operation.operationId().toString();
		for (int i = 0; i < receipts.size(); i++) {
			if (receipt.equals(receipts.m_128778_(i)))
				return true;
		}
		boolean consumed = false;
		ItemStack consumedCopy = ItemStack.f_41583_;
		for (ItemStack carrier : player.m_150109_().f_35974_) {
			if (matchesOneUse(carrier, operation.blueprintId())) {
				consumedCopy = carrier.m_255036_(1);
				carrier.m_41774_(1);
				consumed = true;
				break;
			}
			ItemStack nested = nestedBlueprint(carrier);
			if (!nested.m_41619_() && matchesOneUse(nested, operation.blueprintId())) {
				consumedCopy = nested.m_255036_(1);
				nested.m_41774_(1);
				markCarrierDirty(carrier);
				consumed = true;
				break;
			}
		}
		if (!consumed && matchesOneUse(player.m_21206_(), operation.blueprintId())) {
			consumedCopy = player.m_21206_().m_255036_(1);
			player.m_21206_().m_41774_(1);
			consumed = true;
		}
		if (!consumed) {
			return false;
		}
		ListTag itemReceipts = player.getPersistentData().m_128437_(MANIFEST_CONSUMED_ITEMS, 10);
		CompoundTag itemReceipt = new CompoundTag();
		itemReceipt.m_128362_("OperationId", operation.operationId());
		itemReceipt.m_128365_("Stack", consumedCopy.m_41739_(new CompoundTag()));
		itemReceipts.add(itemReceipt);
		player.getPersistentData().m_128365_(MANIFEST_CONSUMED_ITEMS, itemReceipts);
		receipts.add(StringTag.m_129297_(receipt));
		player.getPersistentData().m_128365_(MANIFEST_CONSUMPTION_RECEIPTS, receipts);
		player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
		return true;
	}

	private static boolean matchesOneUse(ItemStack stack, UUID blueprintId) {
		return stack.m_41720_() instanceof PrefabBlueprintItem
				&& PrefabBlueprintItem.isOneUse(stack)
				&& blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack));
	}

	/**
	 * Gives back the one item stored for the retraction's source operation. The item goes back
	 * into the inventory, or goes to the fallback call when the inventory reports it could not
	 * take it. Only the first matching entry is handled and it is removed, so a later call finds
	 * nothing.
	 */
	private static void refundConsumedOneUse(ServerPlayer player, ManifestRetractionRecord retraction) {
		ListTag entries = player.getPersistentData().m_128437_(MANIFEST_CONSUMED_ITEMS, 10);
		for (int i = 0; i < entries.size(); i++) {
			CompoundTag entry = entries.m_128728_(i);
			if (entry.m_128403_("OperationId")
					&& entry.m_128342_("OperationId").equals(retraction.deploymentOperationId())) {
				ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Stack"));
				if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) {
					player.m_36176_(stack, false);
				}
				entries.remove(i);
				player.getPersistentData().m_128365_(MANIFEST_CONSUMED_ITEMS, entries);
				return;
			}
		}
	}

	/**
	 * True when the source operation is ROLLING_BACK or ROLLED_BACK; a retraction whose operation
	 * is gone does not count as a rollback.
	 */
	private boolean isRollbackRetraction(ManifestRetractionRecord retraction) {
		return operations.all().stream()
				.filter(operation -> operation.operationId().equals(retraction.deploymentOperationId()))
				.anyMatch(operation -> operation.phase() == DeploymentOperationPhase.ROLLING_BACK
						|| operation.phase() == DeploymentOperationPhase.ROLLED_BACK);
	}

	/**
	 * On player sync, takes one item from each one-use stack whose registry record is DEPLOYED,
	 * including stacks nested in staffs. The offhand is checked only directly.
	 */
	private static void consumeCommittedOneUseBlueprints(ServerPlayer player, BlueprintRegistry registry) {
		boolean consumed = false;
		for (ItemStack carrier : player.m_150109_().f_35974_) {
			if (consumeIfCommittedOneUse(carrier, registry))
				consumed = true;
			ItemStack nested = nestedBlueprint(carrier);
			if (!nested.m_41619_() && consumeIfCommittedOneUse(nested, registry)) {
				markCarrierDirty(carrier);
				consumed = true;
			}
		}
		if (consumeIfCommittedOneUse(player.m_21206_(), registry))
			consumed = true;
		if (consumed) {
			player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
		}
	}

	/**
	 * Requires a one-use blueprint item with an id whose record is DEPLOYED.
	 */
	private static boolean consumeIfCommittedOneUse(ItemStack stack, BlueprintRegistry registry) {
		if (!(stack.m_41720_() instanceof PrefabBlueprintItem)
				|| !PrefabBlueprintItem.isOneUse(stack))
			return false;
		UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
		BlueprintRecord record = id == null ? null : registry.get(id);
		if (record == null || record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
			return false;
		}
		stack.m_41774_(1);
		return true;
	}

	/**
	 * Animates plan blocks from fromCursor up to toCursor, clamped to the plan: cursors 10 and 25
	 * on a 20-block plan cover blocks 10..19. Each block gets a placement packet, a summon
	 * particle and smoke. The debris sound plays with chance 0.33 per block and the wave sound
	 * with chance 0.05.
	 */
	private static void sendDeployVisuals(ServerLevel level, PlacementPlan plan, int fromCursor, int toCursor) {
		int from = Math.max(0, Math.min(fromCursor, plan.blocks().size()));
		int to = Math.max(from, Math.min(toCursor, plan.blocks().size()));
		for (int i = from; i < to; i++) {
			PlannedBlock block = plan.blocks().get(i);
			sendNear(level, block.worldPos(), new PacketBlockPlaceAnimation(block.worldPos(),
					Block.m_49956_(block.state()), 6));
			level.m_8767_((SimpleParticleType) ModParticleTypes.SUMMON.get(),
					block.worldPos().m_123341_() + 0.5, block.worldPos().m_123342_() + 0.5,
					block.worldPos().m_123343_() + 0.5, 1, 0.2, 0.2, 0.2, 0.01);
			level.m_8767_(GoetyParticleHelper.createMagicSmoke(0xCC88FF, 0x5A32A3, 30, 0.2f, -0.05f),
					block.worldPos().m_123341_() + 0.5, block.worldPos().m_123342_() + 0.3,
					block.worldPos().m_123343_() + 0.5, 0, 0, 0, 0, 0);
			if (level.f_46441_.m_188501_() < 0.33f) {
				level.m_5594_(null, block.worldPos(), (SoundEvent) ModSounds.DIRT_DEBRIS.get(),
						SoundSource.BLOCKS, 0.4f, 1.0f + level.f_46441_.m_188501_() * 0.2f);
			}
			if (level.f_46441_.m_188501_() < 0.05f) {
				level.m_5594_(null, block.worldPos(), (SoundEvent) ModSounds.RADIANCE_WAVE.get(),
						SoundSource.BLOCKS, 0.45f, 0.9f + level.f_46441_.m_188501_() * 0.3f);
			}
		}
	}

	/**
	 * Uses the same clamped range as sendDeployVisuals, and every trail particle aims at the
	 * plan's center, offset by 0.5 on x and z to the block middle. The debris sound plays on every
	 * block and the wind sound with chance 0.25.
	 */
	private static void sendRetractVisuals(ServerLevel level, PlacementPlan plan, int fromCursor, int toCursor) {
		int from = Math.max(0, Math.min(fromCursor, plan.blocks().size()));
		int to = Math.max(from, Math.min(toCursor, plan.blocks().size()));
		double centerX = (plan.bounds().m_162395_() + plan.bounds().m_162399_()) / 2.0 + 0.5;
		double centerY = (plan.bounds().m_162396_() + plan.bounds().m_162400_()) / 2.0;
		double centerZ = (plan.bounds().m_162398_() + plan.bounds().m_162401_()) / 2.0 + 0.5;
		for (int i = from; i < to; i++) {
			PlannedBlock block = plan.blocks().get(i);
			sendNear(level, block.worldPos(), new PacketBlockRetractAnimation(block.worldPos(),
					Block.m_49956_(block.state()), 8));
			level.m_8767_((SimpleParticleType) ModParticleTypes.SUMMON.get(),
					block.worldPos().m_123341_() + 0.5, block.worldPos().m_123342_() + 0.5,
					block.worldPos().m_123343_() + 0.5, 3, 0.25, 0.25, 0.25, 0.04);
			level.m_8767_(new AbsorbTrailParticleOption(new Vec3(centerX, centerY, centerZ), 0x6600CC, 20),
					block.worldPos().m_123341_() + 0.5, block.worldPos().m_123342_() + 0.5,
					block.worldPos().m_123343_() + 0.5, 0, 0, 0, 0, 0);
			level.m_5594_(null, block.worldPos(), (SoundEvent) ModSounds.DIRT_DEBRIS.get(),
					SoundSource.BLOCKS, 0.35f, 0.7f + level.f_46441_.m_188501_() * 0.15f);
			if (level.f_46441_.m_188501_() < 0.25f) {
				level.m_5594_(null, block.worldPos(), (SoundEvent) ModSounds.WIND.get(),
						SoundSource.BLOCKS, 0.25f, 1.3f + level.f_46441_.m_188501_() * 0.3f);
			}
		}
	}

	/**
	 * Sends the packet to players within 64 blocks of pos in the level's dimension.
	 */
	private static void sendNear(ServerLevel level, BlockPos pos, Object packet) {
		PacketDistributor.PacketTarget target = PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
				pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), 64.0, level.m_46472_()));
		ModNetwork.INSTANCE.send(target, packet);
	}

	/**
	 * Phases in which a legacy Job may still advance; COMPLETED, FAILED and CONFLICTED are not
	 * among them.
	 */
	private static boolean isRunnable(JobPhase phase) {
		return phase == JobPhase.PREPARED || phase == JobPhase.QUARANTINING || phase == JobPhase.QUARANTINED
				|| phase == JobPhase.APPLYING || phase == JobPhase.COMMITTING;
	}

	/**
	 * Plan plus the states expected before placement. List.copyOf stores an unmodifiable copy and
	 * rejects null entries.
	 */
	private record DeployExecutionContext(PlacementPlan plan, List<BlockState> expectedSources) {
		private DeployExecutionContext {
			expectedSources = List.copyOf(expectedSources);
		}
	}

	/**
	 * Fingerprint of the last observed state, when it last changed and when a stall was last
	 * reported, all in System.nanoTime units.
	 */
	private record ManifestRetractionProgressWatch(long fingerprint, long lastProgressNanos, long lastWarningNanos) {
	}

	private record CaptureProgressWatch(long fingerprint, long lastProgressNanos, long lastWarningNanos) {
	}

	/**
	 * Returned by start together with the coordinator's recovery report.
	 */
	public record Started(PrefabJobRuntime runtime, PrefabJobCoordinator.RecoveryReport report) {
	}
}

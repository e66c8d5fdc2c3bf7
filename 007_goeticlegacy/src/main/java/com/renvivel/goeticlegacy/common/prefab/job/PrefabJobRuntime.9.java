package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentStopStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PrefabDataCodec;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops and abandons prefab deployments, retractions and legacy jobs, journaling each stop intent
 * before acting on it.
 */
public final class PrefabJobRuntime {
	private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
	private final EncounterPrefabService encounters;
	private final MinecraftServer server;
	private final Path worldRoot;
	private final PrefabJobCoordinator coordinator;
	private final DeploymentOperationStore operations;
	private final CaptureChunkTaskStore captureTasks;
	private final RetractionResultStore retractionResults;
	private final CurrentWorldRetractionEngine captureEngine;
	private final ManifestDeploymentRuntime manifestRuntime;
	private final ManifestRetractionStore manifestRetractions;
	private final ManifestRetractionRuntime manifestRetractionRuntime;
	private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
	private final SoulSettlementLedger settlementLedger;
	private final RetractQuarantineManager quarantines;
	private final Map<UUID, ManifestRetractionProgressWatch> manifestRetractionProgress = new HashMap<>();
	private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
	/**
	 * Keeps pending stop intents in insertion order.
	 */
	private final Map<UUID, CompoundTag> pendingStops = new LinkedHashMap<>();
	private final Map<UUID, String> jobWaitReasons = new HashMap<>();
	/**
	 * Set while a step is advancing. abandonJob refuses to run then.
	 */
	private boolean advancing;

	private final Map<UUID, DeploymentProgress> deploymentProgress = new HashMap<>();
	private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();
	private final Map<UUID, DeployExecutionContext> deployContexts = new HashMap<>();
	private final PrefabJobVisualController visuals = new PrefabJobVisualController();

	/** Kind of work a stop intent targets. */
	public enum StopKind
	{
		DEPLOYMENT,
		RETRACTION,
		LEGACY,
		ABANDONMENT
	}

	/** Outcome of a stop request; noWorldWrites tells whether the stopped work left the world untouched. */
	public record StopResult(StopKind kind, UUID id, boolean noWorldWrites)
	{
	}

	/**
	 * Stops a manifest retraction owned by the requester, or any retraction for an administrator.
	 */
	private StopResult stopManifestRetraction(@Nullable UUID requester, boolean administrator, ManifestRetractionRecord retraction) throws IOException
	{
		requireStopAccess(requester, administrator, retraction.actorId());
		// A terminal retraction can be stopped again only under contract version 1, in FAILED or
		// CONFLICTED, and while still unstarted. Every other terminal state is rejected.
		if(retraction.phase().terminal() && (retraction.lifecycleContractVersion() != 1 || (retraction.phase() != ManifestRetractionPhase.FAILED && retraction.phase() != ManifestRetractionPhase.CONFLICTED) || !isUnstartedRetraction(retraction)))
		{
			throw new IOException("Retraction is already terminal");
		}
		if(retraction.phase() == ManifestRetractionPhase.COMMITTING)
		{
			throw new IOException("Retraction commit must finish before stopping");
		}
		DeploymentOperationRecord source = operations.getById(retraction.deploymentOperationId());
		if(source != null && source.phase() == DeploymentOperationPhase.ROLLING_BACK)
		{
			throw new IOException("Rollback must finish before stopping");
		}
		// Under contract version 1 only an unstarted retraction counts as write-free. Other
		// versions count only PREPARED.
		boolean noWorldWrites = retraction.lifecycleContractVersion() == 1 ? isUnstartedRetraction(retraction) : retraction.phase() == ManifestRetractionPhase.PREPARED;
		CompoundTag intent = new CompoundTag();
		intent.m_128362_("Operation", retraction.retractionId());
		intent.m_128362_("Actor", retraction.actorId());
		intent.m_128359_("TargetKind", StopKind.RETRACTION.name());
		intent.m_128379_("NoWorldWrites", noWorldWrites);
		// The intent is persisted before any in-memory change, so an interrupted stop can be
		// finished from the store. If finishing throws, the id stays in pendingStops and stays
		// excluded from work.
		new DeploymentStopStore(worldRoot).save(intent);
		pendingStops.put(retraction.retractionId(), intent);
		excludeFromWork(retraction.retractionId(), true);
		manifestRetractionRuntime.suspend(retraction);
		finishStopIntent(intent);
		pendingStops.remove(retraction.retractionId());
		excludeFromWork(retraction.retractionId(), false);
		return new StopResult(StopKind.RETRACTION, retraction.retractionId(), noWorldWrites);
	}

	/**
	 * Stops a non-terminal legacy job and reports whether the world was left untouched.
	 */
	private StopResult stopLegacyJob(@Nullable UUID requester, boolean administrator, PrefabJobRecord job) throws IOException
	{
		requireStopAccess(requester, administrator, job.actorId());
		if(job.phase() == JobPhase.COMPLETED || job.phase() == JobPhase.FAILED || job.phase() == JobPhase.CONFLICTED)
		{
			throw new IOException("Job is already terminal: " + job.phase());
		}
		// Retract jobs never count as write-free. PREPARED counts only while both cursors are
		// still zero.
		boolean noWorldWrites = (job.phase() == JobPhase.PREPARING && job.type() != JobType.RETRACT)
				|| (job.phase() == JobPhase.PREPARED && job.type() != JobType.RETRACT
				&& job.quarantineCursor() == 0 && job.cursor() == 0);
		CompoundTag intent = new CompoundTag();
		intent.m_128362_("Operation", job.jobId());
		intent.m_128362_("Actor", job.actorId());
		intent.m_128359_("TargetKind", StopKind.LEGACY.name());
		intent.m_128379_("NoWorldWrites", noWorldWrites);
		new DeploymentStopStore(worldRoot).save(intent);
		pendingStops.put(job.jobId(), intent);
		excludeFromWork(job.jobId(), true);
		finishStopIntent(intent);
		pendingStops.remove(job.jobId());
		excludeFromWork(job.jobId(), false);
		return new StopResult(StopKind.LEGACY, job.jobId(), noWorldWrites);
	}

	private void finishStopIntent(CompoundTag intent) throws IOException
	{
		// An intent without TargetKind is handled as a deployment stop. An unknown name makes
		// valueOf throw.
		String kind = intent.m_128441_("TargetKind")
				? intent.m_128461_("TargetKind")
				: StopKind.DEPLOYMENT.name();
		switch(StopKind.valueOf(kind))
		{
			case DEPLOYMENT -> finishDeploymentStop(intent);
			case RETRACTION -> finishManifestRetractionStop(intent);
			case LEGACY -> finishLegacyStop(intent);
			case ABANDONMENT -> finishAbandonment(intent);
		}
	}

	/**
	 * Finishes a retraction stop and releases what it held once the stop is recorded complete.
	 */
	private void finishManifestRetractionStop(CompoundTag intent) throws IOException
	{
		// Complete intents are skipped, so replaying a stored intent is a no-op.
		if(intent.m_128471_("Complete")) return;
		UUID id = intent.m_128342_("Operation");
		jobWaitReasons.remove(id);
		ManifestRetractionRecord stopped = manifestRetractions.load(id);
		if(stopped == null) throw new IOException("Stopped retraction journal missing: " + id);
		UUID sourceId = stopped.deploymentOperationId();
		DeploymentOperationRecord source = operations.getById(sourceId);
		// Encounter-owned retractions are abandoned through the encounter service. They release
		// their lock right away and never mark the blueprint broken.
		if(stopped.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN)
		{
			if(source == null) throw new IOException("Stopped encounter source missing");
			stopped = encounters.abandonRetraction(source, stopped,
					"Stopped by administrator; residual tower content retained");
			manifestRetractions.save(stopped);
			coordinator.locks().release(id);
			manifestRetractionRuntime.suspend(stopped);
			manifestRetractionProgress.remove(id);
			completeStopIntent(intent);
			return;
		}
		// An encounter source under a player capture mode is only marked failed. The blueprint,
		// lock and progress entry are left untouched.
		if(source != null && EncounterPrefabService.isEncounterOperation(source))
		{
			manifestRetractions.save(stopped
					.failed("Invalid player capture mode for encounter source; no blueprint mutation"));
			manifestRetractionRuntime.suspend(stopped);
			completeStopIntent(intent);
			return;
		}
		// A cancel needs contract version 1 and no world writes. A running retraction becomes
		// FAILED, an already FAILED one passes through unchanged, and any other terminal phase
		// throws.
		if(stopped.lifecycleContractVersion() == 1 && intent.m_128471_("NoWorldWrites"))
		{
			stopped = stopped.phase(ManifestRetractionPhase.CANCELLED);
			manifestRetractions.save(stopped);
		}
		else if(!stopped.phase().terminal())
		{
			stopped = stopped.failed("Stopped by player or administrator; partial world content retained");
			manifestRetractions.save(stopped);
		}
		else if(stopped.phase() != ManifestRetractionPhase.FAILED)
		{
			throw new IOException("Retraction is already terminal: " + stopped.phase());
		}
		manifestRetractionRuntime.suspend(stopped);
		manifestRetractionProgress.remove(id);
		ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, stopped.dimension()));
		if(level == null) throw new IOException("Stopped retraction dimension missing");
		// A blueprint is marked broken only when the stopped work may have written to the world.
		if(!intent.m_128471_("NoWorldWrites")) markBlueprintBroken(level, stopped.blueprintId());
		if(stopped.phase() == ManifestRetractionPhase.CANCELLED)
		{
			BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
			BlueprintRecord blueprint = registry.get(stopped.blueprintId());
			RetractionResultStore.Intent result = retractionResults.load(id);
			if(result == null || blueprint == null) throw new IOException("Cancelled preparation identity missing");
			// If the registry still holds the expected revision, it is bumped by one with
			// identical content to release it. Otherwise only expected + 1 is accepted, as left by
			// an earlier pass of this stop. For example, with expected 7, revision 7 becomes 8, 8
			// passes and 9 throws.
			if(blueprint.revision() == result.expectedRevision())
			{
				if(!matchesRetractionPlacement(stopped, blueprint) || !registry.compareAndSet(blueprint.revision(), new BlueprintRecord(blueprint.blueprintId(), blueprint.lifecycle(), blueprint.structure(), blueprint.displayName(), blueprint.ownerId(), blueprint.deployment(), blueprint.revision() + 1L, blueprint.activeOperationId(), blueprint.traits())))
				{
					throw new IOException("Cancelled preparation changed before release");
				}
			}
			else if(blueprint.revision() != result.expectedRevision() + 1L)
			{
				throw new IOException("Cancelled preparation revision changed");
			}
		}
		// Locks, quarantine and capture tasks are released only after the save succeeded and
		// Complete was written.
		completeStopIntent(intent);
		if(stopped.phase() == ManifestRetractionPhase.CANCELLED)
		{
			coordinator.locks().release(id);
			quarantines.release(id);
			captureTasks.releaseOperation(id);
			manifestRetractions.acknowledge(stopped);
		}
		LOGGER.warn("[PrefabManifest] Stopped retraction {} noWorldWrites={} partial content retained", id, Boolean.valueOf(intent.m_128471_("NoWorldWrites")));
	}

	/**
	 * Finishes a legacy stop. A job that is not yet FAILED is force-stopped first.
	 */
	private void finishLegacyStop(CompoundTag intent) throws IOException
	{
		if(intent.m_128471_("Complete")) return;
		UUID id = intent.m_128342_("Operation");
		jobWaitReasons.remove(id);
		PrefabJobRecord stopped = coordinator.get(id);
		if(stopped == null) throw new IOException("Stopped legacy job journal missing: " + id);
		if(stopped.phase() != JobPhase.FAILED)
		{
			stopped = coordinator.forceStop(id, intent.m_128471_("NoWorldWrites"), "Stopped by player or administrator; partial world content retained");
		}
		quarantines.release(stopped.jobId());
		captureTasks.releaseOperation(stopped.jobId());
		captureEngine.releaseReadContext(stopped.jobId());
		captureProgress.remove(stopped.jobId());
		deployContexts.remove(stopped.jobId());
		ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, stopped.dimension()));
		if(level != null)
		{
			visuals.stop(level, stopped);
			if(!intent.m_128471_("NoWorldWrites")) markBlueprintBroken(level, stopped.blueprintId());
			completeStopIntent(intent);
			LOGGER.warn("[PrefabJob] Stopped legacy job {} type={} noWorldWrites={} partial content retained", stopped.jobId(), stopped.type(), Boolean.valueOf(intent.m_128471_("NoWorldWrites")));
			return;
		}
		throw new IOException("Stopped legacy job dimension missing");
	}

	private void completeStopIntent(CompoundTag intent) throws IOException
	{
		// Complete is written only after a full server save succeeds. A failed save throws,
		// leaving the stored intent unmarked so it is finished again.
		if(!server.m_195514_(false, true, true)) throw new IOException("Stop save incomplete");
		CompoundTag completed = intent.m_6426_();
		completed.m_128379_("Complete", true);
		new DeploymentStopStore(worldRoot).save(completed);
	}

	private static void requireStopAccess(@Nullable UUID requester, boolean administrator, UUID owner) throws IOException
	{
		// Administrators always pass. Otherwise the requester must be present and equal the owner.
		if(!administrator && (requester == null || !owner.equals(requester)))
		{
			throw new IOException("Not your prefab job");
		}
	}

	private static void markBlueprintBroken(ServerLevel level, UUID blueprintId) throws IOException
	{
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
		BlueprintRecord blueprint = registry.get(blueprintId);
		// A missing or already BROKEN blueprint is left as is. A concurrent revision change makes
		// the swap fail and throws.
		if(blueprint != null && blueprint.lifecycle() != BlueprintLifecycle.BROKEN
				&& !registry.compareAndSet(blueprint.revision(), blueprint.markBroken()))
		{
			throw new IOException("Stopped blueprint changed while marking it broken");
		}
	}

	private static boolean isAbandonment(@Nullable CompoundTag intent)
	{
		return intent != null
				&& "ABANDONMENT".equals(intent.m_128461_("TargetKind"));
	}

	public boolean canAbandon(ServerPlayer actor, UUID id) throws IOException
	{
		// An id with a stop in progress cannot be abandoned.
		if(pendingStops.containsKey(id)) return false;
		DeploymentOperationRecord op = operations.getById(id);
		if(op != null)
		{
			// A deployment is abandonable only by its own actor under contract version 1. It must
			// not be committing, rolling back or awaiting site admission, and its settlement start
			// must be confirmed.
			return op.lifecycleContractVersion() == 1
					&& actor.m_20148_().equals(op.actorId())
					&& (!op.phase().terminal() || op.phase() == DeploymentOperationPhase.FAILED)
					&& op.phase() != DeploymentOperationPhase.COMMITTING
					&& op.phase() != DeploymentOperationPhase.ROLLING_BACK
					&& !op.awaitingSiteAdmission()
					&& settlementLedger.hasConfirmedStart(op, actor);
		}
		ManifestRetractionRecord r = manifestRetractions.getById(id);
		// Retractions may also be abandoned when CONFLICTED. A zero settlement delta needs no
		// confirmed start.
		return r != null && r.lifecycleContractVersion() == 1
				&& actor.m_20148_().equals(r.actorId())
				&& (!r.phase().terminal() || r.phase() == ManifestRetractionPhase.FAILED
						|| r.phase() == ManifestRetractionPhase.CONFLICTED)
				&& r.phase() != ManifestRetractionPhase.COMMITTING
				&& (r.settlement().delta() == 0
						|| settlementLedger.hasConfirmedStart(r.settlement(), r.retractionId(),
								r.actorId(), actor));
	}

	public synchronized void abandonJob(ServerPlayer actor, UUID id) throws IOException
	{
		// Abandonment runs only on the server thread and never while a step is advancing.
		if(!server.m_18695_() || advancing) throw new IOException("Wait for a safe boundary between prefab steps");
		DeploymentStopStore store = new DeploymentStopStore(worldRoot);
		CompoundTag existing = store.get(id);
		// Repeating an abandonment is accepted only from its owner and changes nothing.
		if(isAbandonment(existing))
		{
			requireStopAccess(actor.m_20148_(), false, existing.m_128342_("Actor"));
			return;
		}
		// Any other stored stop intent for this id blocks abandonment.
		if(existing != null || !canAbandon(actor, id))
		{
			throw new IOException(
					"Only a started operation accepting the new loss contract can be permanently abandoned");
		}
		CompoundTag intent = suspensionFor(id);
		DeploymentOperationRecord op = operations.getById(id);
		ManifestRetractionRecord r = manifestRetractions.getById(id);
		// With no deployment operation, canAbandon has already required a retraction, so r is
		// non-null here.
		ResourceLocation dimension = op != null ? op.dimension() : r.dimension();
		ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
		if(level == null) throw new IOException("Operation dimension unavailable");
		BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level).get(intent.m_128342_("Blueprint"));
		// A deployment must still be the blueprint's active operation while DEPLOYING. A
		// retraction needs a DEPLOYED blueprint with a matching placement.
		if(blueprint == null
				|| (op != null && (!id.equals(blueprint.activeOperationId())
						|| blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING))
				|| (r != null && (blueprint.lifecycle() != BlueprintLifecycle.DEPLOYED
						|| !matchesRetractionPlacement(r, blueprint))))
		{
			throw new IOException("Current building no longer belongs to this task");
		}
		DeploymentRecord source = op != null
				? new DeploymentRecord(op.dimension(), op.transform(),
					StructureBounds.transformed(op.transform()), op.operationId(), op.visualTier())
				: r.currentDeployment();
		// Deterministic id so a replayed abandonment yields the same residual placement
		UUID residualId = UUID.nameUUIDFromBytes(
				("residual-placement/" + id).getBytes(StandardCharsets.UTF_8));
		DeploymentRecord residual = new DeploymentRecord(source.dimension(), source.transform(),
				source.bounds(), residualId, source.visualTier());
		intent.m_128359_("TargetKind", "ABANDONMENT");
		intent.m_128405_("ContractVersion", 1);
		intent.m_128356_("BlueprintRevision", blueprint.revision());
		intent.m_128365_("ResidualPlacement", PrefabDataCodec.writeDeployment(residual));
		// Deployments start the cleanup cursor at the residual volume. Retractions start at zero.
		intent.m_128356_("CleanupCursor", op != null ? abandonmentVolume(residual) : 0L);
		// The intent is stored before suspension, so a restart can still see the abandonment.
		store.save(intent);
		pendingStops.put(id, intent);
		retainAbandonment(intent);
		manifestRuntime.suspend(id);
		if(r != null) manifestRetractionRuntime.suspend(r);
		deploymentProgress.remove(id);
		manifestRetractionProgress.remove(id);
		manifestWorkloads.remove(id);
		manifestVisuals.end(level, id, residual.bounds()
				.m_162394_(), PacketPrefabVisualEnd.Result.INTERRUPTED);
	}

	private boolean matchesRetractionPlacement(ManifestRetractionRecord r, BlueprintRecord blueprint) throws IOException
	{
		RetractionResultStore.Intent result = retractionResults.load(r.retractionId());
		DeploymentRecord accepted = r.currentDeployment();
		DeploymentRecord current = blueprint.deployment();
		// The stored result must expect the current revision. Placements must be equal, or the
		// blueprint's placement has no source operation but the same dimension, transform and
		// bounds.
		return result != null && result.expectedRevision() == blueprint.revision()
				&& accepted != null && current != null && (accepted.equals(current) || (current.sourceOperationId() == null
						&& accepted.dimension().equals(current.dimension())
						&& accepted.transform().equals(current.transform())
						&& accepted.bounds().equals(current.bounds())));
	}

}

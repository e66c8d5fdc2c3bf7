/*
 * Drives one chunk capture task through the phases dispatched by `step`: DISCOVERING scans,
 * REMOVING authorizes, REMOVE_PENDING removes, and CLEANING turns placeholders into air. Discovery
 * walks the task box with a linear cursor and writes the owned blocks it finds into capture blobs,
 * and on its first slice it also writes capturable entity trees. Authorization copies a budgeted
 * window of one candidate part into a pending blob, either directly or through a
 * `PendingBlobPreparation`. Removal swaps each verified pending block for a placeholder and
 * discards verified entity trees, and cleaning later turns those placeholders into air. Each slice
 * that advances saves the task record, and any check that cannot pass returns a blocked result
 * with a wait reason. Completed tasks are inverse-transformed into structure pieces and a
 * manifest, and every phase reads capture parts through one small access-ordered cache.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.block.ruins.AmethystRuinBlockMigration;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PendingBlobPreparation;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureManifestCodec;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;
import com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEntityCapture;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds mutable, unsynchronized state that is shared by every call on one instance: the
 * capture-part cache, its byte total, the pending preparation receipts and the per-tick counters.
 */
public final class CurrentWorldRetractionEngine {
	private static final Logger LOGGER = LoggerFactory.getLogger(CurrentWorldRetractionEngine.class);
	/**
	 * Caps how many residual placeholder positions the audit warning lists; the residual count
	 * itself still covers every audited position.
	 */
	private static final int RESIDUAL_SAMPLE_LIMIT = 8;

	/**
	 * Every phase saves its advanced record here before returning, so a later call resumes from
	 * the saved cursor.
	 */
	private final CaptureChunkTaskStore tasks;
	/**
	 * Loaded only by `discover`; a baseline counts only when its record is complete.
	 */
	private final ScopeBaselineStore baselines;
	private final StructureBlobStore blobs;
	private final PieceNbtCache pieces;
	private final ChunkTaskStore deploymentTasks;
	/**
	 * Built in the constructor around `readPart`, so payload validation and the step methods share
	 * cached parts.
	 */
	private final CapturePayloadValidation payloadValidation;
	/**
	 * With access order set to true, each `get` moves an entry to the end, so iteration from the
	 * front yields the least recently used part; `readPart` evicts from that end.
	 */
	private final LinkedHashMap<CaptureReadKey, CapturePart> captureParts =
			new LinkedHashMap<>(4, 0.75F, true);
	/**
	 * Bound on the summed estimated weight of cached parts. A part heavier than this on its own is
	 * returned to the caller but never cached.
	 */
	private static final long CAPTURE_READ_BYTES = 16L * 1024L * 1024L;
	/**
	 * Running sum of the cached parts' weights. `readPart`, `releaseReadContext` and
	 * `clearCaptureParts` each keep it equal to that sum.
	 */
	private long captureReadBytes;
	/**
	 * Maps an operation and task index to a frozen copy of the task record taken at submission; a
	 * key present here means a preparation receipt is outstanding.
	 */
	private final Map<PendingBlobPreparation.Key, CaptureChunkTaskRecord> pendingAuthorizations =
			new HashMap<>();
	/**
	 * The tick value for which `preparationCommits` is counted. `Long.MIN_VALUE` makes the first
	 * prepared step reset the counter.
	 */
	private long preparationTick = Long.MIN_VALUE;
	/**
	 * Number of ready preparations committed during `preparationTick`; `authorizePrepared` stops
	 * at 8 and makes the rest wait.
	 */
	private int preparationCommits;
	/**
	 * Both counters are cumulative, and `closePreparation` only logs them.
	 */
	private long preparationWaits;
	private long preparationFallbacks;

	public CurrentWorldRetractionEngine(
			CaptureChunkTaskStore tasks,
			ScopeBaselineStore baselines,
			StructureBlobStore blobs,
			PieceNbtCache pieces,
			ChunkTaskStore deploymentTasks) {
		this.tasks = tasks;
		this.baselines = baselines;
		this.blobs = blobs;
		this.pieces = pieces;
		this.deploymentTasks = deploymentTasks;
		// The validator receives raw capture tags through the same cache, so a part it reads is
		// already parsed and weighed for `step`.
		this.payloadValidation = new CapturePayloadValidation(
				(operation, ref) -> readPart(operation, ref).raw);
	}

	/**
	 * The overloads fill in defaults: no all-entity capture, decorative entity capture on, and no
	 * actor. A null actor turns off the area checks and claim checks in `areaWait` and
	 * `entityWait`.
	 */
	public StepResult step(
			ServerLevel level,
			DeploymentOperationRecord deploy,
			CaptureChunkTaskRecord task,
			int budget
	) throws IOException {
		return step(level, deploy, task, budget, false);
	}

	public StepResult step(
			ServerLevel level,
			DeploymentOperationRecord deploy,
			CaptureChunkTaskRecord task,
			int budget,
			boolean captureAllEntities
	) throws IOException {
		return step(level, deploy, task, budget, captureAllEntities, true);
	}

	public StepResult step(
			ServerLevel level,
			DeploymentOperationRecord deploy,
			CaptureChunkTaskRecord task,
			int budget,
			boolean captureAllEntities,
			boolean captureDecorativeEntities
	) throws IOException {
		return step(level, deploy, task, budget, captureAllEntities,
				captureDecorativeEntities, null);
	}

	public StepResult step(
			ServerLevel level,
			DeploymentOperationRecord deploy,
			CaptureChunkTaskRecord task,
			int budget,
			boolean captureAllEntities,
			boolean captureDecorativeEntities,
			@Nullable UUID actor
	) throws IOException {
		// Runs first, so an illegal flag combination throws before any read or state change.
		validateEntityScope(captureAllEntities, captureDecorativeEntities);
		// A non-empty payload wait blocks with zero mutations and returns the task unchanged,
		// whatever its phase.
		String compatibility = entityPayloadWait(task, captureDecorativeEntities);
		if (!compatibility.isEmpty()) return blocked(task, 0, compatibility);
		return switch (task.phase()) {
			// In discovery the budget counts positions, at 512 per unit: a budget of 2 scans up to
			// 1024 positions. `Math.max` keeps at least one position when the budget is zero or
			// negative.
			case DISCOVERING -> discover(level, deploy, task, Math.max(1, budget * 512),
					captureAllEntities, captureDecorativeEntities, actor);
			// In this phase the budget counts capture entries per authorized window, not
			// positions.
			case REMOVING -> authorize(task, Math.max(1, budget));
			case REMOVE_PENDING -> removePending(level, task, actor);
			case CLEANING -> clean(level, task, Math.max(1, budget), actor);
			// A DONE task is returned unchanged, with no mutations and no save.
			case DONE -> new StepResult(task, 0);
		};
	}

	/**
	 * The create path has no deployment record, so discovery goes through `discoverAll`, which
	 * keeps every breakable non-air block. The later phases are the same as in `step`.
	 */
	public StepResult stepCreate(ServerLevel level, CaptureChunkTaskRecord task, int budget)
			throws IOException {
		return stepCreate(level, task, budget, false);
	}

	/**
	 * These package-private overloads default decorative capture to on and the actor to null, as
	 * `step` does.
	 */
	StepResult stepPreparedRetraction(
			ServerLevel level,
			DeploymentOperationRecord deploy,
			CaptureChunkTaskRecord task,
			int budget,
			boolean captureAllEntities,
			PendingBlobPreparation preparation
	) throws IOException {
		return stepPreparedRetraction(level, deploy, task, budget, captureAllEntities,
				true, preparation);
	}

	StepResult stepPreparedRetraction(
			ServerLevel level,
			DeploymentOperationRecord deploy,
			CaptureChunkTaskRecord task,
			int budget,
			boolean captureAllEntities,
			boolean captureDecorativeEntities,
			PendingBlobPreparation preparation
	) throws IOException {
		return stepPreparedRetraction(level, deploy, task, budget, captureAllEntities,
				captureDecorativeEntities, preparation, null);
	}

	StepResult stepPreparedRetraction(
			ServerLevel level,
			DeploymentOperationRecord deploy,
			CaptureChunkTaskRecord task,
			int budget,
			boolean captureAllEntities,
			boolean captureDecorativeEntities,
			PendingBlobPreparation preparation,
			@Nullable UUID actor
	) throws IOException {
		validateEntityScope(captureAllEntities, captureDecorativeEntities);
		String compatibility = entityPayloadWait(task, captureDecorativeEntities);
		if (!compatibility.isEmpty()) return blocked(task, 0, compatibility);
		// Only REMOVING goes through the preparation; every other phase is handed to the ordinary
		// `step`, which runs its own validation again.
		if (task.phase() != CaptureChunkPhase.REMOVING)
			return step(level, deploy, task, budget, captureAllEntities,
					captureDecorativeEntities, actor);
		// Resets the per-tick commit counter whenever `level.m_7654_().m_129921_()` differs from
		// the recorded tick.
		if (preparationTick != level.m_7654_().m_129921_()) {
			preparationTick = level.m_7654_().m_129921_();
			preparationCommits = 0;
		}
		// Read before `authorizePrepared`, because a READY commit removes the receipt. This lets a
		// receipt collected now run removal in the same call. A synchronous fallback also reaches
		// REMOVE_PENDING, but it has no receipt, so its removal waits for the next step.
		boolean collectingReceipt = pendingAuthorizations.containsKey(
				new PendingBlobPreparation.Key(task.operationId(), task.taskIndex()));
		StepResult authorized = authorizePrepared(task, Math.max(1, budget), preparation);
		if (collectingReceipt
				&& authorized.task().phase() == CaptureChunkPhase.REMOVE_PENDING)
			return removePending(level, authorized.task(), actor);
		return authorized;
	}

	/**
	 * Drops every receipt of the operation, whatever its task index, then asks the preparation to
	 * cancel that operation as well.
	 */
	void cancelPreparation(UUID operationId, PendingBlobPreparation preparation) {
		pendingAuthorizations.keySet().removeIf(key -> key.operationId().equals(operationId));
		preparation.cancelOperation(operationId);
	}

	/**
	 * Closes the preparation before clearing receipts, then logs the cumulative wait and fallback
	 * counts with the preparation's final snapshot.
	 */
	void closePreparation(PendingBlobPreparation preparation) {
		preparation.close();
		pendingAuthorizations.clear();
		LOGGER.info("Prefab pending Blob preparation closed: waits={}, syncFallbacks={}, state={}",
				preparationWaits, preparationFallbacks, preparation.snapshot());
	}

	public StepResult stepCreate(
			ServerLevel level, CaptureChunkTaskRecord task, int budget, boolean captureAllEntities)
			throws IOException {
		return stepCreate(level, task, budget, captureAllEntities, true);
	}

	public StepResult stepCreate(
			ServerLevel level, CaptureChunkTaskRecord task, int budget, boolean captureAllEntities,
			boolean captureDecorativeEntities)
			throws IOException {
		return stepCreate(level, task, budget, captureAllEntities, captureDecorativeEntities, null);
	}

	public StepResult stepCreate(
			ServerLevel level,
			CaptureChunkTaskRecord task,
			int budget,
			boolean captureAllEntities,
			boolean captureDecorativeEntities,
			@Nullable UUID actor
	) throws IOException {
		validateEntityScope(captureAllEntities, captureDecorativeEntities);
		String compatibility = entityPayloadWait(task, captureDecorativeEntities);
		if (!compatibility.isEmpty()) return blocked(task, 0, compatibility);
		return switch (task.phase()) {
			case DISCOVERING -> discoverAll(level, task, Math.max(1, budget * 512),
					captureAllEntities, captureDecorativeEntities, actor);
			case REMOVING -> authorize(task, Math.max(1, budget));
			case REMOVE_PENDING -> removePending(level, task, actor);
			case CLEANING -> clean(level, task, Math.max(1, budget), actor);
			case DONE -> new StepResult(task, 0);
		};
	}

	/**
	 * All-entity capture requires decorative capture: (true, false) throws, while (false, false)
	 * is allowed and captures no entities at all.
	 */
	private static void validateEntityScope(boolean all, boolean decorative) {
		if (all && !decorative)
			throw new IllegalArgumentException(
					"all-entity capture requires entity capture enabled");
	}

	/**
	 * Passing a null deployed map makes every scanned breakable non-air block count as owned in
	 * `scanCurrent`.
	 */
	private StepResult discoverAll(
			ServerLevel level,
			CaptureChunkTaskRecord task,
			int positionBudget,
			boolean captureAllEntities,
			boolean captureDecorativeEntities,
			@Nullable UUID actor
	) throws IOException {
		return scanCurrent(level, task, positionBudget, captureAllEntities,
				captureDecorativeEntities, actor, null, null, false);
	}

	/**
	 * Whole-box discovery: captures every non-air, breakable block in the task's box regardless
	 * of baseline or deployment membership, and stops at unbreakable blocks inside the box.
	 */
	public StepResult stepWholeBox(
			ServerLevel level, CaptureChunkTaskRecord task, int budget,
			boolean captureAllEntities, boolean captureDecorativeEntities, @Nullable UUID actor)
			throws IOException {
		// Whole-box mode only changes discovery; any other phase is handled by `stepCreate`.
		if (task.phase() != CaptureChunkPhase.DISCOVERING)
			return stepCreate(level, task, budget, captureAllEntities,
					captureDecorativeEntities, actor);
		validateEntityScope(captureAllEntities, captureDecorativeEntities);
		String compatibility = entityPayloadWait(task, captureDecorativeEntities);
		if (!compatibility.isEmpty()) return blocked(task, 0, compatibility);
		// The final `true` turns on the strict check, so a non-air block with negative `m_60800_`
		// blocks the scan instead of being skipped.
		return scanCurrent(level, task, Math.max(1, budget * 512),
				captureAllEntities, captureDecorativeEntities, actor, null, null, false, true);
	}

	private StepResult discover(
			ServerLevel level,
			DeploymentOperationRecord deploy,
			CaptureChunkTaskRecord task,
			int positionBudget,
			boolean captureAllEntities,
			boolean captureDecorativeEntities,
			@Nullable UUID actor
	) throws IOException {
		// Holds only the blocks that the deployment task for this chunk compiled; it is empty when
		// no such task exists.
		Map<BlockPos, BlockState> deployed = deployedStates(level, deploy, task.chunk());
		ScopeBaselineRecord baselineRecord = baselines.load(deploy.operationId(), task.taskIndex());
		// An incomplete baseline is treated as missing: the baseline map is empty and ownership
		// falls back to deployed membership alone.
		boolean hasBaseline = baselineRecord != null && baselineRecord.complete();
		return scanCurrent(level, task, positionBudget, captureAllEntities,
				captureDecorativeEntities, actor, deployed,
				hasBaseline ? baselineStates(level, baselineRecord) : Map.of(),
				hasBaseline);
	}

	/**
	 * Same scan with the strict protected-block check off.
	 */
	private StepResult scanCurrent(
			ServerLevel level,
			CaptureChunkTaskRecord task,
			int positionBudget,
			boolean captureAllEntities,
			boolean captureDecorativeEntities,
			@Nullable UUID actor,
			@Nullable Map<BlockPos, BlockState> deployed,
			@Nullable Map<BlockPos, BlockState> baseline,
			boolean hasBaseline
	) throws IOException {
		return scanCurrent(level, task, positionBudget, captureAllEntities,
				captureDecorativeEntities, actor, deployed, baseline, hasBaseline, false);
	}

	private StepResult scanCurrent(
			ServerLevel level,
			CaptureChunkTaskRecord task,
			int positionBudget,
			boolean captureAllEntities,
			boolean captureDecorativeEntities,
			@Nullable UUID actor,
			@Nullable Map<BlockPos, BlockState> deployed,
			@Nullable Map<BlockPos, BlockState> baseline,
			boolean hasBaseline,
			boolean strictProtected
	) throws IOException {
		int start = task.scanCursor();
		// The window is the cursor plus the budget, clipped to the total: a cursor of 1000, a
		// budget of 1024 and 1500 positions give a limit of 1500.
		int limit = Math.min(task.totalPositions(), start + positionBudget);
		int end = start;
		// Entities are observed only in the slice that starts at cursor 0, so each task captures
		// them once, into its first discovered part.
		EntityObservation observed = captureDecorativeEntities && start == 0
				? observeEntities(level, task, captureAllEntities, actor)
				: new EntityObservation(List.of(), "");
		// An entity wait returns before any block is scanned and leaves the cursor where it was.
		if (!observed.waitReason().isEmpty())
			return blocked(task, 0, observed.waitReason());
		List<Entry> captured = new ArrayList<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		long deadline = scanDeadline();
		String wait = "";
		for (int index = start; index < limit; index++) {
			// The `index > start` guard processes at least one position per call even after the
			// time budget runs out, so the scan always advances unless a wait stops it.
			if (index > start && System.nanoTime() >= deadline) break;
			setPosition(task, index, pos);
			// Discovery checks only the position itself, not its neighbours; removal and cleaning
			// check the neighbours too.
			wait = areaWait(level, pos, actor, false);
			if (!wait.isEmpty()) break;
			BlockState current = level.m_8055_(pos);
			// In strict mode this index is not counted. The cursor saved below stops just before
			// it, so the same position is checked again on the next call.
			if (strictProtected && !current.m_60795_()
					&& current.m_60800_(level, pos) < 0.0F) {
				wait = "minecraft: protected block in original building box at "
						+ pos.m_123344_();
				break;
			}
			// Air and positions with negative `m_60800_` are not captured, but they still advance
			// the cursor.
			if (!current.m_60795_() && current.m_60800_(level, pos) >= 0.0F) {
				BlockPos immutable = pos.m_7949_();
				BlockState d = deployed == null ? null : deployed.get(immutable);
				BlockState b = baseline == null ? Blocks.f_50016_.m_49966_()
						: baseline.getOrDefault(immutable, Blocks.f_50016_.m_49966_());
				// `&&` binds tighter than `||`. With a baseline, a block is owned if it equals the
				// deployed state or differs from the baseline, where a missing baseline position
				// counts as air. Deployed stone over baseline dirt gives: current dirt is not
				// owned, current stone is owned, current gravel is owned. Without a baseline, a
				// block is owned only where the deployment placed something.
				boolean owned = deployed == null || (hasBaseline
						? d != null && current.equals(d) || !current.equals(b)
						: d != null);
				if (owned)
					captured.add(new Entry(immutable, current, saveBlockEntity(level, pos)));
			}
			// The cursor moves only past positions that were fully processed, so a break leaves
			// the stopping index for the next call.
			end = index + 1;
		}
		// With no progress nothing is saved, and the original task comes back either plain or
		// blocked.
		if (end == start)
			return wait.isEmpty() ? new StepResult(task, 0) : blocked(task, 0, wait);
		// An empty slice writes no blob and passes null to `discovered`, with the cursor still
		// advancing to `end`.
		StructureRef.Blob part = captured.isEmpty() && observed.entities().isEmpty()
				? null : blobs.put(writeCapture(captured, observed.entities()));
		CaptureChunkTaskRecord next = task.discovered(part, end);
		// Saved before returning, so any wait reported below still keeps the progress made in this
		// slice.
		tasks.save(next);
		return wait.isEmpty() ? new StepResult(next, 0) : blocked(next, 0, wait);
	}

	/**
	 * Synchronous authorization writes the pending blob on the server thread in the same call.
	 */
	private StepResult authorize(CaptureChunkTaskRecord task, int budget) throws IOException {
		Authorization content = authorization(task, budget);
		if (content.skipped() != null) {
			tasks.save(content.skipped());
			return new StepResult(content.skipped(), 0);
		}
		StructureRef.Blob pending = blobs.put(content.capture());
		CaptureChunkTaskRecord next = task.pending(pending);
		tasks.save(next);
		return new StepResult(next, 0);
	}

	private Authorization authorization(CaptureChunkTaskRecord task, int budget)
			throws IOException {
		// With every candidate part consumed, `removed` is given the part count, no included part,
		// and zero entries and skips.
		if (task.candidatePartIndex() >= task.candidateParts().size()) {
			return new Authorization(
					task.removed(null, task.candidateParts().size(), 0, 0), null);
		}
		CapturePart sourcePart = readPart(task.operationId(),
				task.candidateParts().get(task.candidatePartIndex()));
		List<Entry> source = sourcePart.entries();
		List<CapturedEntity> sourceEntities = sourcePart.entities();
		int start = Math.min(task.candidateEntryIndex(), source.size());
		// An exhausted part moves on to the next one. An entity-only part is still authorized once
		// while its entry index is 0, so its entities are carried into a pending blob;
		// `removePending` then moves past it, because 0 entries already reach its size of 0.
		if (start >= source.size() && (sourceEntities.isEmpty() || task.candidateEntryIndex() > 0))
			return new Authorization(
					task.removed(null, task.candidatePartIndex() + 1, 0, 0), null);
		// Example: 10 entries, entry index 8 and budget 5 give the window 8..9. Entities ride only
		// with the window that starts at entry 0.
		int end = Math.min(source.size(), start + budget);
		return new Authorization(null, writeCapture(
				source.subList(start, end), start == 0 ? sourceEntities : List.of()));
	}

	private StepResult authorizePrepared(
			CaptureChunkTaskRecord task,
			int budget,
			PendingBlobPreparation preparation
	) throws IOException {
		PendingBlobPreparation.Key key =
				new PendingBlobPreparation.Key(task.operationId(), task.taskIndex());
		// `expected` is the frozen record stored when this key was submitted; `result` is polled
		// whether or not a receipt exists.
		CaptureChunkTaskRecord expected = pendingAuthorizations.get(key);
		PendingBlobPreparation.Result result = preparation.poll(key);
		if (expected != null) {
			// If any field of the task, its box included, differs from the frozen copy, the
			// prepared bytes no longer match the task. Every preparation of the operation is
			// cancelled and the step fails.
			if (!sameAuthorization(expected, task)) {
				cancelPreparation(task.operationId(), preparation);
				throw new IOException(
						"Capture task changed during pending Blob preparation");
			}
			switch (result.state()) {
				case READY -> {
					// After 8 commits in one tick, further ready results stay queued and the task
					// reports waiting; the next tick resets the count.
					if (preparationCommits >= 8) return waiting(task);
					CaptureChunkTaskRecord next = task.pending(result.blob());
					tasks.save(next);
					preparationCommits++;
					// The result is consumed and the receipt dropped only after the advanced
					// record is saved.
					preparation.consume(key);
					pendingAuthorizations.remove(key);
					return new StepResult(next, 0);
				}
				case FAILED -> {
					preparation.consume(key);
					pendingAuthorizations.remove(key);
					// A failed preparation is consumed and its receipt dropped before the error is
					// thrown, so the next call starts a fresh submission.
					throw result.error();
				}
				// The receipt is kept in both states, so the same key is polled again on the next
				// call.
				case WAITING, ORPHANED -> {
					return waiting(task);
				}
				case ABSENT -> throw new IOException(
						"Pending Blob preparation lost its receipt");
			}
		}
		// A result under this key with no receipt in this engine cannot be matched to a frozen
		// task, so the whole operation is cancelled and this call waits.
		if (result.state() != PendingBlobPreparation.State.ABSENT) {
			cancelPreparation(task.operationId(), preparation);
			return waiting(task);
		}
		Authorization content = authorization(task, budget);
		if (content.skipped() != null) {
			tasks.save(content.skipped());
			return new StepResult(content.skipped(), 0);
		}
		// If `freeze` returns null or `submit` refuses, the engine falls back to a synchronous
		// blob write and counts it in `preparationFallbacks`.
		byte[] frozen = PendingBlobPreparation.freeze(content.capture());
		if (frozen != null && preparation.submit(key, frozen)) {
			// The frozen copy is what `sameAuthorization` checks when the result comes back.
			pendingAuthorizations.put(key, freezeAuthorization(task));
			return waiting(task);
		}
		preparationFallbacks++;
		StructureRef.Blob pending = blobs.put(content.capture());
		CaptureChunkTaskRecord next = task.pending(pending);
		tasks.save(next);
		return new StepResult(next, 0);
	}

	/**
	 * Returns the task unchanged, with no mutations and the waiting flag set, and counts the wait.
	 */
	private StepResult waiting(CaptureChunkTaskRecord task) {
		preparationWaits++;
		return new StepResult(task, 0, List.of(), true);
	}

	private record Authorization(
			@Nullable CaptureChunkTaskRecord skipped,
			@Nullable CompoundTag capture
	) {}

	/**
	 * Rebuilds the record with only the box swapped, passing sixteen arguments in the canonical
	 * constructor's order; any component added to the record must be added here as well.
	 */
	private static CaptureChunkTaskRecord withBounds(
			CaptureChunkTaskRecord task, BoundingBox bounds) {
		return new CaptureChunkTaskRecord(task.operationId(), task.taskIndex(),
				task.chunk(), bounds, task.scanCursor(), task.totalPositions(),
				task.candidateParts(), task.candidatePartIndex(), task.candidateEntryIndex(),
				task.pendingPart(), task.includedParts(), task.cleanupPartIndex(),
				task.cleanupEntryIndex(), task.skippedSafe(), task.phase(), task.lastError());
	}

	/**
	 * Builds a new box from the six coordinates, so the stored copy holds its own box object, not
	 * the one shared with the live task.
	 */
	static CaptureChunkTaskRecord freezeAuthorization(CaptureChunkTaskRecord task) {
		BoundingBox bounds = task.bounds();
		return withBounds(task, new BoundingBox(bounds.m_162395_(), bounds.m_162396_(),
				bounds.m_162398_(), bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()));
	}

	/**
	 * The box is compared coordinate by coordinate. The frozen box is then swapped into `actual`,
	 * so record equality compares only the remaining fields.
	 */
	static boolean sameAuthorization(CaptureChunkTaskRecord expected,
			CaptureChunkTaskRecord actual) {
		BoundingBox frozen = expected.bounds();
		BoundingBox current = actual.bounds();
		return frozen.m_162395_() == current.m_162395_()
				&& frozen.m_162396_() == current.m_162396_()
				&& frozen.m_162398_() == current.m_162398_()
				&& frozen.m_162399_() == current.m_162399_()
				&& frozen.m_162400_() == current.m_162400_()
				&& frozen.m_162401_() == current.m_162401_()
				&& expected.equals(withBounds(actual, frozen));
	}

	private StepResult removePending(ServerLevel level, CaptureChunkTaskRecord input,
			@Nullable UUID actor) throws IOException {
		// A non-blank `lastError` comes from an earlier run that stopped after the entity fence or
		// after a failed placeholder swap, and this refuses to go on until it is reconciled.
		if (!input.lastError().isBlank())
			throw new IOException("Capture removal needs reconciliation: " + input.lastError());
		CapturePart pendingPart = readPart(input.operationId(),
				Objects.requireNonNull(input.pendingPart()));
		List<Entry> pending = pendingPart.entries();
		List<CapturedEntity> pendingEntities = pendingPart.entities();
		CaptureChunkTaskRecord task = input;
		List<Entity> roots = new ArrayList<>();
		List<Set<UUID>> trees = new ArrayList<>();
		// Each captured root is looked up again by its source id, verified, saved again and
		// checked a second time, so the pending blob holds a snapshot taken at removal time.
		if (!pendingEntities.isEmpty()) {
			ArrayList<CapturedEntity> refreshed = new ArrayList<>();
			HashSet<UUID> seen = new HashSet<>();
			for (CapturedEntity captured : pendingEntities) {
				Entity root = level.m_8791_(captured.sourceId());
				String wait = entityWait(level, task, root, captured, actor);
				if (!wait.isEmpty()) return blocked(task, 0, wait);
				Set<UUID> tree = PrefabEntityCapture.sourceTreeUuids(root);
				// A UUID already claimed by an earlier root means two trees overlap; discarding
				// both would remove the shared members twice.
				if (!Collections.disjoint(seen, tree))
					return blocked(task, 0, "Overlapping entity roots need reconciliation");
				seen.addAll(tree);
				CompoundTag nbt = PrefabEntityCapture.save(root);
				if (nbt == null)
					return blocked(task, 0,
							"Entity could not be saved without losing its data");
				// `Pos` is removed so the snapshot compares independently of position; the
				// position is stored in its own field.
				nbt.m_128473_("Pos");
				wait = entityWait(level, task, root, captured, actor);
				if (!wait.isEmpty()) return blocked(task, 0, wait);
				if (!tree.equals(PrefabEntityCapture.sourceTreeUuids(root)))
					return blocked(task, 0, "Entity passengers changed during snapshot");
				roots.add(root);
				trees.add(tree);
				refreshed.add(new CapturedEntity(root.m_20148_(), root.m_20182_(), nbt));
			}
			// The refreshed pending blob is saved first, then the fence error. From that point any
			// return or throw leaves the fence set, so the next call refuses at the `lastError`
			// check.
			task = task.pending(blobs.put(writeCapture(pending, refreshed)));
			tasks.save(task);
			pendingEntities = refreshed;
			task = task.withError(ENTITY_REMOVAL_FENCE);
			tasks.save(task);
		}
		List<Entry> included = new ArrayList<>();
		int skipped = 0;
		int mutations = 0;
		int alreadyPlaceholder = 0;
		int adjacentAir = 0;
		BlockState placeholder = ModBlocks.RETRACT_PLACEHOLDER.get().m_49966_();
		for (Entry entry : pending) {
			String wait = areaWait(level, entry.pos(), actor, true);
			if (!wait.isEmpty()) return blocked(task, mutations, wait);
			BlockState current = level.m_8055_(entry.pos());
			// A placeholder left by an earlier partial run is included again without a mutation.
			if (current.m_60734_() == placeholder.m_60734_()) {
				alreadyPlaceholder++;
				included.add(entry);
				continue;
			}
			// A neighbouring placeholder vouches for air or a changed block at this position,
			// as long as neither the capture nor the world holds a block entity here.
			boolean adjacentOwnedMutation = hasAdjacentPlaceholder(level, entry.pos(), placeholder);
			boolean sameBlock = current.m_60734_() == entry.state().m_60734_();
			BlockEntity observedBlockEntity = level.m_7702_(entry.pos());
			// The block entity is read before and after the NBT comparison. A different object
			// afterwards means it was replaced during the check.
			boolean sameBlockEntity = sameBlockEntity(level, entry);
			if (observedBlockEntity != level.m_7702_(entry.pos()))
				return blocked(task, mutations, "Block entity changed during verification");
			wait = areaWait(level, entry.pos(), actor, true);
			if (!wait.isEmpty()) return blocked(task, mutations, wait);
			// The neighbour credit applies only when neither the capture nor the world has a block
			// entity here. `placeholder` is passed as false because placeholders were handled
			// above.
			if (!authorizeRemoval(sameBlock, sameBlockEntity,
					adjacentOwnedMutation && entry.blockEntity() == null
							&& observedBlockEntity == null,
					current.m_60795_(), false)) {
				skipped++;
				continue;
			}
			// Authorized air is included with no world change, so cleaning later sees it as not a
			// placeholder and leaves it alone.
			if (current.m_60795_()) {
				adjacentAir++;
				included.add(entry);
				continue;
			}
			try {
				// A single-block batch from the captured state to the placeholder; success also
				// requires reading the placeholder back at the position.
				PrefabWorldMutator.BatchResult result = PrefabWorldMutator.apply(level,
						task.operationId(), List.of(new PrefabWorldMutator.BlockMutation(
						entry.pos(), entry.state(), placeholder, null)));
				if (!result.successful()
						|| level.m_8055_(entry.pos()).m_60734_() != placeholder.m_60734_())
					throw new IllegalStateException(
							"placeholder replacement was not confirmed: " + result.conflicts());
			} catch (RuntimeException failure) {
				String reason = "Unresolved removal at " + entry.pos().m_123344_()
						+ ": " + failure;
				tasks.save(task.withError(reason));
				throw new IOException(reason, failure);
			}
			included.add(entry);
			mutations++;
		}
		// The first pass verifies every root before any is discarded, so a mismatch here leaves
		// all entities in place and only block mutations are reported.
		for (int i = 0; i < roots.size(); i++) {
			String wait = frozenEntityWait(level, task, roots.get(i), trees.get(i),
					pendingEntities.get(i), actor);
			if (!wait.isEmpty()) return blocked(task, mutations, wait);
		}
		if (!roots.isEmpty()) {
			// Each root is checked again just before its discard, so a failure here can come after
			// earlier roots are already gone; the fence prefix marks that case.
			for (int i = 0; i < roots.size(); i++) {
				String wait = frozenEntityWait(level, task, roots.get(i), trees.get(i),
						pendingEntities.get(i), actor);
				if (!wait.isEmpty())
					return blocked(task, mutations,
							ENTITY_REMOVAL_FENCE + ": " + wait);
				try {
					mutations += PrefabEntityCapture.discardTree(roots.get(i));
				} catch (RuntimeException failure) {
					String reason = ENTITY_REMOVAL_FENCE + ": " + failure;
					tasks.save(task.withError(reason));
					throw new IOException(reason, failure);
				}
			}
		}
		// The included part records blocks that were confirmed as placeholders, already
		// placeholders, or authorized air, together with the refreshed entities.
		StructureRef.Blob includedPart = included.isEmpty() && pendingEntities.isEmpty() ? null
				: blobs.put(writeCapture(included, pendingEntities));
		// The size comes from the raw `Entries` list count, without parsing the source entries.
		int sourceSize = readPart(
				task.operationId(), task.candidateParts().get(task.candidatePartIndex()))
				.raw.m_128437_("Entries", 10).size();
		// Skipped entries still advance the cursor. Entry index 8, 2 pending and 10 source entries
		// give 10, which moves to the next part at entry 0.
		int nextEntry = task.candidateEntryIndex() + pending.size();
		int nextPart = task.candidatePartIndex();
		if (nextEntry >= sourceSize) {
			nextPart++;
			nextEntry = 0;
		}
		CaptureChunkTaskRecord next = task.removed(includedPart, nextPart, nextEntry, skipped);
		tasks.save(next);
		LOGGER.debug("Prefab removal committed: operation={}, task={}, blocks={}, entities={}, "
						+ "placeholders={}, adjacentAir={}, skipped={}",
				task.operationId(), task.taskIndex(), included.size(), pendingEntities.size(),
				alreadyPlaceholder, adjacentAir, skipped);
		// The reported removed blocks include entries that were already placeholders and
		// authorized air, not only the ones mutated here.
		List<CommittedRemovedBlock> removed = included.stream()
				.map(entry -> new CommittedRemovedBlock(entry.pos(), entry.state())).toList();
		return new StepResult(next, mutations, removed);
	}

	/**
	 * Placeholders are always removable; air only next to an own mutation; any other block must
	 * be the captured block and either keep its block entity or sit next to an own mutation.
	 */
	static boolean authorizeRemoval(boolean sameBlock, boolean sameBlockEntity,
			boolean adjacentOwnedMutation, boolean air, boolean placeholder) {
		if (placeholder) return true;
		if (air) return adjacentOwnedMutation;
		return sameBlock && (sameBlockEntity || adjacentOwnedMutation);
	}

	/**
	 * Checks all six face neighbours and compares by block, not by full state.
	 */
	private static boolean hasAdjacentPlaceholder(
			ServerLevel level, BlockPos pos, BlockState placeholder) {
		for (Direction direction : Direction.values())
			if (level.m_8055_(pos.m_121945_(direction)).m_60734_() == placeholder.m_60734_())
				return true;
		return false;
	}

	private StepResult clean(ServerLevel level, CaptureChunkTaskRecord task, int budget,
			@Nullable UUID actor) throws IOException {
		// With all included parts done, `cleaned` is given the part count and entry 0.
		if (task.cleanupPartIndex() >= task.includedParts().size()) {
			CaptureChunkTaskRecord next = task.cleaned(task.includedParts().size(), 0);
			tasks.save(next);
			return new StepResult(next, 0);
		}
		List<Entry> entries = readPart(task.operationId(),
				task.includedParts().get(task.cleanupPartIndex())).entries();
		int start = Math.min(task.cleanupEntryIndex(), entries.size());
		int limit = Math.min(entries.size(), start + budget);
		int end = start;
		int applied = 0;
		// A cursor already past this part moves to the next part with nothing applied.
		if (start >= entries.size()) {
			CaptureChunkTaskRecord next = task.cleaned(task.cleanupPartIndex() + 1, 0);
			tasks.save(next);
			return new StepResult(next, 0);
		}
		BlockState placeholder = ModBlocks.RETRACT_PLACEHOLDER.get().m_49966_();
		String wait = "";
		for (int i = start; i < limit; i++) {
			Entry e = entries.get(i);
			wait = areaWait(level, e.pos(), actor, true);
			if (!wait.isEmpty()) break;
			BlockState current = level.m_8055_(e.pos());
			// Only placeholders are turned into air; anything else standing there is left as it
			// is, but its position still counts as processed.
			if (!current.m_60795_() && current.m_60734_() == placeholder.m_60734_()) {
				PrefabWorldMutator.BatchResult result = PrefabWorldMutator.apply(level,
						task.operationId(), List.of(new PrefabWorldMutator.BlockMutation(
								e.pos(), placeholder, Blocks.f_50016_.m_49966_(), null)));
				// An unconfirmed cleanup stops the slice. Positions before it are committed at the
				// cursor, and this one is tried again later.
				if (!result.successful()) {
					wait = "Placeholder cleanup was not confirmed at " + e.pos().m_123344_();
					break;
				}
				applied++;
			}
			end = i + 1;
		}
		// No progress means nothing is saved; any placeholders applied before the wait are still
		// reported as mutations.
		if (end == start)
			return wait.isEmpty() ? new StepResult(task, applied) : blocked(task, applied, wait);
		int nextEntry = end;
		int nextPart = task.cleanupPartIndex();
		if (nextEntry >= entries.size()) {
			nextPart++;
			nextEntry = 0;
		}
		CaptureChunkTaskRecord next = task.cleaned(nextPart, nextEntry);
		tasks.save(next);
		// The audit runs once, on the slice whose saved record reaches DONE.
		if (next.phase() == CaptureChunkPhase.DONE)
			logPlaceholderAudit(level, next);
		return wait.isEmpty() ? new StepResult(next, applied) : blocked(next, applied, wait);
	}

	/**
	 * Re-reads every included part, counts each position once across parts, and counts positions
	 * that still hold the placeholder block. It logs info when none remain and a warning with up
	 * to eight sample positions otherwise.
	 */
	private void logPlaceholderAudit(ServerLevel level, CaptureChunkTaskRecord task)
			throws IOException {
		int audited = 0;
		int residual = 0;
		List<BlockPos> samples = new ArrayList<>();
		Set<BlockPos> seen = new HashSet<>();
		Block placeholder = ModBlocks.RETRACT_PLACEHOLDER.get();
		for (StructureRef.Blob part : task.includedParts())
			for (Entry entry : readPart(task.operationId(), part).entries()) {
				if (!seen.add(entry.pos())) continue;
				audited++;
				if (level.m_8055_(entry.pos()).m_60734_() != placeholder) continue;
				residual++;
				if (samples.size() < RESIDUAL_SAMPLE_LIMIT) samples.add(entry.pos());
			}
		if (residual == 0)
			LOGGER.info("Prefab retraction task placeholder audit passed: retraction={}, task={}, "
							+ "chunk={}, auditedPositions={}, includedParts={}, skippedSafe={}",
					task.operationId(), task.taskIndex(), task.chunk(), audited,
					task.includedParts().size(), task.skippedSafe());
		else
			LOGGER.warn("Prefab retraction task reached DONE with server-side placeholders "
							+ "remaining: retraction={}, task={}, chunk={}, residual={}, "
							+ "auditedPositions={}, samplePositions={}, includedParts={}, "
							+ "skippedSafe={}",
					task.operationId(), task.taskIndex(), task.chunk(), residual, audited,
					samples, task.includedParts().size(), task.skippedSafe());
	}

	public StructureRef.Manifest buildManifest(
			DeploymentOperationRecord deploy, List<CaptureChunkTaskRecord> completed
	) throws IOException {
		return buildManifest(deploy.transform(), completed);
	}

	private StructureRef.Manifest buildManifest(
			StructureTransform transform, List<CaptureChunkTaskRecord> completed
	) throws IOException {
		List<StructurePiece> output = new ArrayList<>();
		for (CaptureChunkTaskRecord task : completed) {
			// Passing `output.size()` as the index numbers the non-empty pieces 0, 1, 2… with no
			// gaps for tasks that yield no piece.
			StructurePiece piece = buildCapturedPiece(transform, task, output.size());
			if (piece != null) output.add(piece);
		}
		return writeCapturedManifest(transform, output);
	}

	@Nullable StructurePiece buildCapturedPiece(
			StructureTransform transform, CaptureChunkTaskRecord task, int index
	) throws IOException {
		List<Entry> world = new ArrayList<>();
		List<CapturedEntity> worldEntities = new ArrayList<>();
		for (StructureRef.Blob ref : task.includedParts()) {
			CapturePart includedPart = readPart(task.operationId(), ref);
			world.addAll(includedPart.entries());
			worldEntities.addAll(includedPart.entities());
		}
		if (world.isEmpty() && worldEntities.isEmpty()) return null;
		List<LocalEntry> local = new ArrayList<>();
		BlockPos min = null;
		BlockPos max = null;
		for (Entry e : world) {
			// Blocks are mapped back into source-local coordinates and dropped if outside `[0,
			// sourceSize)` on any axis. With a source size of 16×8×16, local (16, 0, 3) is
			// dropped.
			BlockPos p = transform.inverseTransformBlock(e.pos());
			if (p.m_123341_() < 0 || p.m_123342_() < 0 || p.m_123343_() < 0
					|| p.m_123341_() >= transform.sourceSize().m_123341_()
					|| p.m_123342_() >= transform.sourceSize().m_123342_()
					|| p.m_123343_() >= transform.sourceSize().m_123343_()) continue;
			BlockState state = transform.inverseTransformState(e.state());
			local.add(new LocalEntry(p, state, e.blockEntity()));
			min = min == null ? p : new BlockPos(Math.min(min.m_123341_(), p.m_123341_()),
					Math.min(min.m_123342_(), p.m_123342_()),
					Math.min(min.m_123343_(), p.m_123343_()));
			max = max == null ? p : new BlockPos(Math.max(max.m_123341_(), p.m_123341_()),
					Math.max(max.m_123342_(), p.m_123342_()),
					Math.max(max.m_123343_(), p.m_123343_()));
		}
		List<LocalEntity> localEntities = new ArrayList<>();
		// Entities are not clipped to the source size; their floored local positions widen `min`
		// and `max` as well.
		for (CapturedEntity entity : worldEntities) {
			Vec3 p = transform.inverseTransformPoint(entity.worldPos());
			CompoundTag nbt = entity.nbt().m_6426_();
			inverseTransformEntityNbt(nbt, transform);
			BlockPos attachment = null;
			// Only integer (type 3) TileX, TileY and TileZ together give an attachment block, and
			// it is inverse-transformed like a block position.
			if (nbt.m_128425_("TileX", 3) && nbt.m_128425_("TileY", 3)
					&& nbt.m_128425_("TileZ", 3))
				attachment = transform.inverseTransformBlock(new BlockPos(
						nbt.m_128451_("TileX"), nbt.m_128451_("TileY"), nbt.m_128451_("TileZ")));
			BlockPos floor = BlockPos.m_274446_(p);
			min = min == null ? floor : new BlockPos(
					Math.min(min.m_123341_(), floor.m_123341_()),
					Math.min(min.m_123342_(), floor.m_123342_()),
					Math.min(min.m_123343_(), floor.m_123343_()));
			max = max == null ? floor : new BlockPos(
					Math.max(max.m_123341_(), floor.m_123341_()),
					Math.max(max.m_123342_(), floor.m_123342_()),
					Math.max(max.m_123343_(), floor.m_123343_()));
			localEntities.add(new LocalEntity(p, attachment, nbt));
		}
		// Reaching past this check means at least one block or entity set `min` and `max`, so both
		// are non-null.
		if (local.isEmpty() && localEntities.isEmpty()) return null;
		BlockPos origin = min;
		// The size is inclusive on each axis: min (2, 0, 1) and max (5, 3, 1) give 4×4×1.
		Vec3i size = new Vec3i(max.m_123341_() - min.m_123341_() + 1,
				max.m_123342_() - min.m_123342_() + 1, max.m_123343_() - min.m_123343_() + 1);
		CompoundTag nbt = writeStructure(local, localEntities, origin, size);
		StructureRef.Blob ref = blobs.put(nbt);
		int bes = (int) local.stream().filter(e -> e.blockEntity() != null).count();
		return new StructurePiece(index, origin, size, ref, local.size(), bes,
				localEntities.size());
	}

	/**
	 * Writes a version-1 manifest that uses the transform's source size and the given pieces, and
	 * returns its blob id as the manifest reference.
	 */
	StructureRef.Manifest writeCapturedManifest(
			StructureTransform transform, List<StructurePiece> output) throws IOException {
		StructureManifest manifest = new StructureManifest(
				1, transform.sourceSize(), output);
		StructureRef.Blob ref = blobs.put(StructureManifestCodec.write(manifest));
		return new StructureRef.Manifest(ref.blobId());
	}

	public StructureRef.Manifest buildCreateManifest(
			StructureTransform transform, List<CaptureChunkTaskRecord> completed
	) throws IOException {
		return buildManifest(transform, completed);
	}

	/**
	 * Recompiles the deploy task's planned blocks and keeps the first `cursor` of them in world-Y
	 * order, minus air and sources with conflicts. It returns null when none remain.
	 */
	public @Nullable StructureRef.Blob legacyRemovedPrefix(
			ServerLevel level, DeploymentOperationRecord deploy, ChunkTaskRecord task, int cursor
	) throws IOException {
		StructureManifest manifest = new StructureBundleImporter(blobs).load(deploy.manifest());
		List<PlannedBlock> planned = new ArrayList<>();
		for (int pieceIndex : task.pieceIndexes()) {
			// A piece index missing from the manifest throws `NoSuchElementException` from
			// `orElseThrow`.
			StructurePiece piece = manifest.pieces().stream().filter(p -> p.index() == pieceIndex)
					.findFirst().orElseThrow();
			CompoundTag nbt = pieces.get(piece.content(), blobs::get);
			planned.addAll(PiecePlanCompiler.compileBlocks(nbt, piece,
					level.m_9598_().m_255025_(Registries.f_256747_), deploy.transform(),
					task.primaryChunk()));
		}
		// `List.sort` is stable, so blocks at the same Y keep their compile order, and that order
		// decides which blocks fall under the cursor.
		planned.sort(Comparator.comparingInt(block -> block.worldPos().m_123342_()));
		Set<Integer> skipped = new HashSet<>();
		for (ChunkConflict conflict : task.conflicts()) skipped.add(conflict.sourceIndex());
		List<Entry> captured = new ArrayList<>();
		// The cursor is clamped: a negative value keeps nothing and a value past the end keeps
		// every planned block.
		int end = Math.min(Math.max(0, cursor), planned.size());
		for (int i = 0; i < end; i++) {
			PlannedBlock block = planned.get(i);
			if (block.state().m_60795_() || skipped.contains(block.sourceIndex())) continue;
			captured.add(new Entry(block.worldPos(), block.state(), block.blockEntityNbt()));
		}
		return captured.isEmpty() ? null : blobs.put(writeEntries(captured));
	}

	/**
	 * When two pieces compile to the same position, the later piece's state replaces the earlier
	 * one in the map.
	 */
	private Map<BlockPos, BlockState> deployedStates(
			ServerLevel level, DeploymentOperationRecord deploy, ChunkPos chunk)
			throws IOException {
		StructureManifest manifest = new StructureBundleImporter(blobs).load(deploy.manifest());
		Map<BlockPos, BlockState> out = new HashMap<>();
		ChunkTaskRecord task = tasksForDeploy(deploy, chunk);
		// An empty map is non-null, so in `scanCurrent` a chunk with no deploy task owns nothing
		// without a baseline, and owns only blocks that differ from a complete baseline.
		if (task == null) return out;
		for (int pieceIndex : task.pieceIndexes()) {
			StructurePiece piece = manifest.pieces().stream().filter(p -> p.index() == pieceIndex)
					.findFirst().orElseThrow();
			CompoundTag nbt = pieces.get(piece.content(), blobs::get);
			for (PlannedBlock b : PiecePlanCompiler.compileBlocks(nbt, piece,
					level.m_9598_().m_255025_(Registries.f_256747_), deploy.transform(), chunk))
				out.put(b.worldPos(), b.state());
		}
		return out;
	}

	/**
	 * Takes the first deploy task whose primary chunk matches; any other task with the same chunk
	 * is ignored.
	 */
	private @Nullable ChunkTaskRecord tasksForDeploy(DeploymentOperationRecord deploy, ChunkPos chunk)
			throws IOException {
		return deploymentTasks.loadOperation(deploy.operationId()).stream()
				.filter(t -> t.primaryChunk().equals(chunk)).findFirst().orElse(null);
	}

	/**
	 * Baseline parts store a compound palette plus entries holding a packed long `Pos` and an int
	 * palette index `State`. Palette tags pass through the ruin-block remap before parsing, and a
	 * missing part throws.
	 */
	@SuppressWarnings("deprecation")
	private Map<BlockPos, BlockState> baselineStates(
			ServerLevel level, ScopeBaselineRecord record
	) throws IOException {
		Map<BlockPos, BlockState> out = new HashMap<>();
		HolderLookup.RegistryLookup<Block> lookup =
				level.m_9598_().m_255025_(Registries.f_256747_);
		for (StructureRef.Blob ref : record.parts()) {
			CompoundTag part = blobs.get(ref);
			if (part == null) throw new IOException("baseline part missing");
			ListTag palette = part.m_128437_("Palette", 10);
			List<BlockState> states = new ArrayList<>();
			for (int i = 0; i < palette.size(); i++)
				states.add(NbtUtils.m_247651_(lookup,
						AmethystRuinBlockMigration.remapBlockStateTag(palette.m_128728_(i))));
			ListTag entries = part.m_128437_("Entries", 10);
			for (int i = 0; i < entries.size(); i++) {
				CompoundTag e = entries.m_128728_(i);
				out.put(BlockPos.m_122022_(e.m_128454_("Pos")), states.get(e.m_128451_("State")));
			}
		}
		return out;
	}

	/**
	 * Removes x, y and z so a stored or compared block entity does not depend on its position.
	 */
	private static @Nullable CompoundTag saveBlockEntity(ServerLevel level, BlockPos pos) {
		BlockEntity be = level.m_7702_(pos);
		if (be == null) return null;
		CompoundTag tag = be.m_187481_();
		tag.m_128473_("x");
		tag.m_128473_("y");
		tag.m_128473_("z");
		return tag;
	}

	/**
	 * With no captured block entity, a match requires no block entity in the world either.
	 */
	private static boolean sameBlockEntity(ServerLevel level, Entry entry) {
		if (entry.blockEntity() == null) return level.m_7702_(entry.pos()) == null;
		return matchesBlockEntityForRemoval(
				entry.blockEntity(), saveBlockEntity(level, entry.pos()));
	}

	/**
	 * An exact match is accepted. Otherwise the ids must match, and for two listed ids one integer
	 * timer key (`HeatTime` or `EffectTimer`) may differ, provided both tags have it as an int,
	 * the key sets are equal, and every other key is equal.
	 */
	static boolean matchesBlockEntityForRemoval(
			CompoundTag captured, @Nullable CompoundTag current
	) {
		if (captured.equals(current)) return true;
		if (current == null || !captured.m_128461_("id").equals(current.m_128461_("id")))
			return false;
		String timer = switch (captured.m_128461_("id")) {
			case "goety:witch_cauldron" -> "HeatTime";
			case "goetydelight:night_stove" -> "EffectTimer";
			default -> null;
		};
		if (timer == null || !captured.m_128425_(timer, 3)
				|| !current.m_128425_(timer, 3)
				|| !captured.m_128431_().equals(current.m_128431_())) return false;
		for (String key : captured.m_128431_())
			if (!key.equals(timer) && !captured.m_128423_(key).equals(current.m_128423_(key)))
				return false;
		return true;
	}

	/**
	 * Item frames accept facing values up to 5 through `Direction.m_122376_` and `m_122411_`;
	 * other entities accept up to 3 through `m_122407_` and `m_122416_`. Values out of range are
	 * left unchanged. The first `Rotation` float goes through `inverseTransformYaw`, and
	 * passengers are handled by recursion.
	 */
	private static void inverseTransformEntityNbt(
			CompoundTag nbt, StructureTransform transform
	) {
		String facingKey = nbt.m_128425_("Facing", 1) ? "Facing"
				: nbt.m_128425_("facing", 1) ? "facing" : null;
		if (facingKey != null) {
			int facing = Byte.toUnsignedInt(nbt.m_128445_(facingKey));
			String id = nbt.m_128461_("id");
			if ((id.equals("minecraft:item_frame")
					|| id.equals("minecraft:glow_item_frame")) && facing <= 5) {
				nbt.m_128344_(facingKey, (byte) transform.inverseTransformDirection(
						Direction.m_122376_(facing)).m_122411_());
			} else if (facing <= 3)
				nbt.m_128344_(facingKey, (byte) transform
						.inverseTransformDirection(Direction.m_122407_(facing)).m_122416_());
		}
		if (nbt.m_128425_("Rotation", 9)) {
			ListTag rotation = nbt.m_128437_("Rotation", 5);
			if (!rotation.isEmpty())
				rotation.set(0, FloatTag.m_128566_(transform.inverseTransformYaw(
						rotation.m_128775_(0))));
		}
		if (nbt.m_128425_("Passengers", 9)) {
			ListTag passengers = nbt.m_128437_("Passengers", 10);
			for (int i = 0; i < passengers.size(); i++)
				inverseTransformEntityNbt(passengers.m_128728_(i), transform);
		}
	}

	private CompoundTag writeEntries(List<Entry> entries) {
		return writeCapture(entries, List.of());
	}

	/**
	 * Entries hold a packed long `Pos`, a `State` tag and an optional `BlockEntity`. Entities hold
	 * `SourceId`, three double `Pos` values and `Nbt`, and `readEntries` and `readEntities` read
	 * exactly these keys.
	 */
	private CompoundTag writeCapture(
			List<Entry> entries, List<CapturedEntity> entities
	) {
		CompoundTag root = new CompoundTag();
		ListTag list = new ListTag();
		for (Entry e : entries) {
			CompoundTag t = new CompoundTag();
			t.m_128356_("Pos", e.pos().m_121878_());
			t.m_128365_("State", NbtUtils.m_129202_(e.state()));
			if (e.blockEntity() != null) t.m_128365_("BlockEntity", e.blockEntity().m_6426_());
			list.add(t);
		}
		root.m_128365_("Entries", list);
		ListTag entityTags = new ListTag();
		for (CapturedEntity entity : entities) {
			CompoundTag t = new CompoundTag();
			t.m_128362_("SourceId", entity.sourceId());
			ListTag pos = new ListTag();
			pos.add(DoubleTag.m_128500_(entity.worldPos().f_82479_));
			pos.add(DoubleTag.m_128500_(entity.worldPos().f_82480_));
			pos.add(DoubleTag.m_128500_(entity.worldPos().f_82481_));
			t.m_128365_("Pos", pos);
			t.m_128365_("Nbt", entity.nbt().m_6426_());
			entityTags.add(t);
		}
		root.m_128365_("Entities", entityTags);
		// Version marker of the entity removal capture format.
		root.m_128405_("EntityRemovalProtocol", 1);
		return root;
	}

	private record CaptureReadKey(UUID operation, StructureRef.Blob ref) {}

	/**
	 * Cached parts are keyed by operation as well as blob, so `releaseReadContext` can drop one
	 * operation's parts.
	 */
	private CapturePart readPart(UUID operation, StructureRef.Blob ref) throws IOException {
		CaptureReadKey key = new CaptureReadKey(operation, ref);
		CapturePart cached = captureParts.get(key);
		if (cached != null) return cached;
		CompoundTag raw = blobs.get(ref);
		if (raw == null) throw new IOException("Missing capture part: " + ref.blobId());
		CapturePart part = new CapturePart(raw);
		if (part.weight <= CAPTURE_READ_BYTES) {
			// Oldest-first eviction runs while 4 parts are cached or the new weight would push the
			// total past 16 MiB. With four parts cached, adding a fifth evicts at least the least
			// recently used one.
			Iterator<CapturePart> oldest = captureParts.values().iterator();
			while (oldest.hasNext() && (captureParts.size() >= 4
					|| captureReadBytes + part.weight > CAPTURE_READ_BYTES)) {
				captureReadBytes -= oldest.next().weight;
				oldest.remove();
			}
			captureParts.put(key, part);
			captureReadBytes += part.weight;
		}
		return part;
	}

	/**
	 * The weight estimate is twice `m_263179_` plus 128 per entry and per entity; a value of
	 * 10,000 with 50 entries gives 20,000 + 6,400 = 26,400.
	 */
	private final class CapturePart {
		private final CompoundTag raw;
		private final long weight;
		private @Nullable List<Entry> entries;
		private @Nullable List<CapturedEntity> entities;

		private CapturePart(CompoundTag raw) {
			this.raw = raw;
			weight = 2L * Math.max(0, raw.m_263179_()) + 128L
					* (raw.m_128437_("Entries", 10).size()
					+ raw.m_128437_("Entities", 10).size());
		}

		private List<Entry> entries() {
			// Parsed on first use and kept as an immutable list, so repeated reads of a cached
			// part do not parse it again.
			if (entries == null) entries = List.copyOf(readEntries(raw));
			return entries;
		}

		private List<CapturedEntity> entities() {
			// The cancellation check runs on every call, including cached ones, so a cancelled
			// import stops here even when no parsing is needed.
			ImportCancellation.check();
			if (entities == null) entities = List.copyOf(readEntities(raw));
			return entities;
		}
	}

	private List<Entry> readEntries(CompoundTag root) {
		ListTag list = root.m_128437_("Entries", 10);
		List<Entry> out = new ArrayList<>();
		// Uses the built-in block registry rather than the level's registry access, which
		// `baselineStates` and `legacyRemovedPrefix` use.
		HolderLookup.RegistryLookup<Block> lookup =
				net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_();
		for (int i = 0; i < list.size(); i++) {
			CompoundTag t = list.m_128728_(i);
			out.add(new Entry(BlockPos.m_122022_(t.m_128454_("Pos")),
					NbtUtils.m_247651_(lookup, AmethystRuinBlockMigration.remapBlockStateTag(
							t.m_128469_("State"))),
					t.m_128425_("BlockEntity", 10) ? t.m_128469_("BlockEntity") : null));
		}
		return out;
	}

	private List<CapturedEntity> readEntities(CompoundTag root) {
		ImportCancellation.check();
		ListTag list = root.m_128437_("Entities", 10);
		List<CapturedEntity> out = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			CompoundTag t = list.m_128728_(i);
			ListTag p = t.m_128437_("Pos", 6);
			// An entity whose `Pos` is not a list of exactly three doubles is skipped without
			// error.
			if (p.size() != 3) continue;
			out.add(new CapturedEntity(t.m_128342_("SourceId"),
					new Vec3(p.m_128772_(0), p.m_128772_(1), p.m_128772_(2)),
					t.m_128469_("Nbt")));
		}
		return out;
	}

	private EntityObservation observeEntities(
			ServerLevel level,
			CaptureChunkTaskRecord task,
			boolean captureAllEntities,
			@Nullable UUID actor
	) {
		AABB area = selection(task);
		ArrayList<CapturedEntity> out = new ArrayList<>();
		// Keeps entities whose own position is inside the selection, that pass the capture filter,
		// and whose root lies in the selection.
		for (Entity entity : level.m_6249_((Entity) null, area,
				e -> area.m_82390_(e.m_20182_())
						&& PrefabEntityCapture.isCapturable(e, captureAllEntities)
						&& PrefabEntityCapture.isRootInSelection(e, area))) {
			String wait = entityWait(level, task, entity, null, actor);
			// Any wait, failed save or change in the passenger set aborts the whole observation
			// with an empty list, so no partial entity set is captured.
			if (!wait.isEmpty()) return new EntityObservation(List.of(), wait);
			Set<UUID> ids = PrefabEntityCapture.sourceTreeUuids(entity);
			CompoundTag nbt = PrefabEntityCapture.save(entity);
			if (nbt == null)
				return new EntityObservation(List.of(),
						"Entity could not be saved without losing its data");
			wait = entityWait(level, task, entity, null, actor);
			if (!wait.isEmpty()) return new EntityObservation(List.of(), wait);
			if (!ids.equals(PrefabEntityCapture.sourceTreeUuids(entity)))
				return new EntityObservation(List.of(),
						"Entity passengers changed during observation");
			nbt.m_128473_("Pos");
			out.add(new CapturedEntity(entity.m_20148_(), entity.m_20182_(), nbt));
		}
		return new EntityObservation(out, "");
	}

	/**
	 * The maximum corner gets +1 so the last block is fully inside: a box 0..15 becomes 0.0..16.0.
	 */
	private static AABB selection(CaptureChunkTaskRecord task) {
		BoundingBox b = task.bounds();
		return new AABB(b.m_162395_(), b.m_162396_(), b.m_162398_(),
				b.m_162399_() + 1.0D, b.m_162400_() + 1.0D, b.m_162401_() + 1.0D);
	}

	private static String areaWait(
			ServerLevel level,
			BlockPos pos,
			@Nullable UUID actor,
			boolean neighbors
	) {
		// With no actor nothing is checked, not even world bounds or loaded chunks.
		if (actor == null) return "";
		String wait = oneAreaWait(level, pos, actor);
		if (!wait.isEmpty() || !neighbors) return wait;
		for (Direction direction : Direction.values()) {
			BlockPos adjacent = pos.m_121945_(direction);
			// Neighbours for which `m_151570_` is true are skipped, while the position itself
			// fails on that same test in `oneAreaWait`.
			if (level.m_151570_(adjacent)) continue;
			wait = oneAreaWait(level, adjacent, actor);
			if (!wait.isEmpty()) return wait;
		}
		return "";
	}

	private static String oneAreaWait(ServerLevel level, BlockPos pos, UUID actor) {
		// Checks run in order: world bounds, loaded chunk, then the claim decision, and the first
		// failure is returned as the wait.
		if (!level.m_6857_().m_61937_(pos) || level.m_151570_(pos))
			return "minecraft: position outside world bounds " + pos.m_123344_();
		if (!level.m_46805_(pos))
			return "minecraft: related chunk is not loaded at " + pos.m_123344_();
		var decision = PrefabClaimProtection.checkAreaPosition(actor, level, pos);
		return decision.allowed() ? "" : decision.provider() + ": " + decision.detail();
	}

	private static String entityWait(ServerLevel level, CaptureChunkTaskRecord task,
			@Nullable Entity root, @Nullable CapturedEntity expected, @Nullable UUID actor) {
		// The root must be live, in this level, and still the entity the level returns for its
		// UUID; otherwise the pending data is kept for reconciliation.
		if (root == null || root.m_213877_() || root.m_9236_() != level
				|| level.m_8791_(root.m_20148_()) != root)
			return "Entity is missing or replaced; preserve pending data for reconciliation";
		if (!selection(task).m_82390_(root.m_20182_())
				|| !PrefabEntityCapture.isRootInSelection(root, selection(task)))
			return "Entity root moved outside its capture selection";
		if (!PrefabEntityCapture.isCapturable(root, true))
			return "Entity tree contains a player";
		// Compares the registry id of the live entity type with the `id` string in the snapshot
		// NBT.
		if (expected != null && !net.minecraft.core.registries.BuiltInRegistries.f_256780_
				.m_7981_(root.m_6095_()).toString()
				.equals(expected.nbt().m_128461_("id")))
			return "Entity type changed; preserve pending data";
		for (Entity member : root.m_20199_().toList()) {
			if (member.m_9236_() != level || member.m_213877_())
				return "Entity passenger is unavailable";
			String wait = areaWait(level, member.m_20183_(), actor, false);
			if (!wait.isEmpty()) return wait;
			// Hanging entities also have their `m_31748_` position checked, in addition to their
			// own.
			if (member instanceof HangingEntity hanging) {
				wait = areaWait(level, hanging.m_31748_(), actor, false);
				if (!wait.isEmpty()) return wait;
			}
		}
		// The claim-based removal check needs an actor; the structural checks above run without
		// one.
		if (actor == null) return "";
		var decision = PrefabClaimProtection.checkEntityRemoval(actor, level, root);
		return decision.allowed() ? "" : decision.provider() + ": " + decision.detail();
	}

	/**
	 * Compares the live tree, position and `Pos`-free NBT exactly against the durable snapshot,
	 * then repeats the basic and passenger checks to catch changes made during that comparison.
	 */
	private static String frozenEntityWait(ServerLevel level, CaptureChunkTaskRecord task,
			Entity root, Set<UUID> tree, CapturedEntity snapshot, @Nullable UUID actor) {
		String wait = entityWait(level, task, root, snapshot, actor);
		if (!wait.isEmpty()) return wait;
		if (!tree.equals(PrefabEntityCapture.sourceTreeUuids(root)))
			return "Entity passengers changed after snapshot";
		CompoundTag current = PrefabEntityCapture.save(root);
		if (current == null) return "Entity cannot be serialized after snapshot";
		current.m_128473_("Pos");
		if (!snapshot.worldPos().equals(root.m_20182_()) || !snapshot.nbt().equals(current))
			return "Entity contents changed after durable snapshot";
		wait = entityWait(level, task, root, snapshot, actor);
		return !wait.isEmpty() ? wait
				: tree.equals(PrefabEntityCapture.sourceTreeUuids(root)) ? ""
				: "Entity passengers changed during verification";
	}

	public String entityPayloadWait(CaptureChunkTaskRecord task, boolean decorative) throws IOException {
		return payloadValidation.waitReason(task, decorative);
	}

	/**
	 * Drops one operation's validation context and its cached parts, subtracting each part's
	 * weight to keep `captureReadBytes` in step.
	 */
	void releaseReadContext(UUID operation) {
		payloadValidation.release(operation);
		var entries = captureParts.entrySet().iterator();
		while (entries.hasNext()) {
			var entry = entries.next();
			if (!entry.getKey().operation().equals(operation)) continue;
			captureReadBytes -= entry.getValue().weight;
			entries.remove();
		}
	}

	private void clearCaptureParts() {
		captureParts.clear();
		captureReadBytes = 0L;
	}

	/**
	 * Clears all three caches: payload validation, capture parts and piece NBT.
	 */
	void clearReadCache() {
		payloadValidation.clear();
		clearCaptureParts();
		pieces.clear();
	}

	/**
	 * Any non-empty reason marks the step as blocked; the task given is returned as it is, whether
	 * or not it was saved.
	 */
	private static StepResult blocked(
			CaptureChunkTaskRecord task, int mutations, String reason) {
		return new StepResult(task, mutations, List.of(), false, reason);
	}

	/**
	 * Saved as `lastError` before block removal when entities are pending, and also used as the
	 * prefix for failures in the entity-discard pass.
	 */
	private static final String ENTITY_REMOVAL_FENCE =
			"Entity removal started; reconciliation required";

	/**
	 * Palette indices follow first appearance, so the first state seen gets 0. Block and
	 * attachment positions are ints relative to `origin`, and entity positions are doubles
	 * relative to it.
	 */
	private static CompoundTag writeStructure(
			List<LocalEntry> entries, List<LocalEntity> entities, BlockPos origin, Vec3i size
	) {
		CompoundTag root = new CompoundTag();
		root.m_128365_("size", intList(size.m_123341_(), size.m_123342_(), size.m_123343_()));
		Map<BlockState, Integer> palette = new LinkedHashMap<>();
		ListTag blocks = new ListTag();
		for (LocalEntry e : entries) {
			CompoundTag b = new CompoundTag();
			BlockPos p = e.pos().m_121996_(origin);
			b.m_128365_("pos", intList(p.m_123341_(), p.m_123342_(), p.m_123343_()));
			b.m_128405_("state", palette.computeIfAbsent(e.state(), x -> palette.size()));
			if (e.blockEntity() != null) b.m_128365_("nbt", e.blockEntity().m_6426_());
			blocks.add(b);
		}
		ListTag p = new ListTag();
		for (BlockState s : palette.keySet()) p.add(NbtUtils.m_129202_(s));
		root.m_128365_("palette", p);
		root.m_128365_("blocks", blocks);
		ListTag entityTags = new ListTag();
		for (LocalEntity e : entities) {
			CompoundTag t = new CompoundTag();
			ListTag pos = new ListTag();
			pos.add(DoubleTag.m_128500_(e.pos().f_82479_ - origin.m_123341_()));
			pos.add(DoubleTag.m_128500_(e.pos().f_82480_ - origin.m_123342_()));
			pos.add(DoubleTag.m_128500_(e.pos().f_82481_ - origin.m_123343_()));
			t.m_128365_("pos", pos);
			if (e.attachment() != null) {
				BlockPos a = e.attachment().m_121996_(origin);
				t.m_128365_("blockPos", intList(
						a.m_123341_(), a.m_123342_(), a.m_123343_()));
			}
			t.m_128365_("nbt", e.nbt().m_6426_());
			entityTags.add(t);
		}
		root.m_128365_("entities", entityTags);
		return root;
	}

	private static ListTag intList(int x, int y, int z) {
		ListTag l = new ListTag();
		l.add(IntTag.m_128679_(x));
		l.add(IntTag.m_128679_(y));
		l.add(IntTag.m_128679_(z));
		return l;
	}

	/**
	 * Decodes the cursor with Y fastest, then Z, then X. With `sy` 4 and `sz` 3, index 13 gives xo
	 * 1, rem 1, zo 0, yo 1.
	 */
	private static void setPosition(
			CaptureChunkTaskRecord r, int index, BlockPos.MutableBlockPos target) {
		BoundingBox b = r.bounds();
		int sy = b.m_71057_();
		int sz = b.m_71058_();
		int xo = index / (sy * sz);
		int rem = index % (sy * sz);
		int zo = rem / sy;
		int yo = rem % sy;
		target.m_122178_(b.m_162395_() + xo, b.m_162396_() + yo, b.m_162398_() + zo);
	}

	/**
	 * Converts the configured microseconds to nanoseconds and saturates at `Long.MAX_VALUE` when
	 * adding them to the current time would overflow.
	 */
	private static long scanDeadline() {
		long nanos = Config.read(Config.PREFAB_CONFIG.manifestMaxMicrosPerTick) * 1_000L;
		long now = System.nanoTime();
		return Long.MAX_VALUE - now < nanos ? Long.MAX_VALUE : now + nanos;
	}

	private record Entry(BlockPos pos, BlockState state, @Nullable CompoundTag blockEntity) {
		private Entry {
			blockEntity = blockEntity == null ? null : blockEntity.m_6426_();
		}
	}

	private record LocalEntry(BlockPos pos, BlockState state, @Nullable CompoundTag blockEntity) {}

	/**
	 * `removePending` uses `sourceId` to find the live entity again; the stored NBT has no `Pos`,
	 * since the position is kept in `worldPos`.
	 */
	private record CapturedEntity(UUID sourceId, Vec3 worldPos, CompoundTag nbt) {
		private CapturedEntity {
			nbt = nbt.m_6426_();
		}
	}

	private record LocalEntity(Vec3 pos, @Nullable BlockPos attachment, CompoundTag nbt) {}

	private record EntityObservation(List<CapturedEntity> entities, String waitReason) {}

	public record CommittedRemovedBlock(BlockPos pos, BlockState state) {
		public CommittedRemovedBlock {
			Objects.requireNonNull(pos);
			Objects.requireNonNull(state);
		}
	}

	/**
	 * A non-empty `waitReason` means blocked, while `waitingForPreparation` marks a prepared
	 * authorization that is still pending; the list is copied so callers cannot change it.
	 */
	public record StepResult(
			CaptureChunkTaskRecord task,
			int mutations,
			List<CommittedRemovedBlock> removedBlocks,
			boolean waitingForPreparation,
			String waitReason
	) {
		public StepResult {
			removedBlocks = List.copyOf(removedBlocks);
			Objects.requireNonNull(waitReason);
		}

		public StepResult(
				CaptureChunkTaskRecord task,
				int mutations,
				List<CommittedRemovedBlock> removedBlocks,
				boolean waitingForPreparation
		) {
			this(task, mutations, removedBlocks, waitingForPreparation, "");
		}

		public StepResult(CaptureChunkTaskRecord task, int mutations) {
			this(task, mutations, List.of(), false);
		}

		public StepResult(
				CaptureChunkTaskRecord task,
				int mutations,
				List<CommittedRemovedBlock> removedBlocks
		) {
			this(task, mutations, removedBlocks, false);
		}
	}
}

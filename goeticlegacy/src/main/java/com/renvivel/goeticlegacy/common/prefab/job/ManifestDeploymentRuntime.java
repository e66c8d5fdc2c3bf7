/*
 * Drives one deployment operation forward by one bounded step per tick call, using a phase machine
 * stored in DeploymentOperationStore. Ordinary full-box operations pass validation, site admission
 * scanning, a payment check, LOCKING and optional permanent CLEARING. Other operations may capture
 * scope baselines. Both kinds then apply chunk tasks, finalize them and commit. Each call reloads
 * the task journal from ChunkTaskStore, advances tasks under chunk leases within a block budget
 * and a nanosecond deadline, then derives the next operation phase from the task phases through
 * recoveryTransition. Per-operation in-memory state is kept in collections keyed by operation id
 * and dropped by cleanup, suspend or close.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PermanentClearStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabFinalSectionResync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ManifestDeploymentRuntime {
   private static final Logger LOGGER = LoggerFactory.getLogger(ManifestDeploymentRuntime.class);
   /**
    * Cap on block positions one baseline or admission step may examine in a tick; it is passed
    * both to DeploymentAdmissionScanner.advance and to ScopeBaselineScanner.scan, and the deadline
    * can stop a step sooner.
    */
   private static final int BASELINE_POSITIONS_PER_STEP = 16_384;

   private final DeploymentOperationStore operations;
   private final ChunkTaskStore tasks;
   private final StructureBlobStore blobs;
   private final ChunkTaskScheduler scheduler;
   private final ChunkLeaseManager leases;
   private final PieceNbtCache pieces;
   private final VisualSink visuals;
   private final ScopeBaselineStore scopeBaselines;
   private final PermanentClearStore clearAreas;
   private final PermanentClearRuntime clearing;
   private final PaymentCheck payments;
   private final DeploymentAdmissionScanner admission = new DeploymentAdmissionScanner();
   /**
    * Operation ids whose accepted task graph has passed
    * ManifestDeploymentPreparer.validateAccepted in this instance; validation reruns after
    * suspend, cleanup or close removes the id.
    */
   private final Set<UUID> validatedGraphs = new HashSet<>();
   /**
    * One ServerChunkTaskBackend per operation, built on the first tick that reaches task
    * processing and reused across ticks until the id is removed by suspend, cleanup or close.
    */
   private final Map<UUID, ServerChunkTaskBackend> backends = new HashMap<>();
   /**
    * Last progress fingerprint and timestamps per operation, written by both observeBaseline and
    * observeProgress; the two use different fingerprint formulas, so moving from baselining to
    * applying resets the stall timer.
    */
   private final Map<UUID, ProgressWatch> progressWatches = new HashMap<>();
   /**
    * Ids that already logged their first block placement, so that info line appears once per
    * operation until the id is removed.
    */
   private final Set<UUID> firstPlacementLogged = new HashSet<>();

   public ManifestDeploymentRuntime(
      DeploymentOperationStore operations,
      ChunkTaskStore tasks,
      StructureBlobStore blobs,
      int maxActivePerOperation,
      int maxNewPerTick,
      int maxGlobalLeases,
      int maxDecodedPieces
   ) {
      // Delegates with VisualSink.NONE and no scope-baseline store; the chain ends at the full
      // constructor with no permanent-clear store and a payment check that always answers false.
      this(operations, tasks, blobs, maxActivePerOperation, maxNewPerTick, maxGlobalLeases, maxDecodedPieces, VisualSink.NONE, null);
   }

   public ManifestDeploymentRuntime(
      DeploymentOperationStore operations,
      ChunkTaskStore tasks,
      StructureBlobStore blobs,
      int maxActivePerOperation,
      int maxNewPerTick,
      int maxGlobalLeases,
      int maxDecodedPieces,
      VisualSink visuals
   ) {
      // Same defaults as above, but with the supplied visual sink.
      this(operations, tasks, blobs, maxActivePerOperation, maxNewPerTick, maxGlobalLeases, maxDecodedPieces, visuals, null);
   }

   public ManifestDeploymentRuntime(
      DeploymentOperationStore operations,
      ChunkTaskStore tasks,
      StructureBlobStore blobs,
      int maxActivePerOperation,
      int maxNewPerTick,
      int maxGlobalLeases,
      int maxDecodedPieces,
      VisualSink visuals,
      ScopeBaselineStore scopeBaselines
   ) {
      // No permanent-clear store means no PermanentClearRuntime is built, and the payment check
      // returns false for every operation.
      this(operations, tasks, blobs, maxActivePerOperation, maxNewPerTick, maxGlobalLeases,
         maxDecodedPieces, visuals, scopeBaselines, null, operation -> false);
   }

   public ManifestDeploymentRuntime(
      DeploymentOperationStore operations,
      ChunkTaskStore tasks,
      StructureBlobStore blobs,
      int maxActivePerOperation,
      int maxNewPerTick,
      int maxGlobalLeases,
      int maxDecodedPieces,
      VisualSink visuals,
      ScopeBaselineStore scopeBaselines,
      PermanentClearStore clearAreas,
      PaymentCheck payments
   ) {
      this.operations = operations;
      this.tasks = tasks;
      this.blobs = blobs;
      // The scheduler, lease manager and decoded-piece cache are created and owned here, sized
      // from the given limits; close clears the leases and pieces.
      this.scheduler = new ChunkTaskScheduler(maxActivePerOperation, maxNewPerTick);
      this.leases = new ChunkLeaseManager(maxGlobalLeases);
      this.pieces = new PieceNbtCache(maxDecodedPieces);
      this.visuals = visuals;
      this.scopeBaselines = scopeBaselines;
      this.clearAreas = clearAreas;
      // clearing exists only when a clear store is given; an ordinary operation reaching the
      // CLEARING phase without it throws an IOException.
      this.clearing = clearAreas == null ? null :
         new PermanentClearRuntime(clearAreas);
      // A null payment check fails here with NullPointerException, at construction rather than on
      // the first tick.
      this.payments = Objects.requireNonNull(payments);
   }

   public ManifestDeploymentRuntime.TickResult tick(
      ServerLevel level,
      DeploymentOperationRecord operation,
      ChunkPos priorityCenter,
      int blockBudget,
      ManifestDeploymentRuntime.OperationCommitter committer
   ) throws IOException {
      // Long.MAX_VALUE as the time budget makes the deadline unlimited, so only the block budget
      // bounds the work.
      return this.tick(level, operation, priorityCenter, blockBudget, Long.MAX_VALUE, committer);
   }

   public ManifestDeploymentRuntime.TickResult tick(
      ServerLevel level,
      DeploymentOperationRecord operation,
      ChunkPos priorityCenter,
      int blockBudget,
      long maxNanos,
      ManifestDeploymentRuntime.OperationCommitter committer
   ) throws IOException {
      // A non-positive time budget does no work and touches no store; it reports the task count
      // with zero progress and complete false.
      if (maxNanos <= 0L) {
         return new ManifestDeploymentRuntime.TickResult(operation.taskCount(), 0, 0, 0, 0, false, null);
      } else {
         long startedAt = System.nanoTime();
         // The deadline saturates instead of overflowing: with startedAt = Long.MAX_VALUE - 10 and
         // maxNanos = 20, the check 10 < 20 holds, so the deadline becomes Long.MAX_VALUE.
         long deadlineNanos = maxNanos == Long.MAX_VALUE || Long.MAX_VALUE - startedAt < maxNanos ? Long.MAX_VALUE : startedAt + maxNanos;
         // A terminal phase reports its final state without work: COMPLETED reports every task
         // sealed and complete true, FAILED reports one failure, and any other terminal phase
         // reports zeros.
         if (operation.phase().terminal()) {
            return new ManifestDeploymentRuntime.TickResult(
               operation.taskCount(),
               operation.phase() == DeploymentOperationPhase.COMPLETED ? operation.taskCount() : 0,
               0,
               operation.phase() == DeploymentOperationPhase.FAILED ? 1 : 0,
               0,
               operation.phase() == DeploymentOperationPhase.COMPLETED,
               null
            );
         } else {
            // System-platform and encounter operations count as system operations and are given a
            // null permissionActor; ordinary operations pass their actorId to the scanners and the
            // backend.
            boolean systemPlatform = PrefabJobRuntime.isSystemPlatformOperation(operation);
            boolean systemOperation = systemPlatform || EncounterPrefabService.isEncounterOperation(operation);
            UUID permissionActor = systemOperation ? null : operation.actorId();
            // Policies that need full-box protection take the ordinary admission path: a one-time
            // graph validation, a site scan, a payment gate, and clearing before building when the
            // policy asks for it.
            boolean ordinaryAdmission = operation.blockPlacementPolicy().requiresFullBoxProtection();
            if (ordinaryAdmission) {
               // A system operation, or one whose dimension differs from the value read from this
               // level, is rejected with an IOException rather than skipped.
               if (systemOperation || !operation.dimension().equals(level.m_46472_().m_135782_())) {
                  throw new IOException("Full-box placement requires an ordinary operation in its own dimension");
               }
               // A fresh preparer is built only for this check; a success is remembered, so later
               // ticks skip it.
               if (!this.validatedGraphs.contains(operation.operationId())) {
                  new ManifestDeploymentPreparer(
                     this.operations,
                     this.tasks,
                     this.blobs,
                     this.scopeBaselines,
                     this.clearAreas
                  ).validateAccepted(operation);
                  this.validatedGraphs.add(operation.operationId());
               }
               // Once the operation no longer awaits site admission, any incomplete baseline
               // record is treated as an inconsistent journal and throws before the payment check
               // runs.
               if (!operation.awaitingSiteAdmission()) {
               if (this.scopeBaselines.loadOperation(operation.operationId()).stream().anyMatch(record -> !record.complete())) {
                  throw new IOException("Ordinary deployment reached payment before complete site admission");
               }
               // While payment is unconfirmed, the operation's leases are released and its
               // clearing is suspended, but the backend and validation stay cached; the same check
               // repeats on every later tick.
               if (!this.payments.confirmed(operation)) {
                  this.leases.releaseOperation(operation.operationId());
                  if (this.clearing != null) {
                     this.clearing.suspend(operation.operationId());
                  }
                  return new ManifestDeploymentRuntime.TickResult(
                     operation.taskCount(), 0, 0, 0, 0, false, null,
                     "player: deployment payment pending");
                   }
                   // Outside LOCKING and CLEARING, a CLEAR_AREA_THEN_BUILD operation must have a
                   // completed clear record; otherwise the tick throws instead of building on an
                   // uncleared site.
                   if (operation.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD
                      && operation.phase() != DeploymentOperationPhase.LOCKING
                      && operation.phase() != DeploymentOperationPhase.CLEARING
                      && !this.clearAreas.loadForTick(operation).complete()) {
                      throw new IOException("Deployment cannot apply before permanent clearing completes");
                   }
                }
             }
            // PREPARED becomes BASELINING when the operation asks for a scope baseline, and
            // APPLYING otherwise. The returned record replaces operation, so the checks later in
            // this same tick see the new phase.
            if (operation.phase() == DeploymentOperationPhase.PREPARED) {
               DeploymentOperationPhase next = operation.captureScopeBaseline()
                  ? DeploymentOperationPhase.BASELINING
                  : DeploymentOperationPhase.APPLYING;
               operation = this.operations
                  .updatePhase(
                     operation.operationId(),
                     DeploymentOperationPhase.PREPARED,
                     operation.captureScopeBaseline()
                        ? DeploymentOperationPhase.BASELINING
                        : DeploymentOperationPhase.APPLYING
                  );
               LOGGER.info(
                  "[PrefabManifest] Operation {} admitted: phase={}, tasks={}, blockBudget={}, timeBudgetMicros={}, stripInitialContainerLoot={}",
                  operation.operationId(),
                  next,
                  operation.taskCount(),
                  blockBudget,
                  maxNanos / 1000L,
                  operation.stripInitialContainerLoot()
               );
            }
            // BASELINING has two variants. Ordinary admission runs the incremental admission
            // scanner over all tasks and ends in LOCKING. Other operations scan baseline records
            // one at a time and end in APPLYING.
            if (operation.phase() == DeploymentOperationPhase.BASELINING) {
               if (this.scopeBaselines == null) {
                  throw new IOException("scope-baseline store unavailable");
               }
               if (ordinaryAdmission) {
                  DeploymentAdmissionScanner.Step scan = this.admission.advance(
                     level, operation, this.tasks.loadOperation(operation.operationId()),
                     this.scopeBaselines, this.blobs, this.pieces, this.leases,
                     BASELINE_POSITIONS_PER_STEP, deadlineNanos);
                  // Finishing the scan moves the phase to LOCKING and returns at once; operation
                  // is not reassigned, so LOCKING is handled on a later tick.
                  if (scan.complete()) {
                     this.operations.updatePhase(operation.operationId(),
                        DeploymentOperationPhase.BASELINING, DeploymentOperationPhase.LOCKING);
                     return new ManifestDeploymentRuntime.TickResult(operation.taskCount(), 0, 0, 0, 0, false, null);
                  }
                  // A non-empty wait reason goes through permissionWait, which suspends all
                  // in-memory state for the operation.
                  if (!scan.waitReason().isEmpty()) {
                     return this.permissionWait(operation, 0, scan.chunk(), scan.waitReason());
                  }
                  return new ManifestDeploymentRuntime.TickResult(
                     operation.taskCount(), 0, 0, 0, 0, false, scan.chunk());
               }
               List<ScopeBaselineRecord> baselines = this.scopeBaselines.loadOperation(operation.operationId());
               // Exactly one baseline record per task is required; any other count throws.
               if (baselines.size() != operation.taskCount()) {
                  throw new IOException("incomplete scope-baseline journal");
               }
               // Only the first incomplete record, in the order the store returns them, is worked
               // on, so at most one chunk is baselined per tick.
               ScopeBaselineRecord pending = baselines.stream()
                  .filter(baseline -> !baseline.complete())
                  .findFirst()
                  .orElse(null);
               if (pending != null) {
                  ChunkTaskRecord ownerTask = this.tasks.load(operation.operationId(), pending.taskIndex());
                  if (ownerTask == null) {
                     throw new IOException("baseline task is missing");
                  }
                  // The stall watch runs before the lease attempt, so a chunk whose lease keeps
                  // failing is still reported after 60 seconds without progress.
                  this.observeBaseline(
                     operation,
                     pending,
                     level.m_7232_(pending.chunk().f_45578_, pending.chunk().f_45579_)
                  );
                  // If the lease is not granted, nothing is scanned and the pending chunk is still
                  // reported, so the same record is retried on a later tick.
                  if (this.leases.acquire(level, ownerTask)) {
                     ScopeBaselineScanner.ScanResult scan = ScopeBaselineScanner.scan(
                        level, pending, BASELINE_POSITIONS_PER_STEP, deadlineNanos,
                        this.blobs, permissionActor);
                     ScopeBaselineRecord advanced = scan.record();
                     // The record is saved only when its cursor moved, so a step that made no
                     // progress causes no write.
                     if (advanced.cursor() != pending.cursor()) {
                        this.scopeBaselines.save(advanced);
                     }
                     if (!scan.permissionWait().isEmpty()) {
                        return this.permissionWait(operation, 0, pending.chunk(), scan.permissionWait());
                     }
                     // The lease is kept across ticks while the record is incomplete and released
                     // only once it completes; a permission wait releases it through suspend.
                     if (advanced.complete()) {
                        this.leases.release(ownerTask);
                     }
                  }

                  return new ManifestDeploymentRuntime.TickResult(operation.taskCount(), 0, 0, 0, 0, false, pending.chunk());
               }

               // With every record complete, leases and the baseline store's per-operation state
               // are released and the phase becomes APPLYING; the code continues in this same tick
               // into task processing.
               this.leases.releaseOperation(operation.operationId());
               this.scopeBaselines.releaseOperation(operation.operationId());
               operation = this.operations
                  .updatePhase(operation.operationId(), DeploymentOperationPhase.BASELINING, DeploymentOperationPhase.APPLYING);
               LOGGER.info("[PrefabManifest] Operation {} baseline complete; applying may begin", operation.operationId());
            }

            // LOCKING takes a whole tick with no work: it moves to CLEARING for
            // CLEAR_AREA_THEN_BUILD and to APPLYING otherwise.
            if (ordinaryAdmission && operation.phase() == DeploymentOperationPhase.LOCKING) {
               this.operations.updatePhase(operation.operationId(), DeploymentOperationPhase.LOCKING,
                  operation.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD
                     ? DeploymentOperationPhase.CLEARING : DeploymentOperationPhase.APPLYING);
               return new ManifestDeploymentRuntime.TickResult(operation.taskCount(), 0, 0, 0, 0, false, null);
            }
            // Each CLEARING tick runs one clear step bounded by the block budget and deadline, and
            // reports the removed count as blocksApplied.
            if (ordinaryAdmission && operation.phase() == DeploymentOperationPhase.CLEARING) {
               if (this.clearing == null) {
                  throw new IOException("Permanent clearing runtime is unavailable");
               }
               PermanentClearRuntime.Step clear = this.clearing.step(level, operation,
                  blockBudget, deadlineNanos);
               if (clear.complete()) {
                  this.operations.updatePhase(operation.operationId(),
                     DeploymentOperationPhase.CLEARING, DeploymentOperationPhase.APPLYING);
               }
               // The wait reason is checked after any phase update, so a step that both completes
               // and reports a wait still leaves the phase at APPLYING.
               if (!clear.waitReason().isEmpty()) {
                  return this.permissionWait(operation, clear.removed(), clear.chunk(), clear.waitReason());
               }
               return new ManifestDeploymentRuntime.TickResult(
                  operation.taskCount(), 0, 0, 0, clear.removed(), false, clear.chunk());
            }

            // RECONCILING becomes FINALIZING at once, and the normal task processing below runs in
            // the same tick.
            if (operation.phase() == DeploymentOperationPhase.RECONCILING) {
               operation = this.operations.updatePhase(
                  operation.operationId(), DeploymentOperationPhase.RECONCILING, DeploymentOperationPhase.FINALIZING
               );
            }

            // The task journal must hold exactly taskCount records, or the tick throws.
            List<ChunkTaskRecord> all = this.tasks.loadOperation(operation.operationId());
            if (all.size() != operation.taskCount()) {
               throw new IOException("incomplete operation task journal");
            }

            // Reconciling before any work lets a resumed operation act on its stored task phases
            // right away; for example, COMMITTING with every task sealed stays COMMITTING and
            // commits below.
            operation = this.reconcileDurableProgress(operation, all);
            if (operation.phase() == DeploymentOperationPhase.FAILED) {
               this.cleanup(operation.operationId());
               // Failed ticks report zero sealed tasks and the number of FAILED tasks, after all
               // in-memory state is released.
               long failed = all.stream().filter(t -> t.phase() == ChunkTaskPhase.FAILED).count();
               return new ManifestDeploymentRuntime.TickResult(all.size(), 0, 0, Math.toIntExact(failed), 0, false, null);
            }
            if (operation.phase() == DeploymentOperationPhase.COMMITTING) {
               return this.commitAndCleanup(level, operation, committer);
            }

            // Each APPLIED task is moved to FINALIZING, and the journal is reloaded so the loops
            // below see the saved phases.
            if (operation.phase() == DeploymentOperationPhase.FINALIZING) {
               for (ChunkTaskRecord task : all) {
                  if (task.phase() == ChunkTaskPhase.APPLIED) {
                     this.tasks.save(task.withPhase(ChunkTaskPhase.FINALIZING));
                  }
               }

               all = this.tasks.loadOperation(operation.operationId());
            }
            ServerChunkTaskBackend backend = this.backends.get(operation.operationId());
            if (backend == null) {
               // The manifest is imported from the blob store only when a backend is built; later
               // ticks reuse the cached backend.
               StructureManifest manifest = new StructureBundleImporter(this.blobs).load(operation.manifest());
               // operation is reassigned in this method, so the anonymous class needs this
               // effectively final copy; the sink therefore sees the record as it was when the
               // backend was built.
               DeploymentOperationRecord visualOperation = operation;
               backend = new ServerChunkTaskBackend(
                  level,
                  operation.jobId(),
                  manifest,
                  operation.transform(),
                  operation.blockPlacementPolicy(),
                  this.blobs,
                  this.pieces,
                  new ServerChunkTaskBackend.VisualSink() {
                     // Adapts the backend's callbacks to this runtime's VisualSink by adding the
                     // level and the operation.
                     @Override
                     public void preview(ChunkTaskRecord task, List<com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock> blocks) {
                        ManifestDeploymentRuntime.this.visuals.preview(level, visualOperation, task, blocks);
                     }

                     @Override
                     public void applied(ChunkTaskRecord task, List<com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock> blocks) {
                        ManifestDeploymentRuntime.this.visuals.applied(level, visualOperation, task, blocks);
                     }
                  }, systemPlatform, operation.stripInitialContainerLoot(), permissionActor);
               this.backends.put(operation.operationId(), backend);
            }

            // Indexes of tasks holding a lease during this tick; its size is passed to
            // observeProgress as the lease count in stall warnings.
            Set<Integer> leased = new HashSet<>();
            int applied = 0;
            ChunkPos advancedChunk = null;
            // Height-ordered placement is used only while APPLYING; FINALIZING a bottom-up
            // operation uses the general loop.
            if (operation.executionProfile().blockOrder() == BlockPlacementOrder.BOTTOM_UP
               && operation.phase() == DeploymentOperationPhase.APPLYING) {
               ManifestDeploymentRuntime.BottomUpProgress progress = this.advanceBottomUp(
                  level, all, backend, blockBudget, deadlineNanos);
               applied = progress.applied();
               advancedChunk = progress.chunk();
               if (!progress.permissionWait().isEmpty()) {
                  return this.permissionWait(operation, applied, advancedChunk, progress.permissionWait());
               }
            } else {
               // Tasks already in an active phase reacquire their leases first. BORDER_PENDING and
               // FINALIZING tasks need the border-neighbourhood lease instead of the single-chunk
               // lease.
               for (ChunkTaskRecord task : all) {
                  if (isActive(task.phase())) {
                     boolean acquired = task.phase() != ChunkTaskPhase.BORDER_PENDING && task.phase() != ChunkTaskPhase.FINALIZING
                        ? this.leases.acquire(level, task)
                        : this.leases.acquireBorderNeighborhood(level, task);
                     if (acquired) {
                        leased.add(task.taskIndex());
                     }
                  }
               }

               // The scheduler then chooses further tasks around priorityCenter, given a per-chunk
               // test that reads the level.
               List<ChunkTaskRecord> selected = this.scheduler
                  .select(all, priorityCenter, pos -> level.m_7232_(pos.f_45578_, pos.f_45579_), Set.of());

               for (ChunkTaskRecord task : selected) {
                  if (this.leases.acquire(level, task)) {
                     leased.add(task.taskIndex());
                  }
               }

                   // One block budget is shared by every task stepped this tick; each step
                   // receives what is left.
                   int remaining = blockBudget;
                   ChunkTaskController controller = new ChunkTaskController(this.tasks);

                   // Leased tasks are stepped in journal order, and the loop stops at the first
                   // one that makes progress.
                   for (ChunkTaskRecord task : all) {
                  if (leased.contains(task.taskIndex()) && remaining > 0) {
                      ChunkTaskController.StepResult result = controller.step(
                         task, remaining, deadlineNanos, backend
                      );
                      // The chunk is recorded even when the step applies nothing, so the caller
                      // still learns which chunk was tried.
                      advancedChunk = task.primaryChunk();
                     applied += result.applied();
                     remaining -= result.applied();
                     if (result.status() == ChunkTaskController.Status.PERMISSION_WAIT) {
                        return this.permissionWait(operation, applied, advancedChunk, result.permissionWait());
                     }
                     // A lease is released when its task reaches a terminal phase or APPLIED.
                     // APPLIED tasks later take the border-neighbourhood lease when they are
                     // FINALIZING.
                     if (result.task().phase().terminal() || result.task().phase() == ChunkTaskPhase.APPLIED) {
                        this.leases.release(result.task());
                     }

                     // Stop once the time budget is spent or this task made progress; otherwise try the next one.
                     if (System.nanoTime() - startedAt >= maxNanos || result.applied() > 0 || result.status() == ChunkTaskController.Status.SEALED) {
                        // A step that seals its task also ends the loop, even when it applied no
                        // blocks.
                        break;
                     }
                  }
               }
            }

               // The journal is reloaded so the counts and the reconciliation below use the phases
               // the controller just saved.
               List<ChunkTaskRecord> updated = this.tasks.loadOperation(operation.operationId());
            // Set.add returns true only for a new id, so the first-placement line is logged once
            // per operation.
            if (applied > 0 && this.firstPlacementLogged.add(operation.operationId())) {
               LOGGER.info("[PrefabManifest] Operation {} placed its first {} block(s); chunk={}",
                  operation.operationId(), applied, advancedChunk);
            }
            long sealed = updated.stream().filter(t -> t.phase() == ChunkTaskPhase.SEALED).count();
            // conflicted is the sum of retry counts, not the number of tasks that retried: retry
            // counts 0, 2 and 1 give 3.
            long conflicted = updated.stream().mapToLong(ChunkTaskRecord::retryCount).sum();
            long failed = updated.stream().filter(t -> t.phase() == ChunkTaskPhase.FAILED).count();
                // The progress fingerprint uses the phase from before reconciliation, so a phase
                // change on this tick shows up on the next one.
                this.observeProgress(operation, updated, leased.size());
            // After the work, APPLYING becomes FINALIZING once every task is APPLIED or SEALED,
            // and FINALIZING becomes COMMITTING once every task is SEALED.
            operation = this.reconcileDurableProgress(operation, updated);
            boolean complete = operation.phase() == DeploymentOperationPhase.COMMITTING;
            if (operation.phase() == DeploymentOperationPhase.FAILED) {
               this.cleanup(operation.operationId());
            } else if (complete) {
               // Reaching COMMITTING commits in this same tick; the result combines the commit's
               // sealed and failed counts with this tick's retry total and blocks applied.
               ManifestDeploymentRuntime.TickResult committed = this.commitAndCleanup(level, operation, committer);
               return new ManifestDeploymentRuntime.TickResult(
                  updated.size(), committed.sealed(), Math.toIntExact(conflicted), committed.failed(), applied, true, advancedChunk
               );
            }

            return new ManifestDeploymentRuntime.TickResult(
               updated.size(), Math.toIntExact(sealed), Math.toIntExact(conflicted), Math.toIntExact(failed), applied, complete, advancedChunk
            );
         }
      }
   }

   /**
    * Places blocks for at most four tasks in rising height order, so each layer is placed in every
    * chunk before the next layer up. Each call does one of three things: prepares one unprepared
    * task, builds one missing backend context, or applies blocks. The first two return after a
    * single task. Leases are taken and released around each action, not held between ticks.
    */
   private ManifestDeploymentRuntime.BottomUpProgress advanceBottomUp(
      ServerLevel level,
      List<ChunkTaskRecord> input,
      ServerChunkTaskBackend backend,
      int blockBudget,
      long deadlineNanos
   ) throws IOException {
      // More than four tasks throws an IOException instead of placing anything.
      if (input.size() > 4) {
         throw new IOException("height-ordered deployment exceeds four world chunks");
      }
      // A zero budget, or any task whose chunk the backend reports as not ready, returns no
      // progress and a null chunk.
      if (blockBudget <= 0
         || input.stream().anyMatch(task -> !backend.chunkReady(task))) {
         return new ManifestDeploymentRuntime.BottomUpProgress(0, null);
      }
      ChunkTaskController controller = new ChunkTaskController(this.tasks);
      // At most one PENDING, WAITING_FOR_CHUNK or SNAPSHOTTING task is prepared per call, and the
      // method returns right after it, so four such tasks take at least four ticks.
      for (ChunkTaskRecord task : input) {
         if (task.phase() != ChunkTaskPhase.PENDING
            && task.phase() != ChunkTaskPhase.WAITING_FOR_CHUNK
            && task.phase() != ChunkTaskPhase.SNAPSHOTTING) {
            continue;
         }
         if (!this.leases.acquire(level, task)) {
            return new ManifestDeploymentRuntime.BottomUpProgress(0, task.primaryChunk());
         }
         try {
            ChunkTaskController.StepResult prepared = controller.prepare(task, backend);
            if (prepared.status() == ChunkTaskController.Status.PERMISSION_WAIT) {
               return new ManifestDeploymentRuntime.BottomUpProgress(
                  0, task.primaryChunk(), prepared.permissionWait());
            }
         } finally {
            // The lease is released in finally, so a throwing prepare does not leave the chunk
            // leased.
            this.leases.release(task);
         }
         return new ManifestDeploymentRuntime.BottomUpProgress(0, task.primaryChunk());
      }
      for (ChunkTaskRecord task : input) {
         // Once every task is prepared, each APPLYING task without a cached backend context gets
         // one context build per call, again with a short-lived lease.
         if (task.phase() != ChunkTaskPhase.APPLYING || backend.contextCached(task)) {
            continue;
         }
         if (!this.leases.acquire(level, task)) {
            return new ManifestDeploymentRuntime.BottomUpProgress(0, task.primaryChunk());
         }
         try {
            backend.prepareContext(task);
         } finally {
            this.leases.release(task);
         }
         return new ManifestDeploymentRuntime.BottomUpProgress(0, task.primaryChunk());
      }
      // A local copy is updated with each step's returned record, so later passes see new phases
      // and cursors without reloading the store.
      List<ChunkTaskRecord> current = new ArrayList<>(input);
      int remaining = blockBudget;
      int applied = 0;
      ChunkPos advanced = null;
      while (remaining > 0 && System.nanoTime() < deadlineNanos) {
         // Finds the lowest next-block height among all APPLYING tasks; no APPLYING task ends the
         // loop.
         int height = Integer.MAX_VALUE;
         boolean pending = false;
         for (ChunkTaskRecord task : current) {
            if (task.phase() == ChunkTaskPhase.APPLYING) {
               pending = true;
               height = Math.min(height, backend.nextBlockHeight(task));
            }
         }
         if (!pending) {
            break;
         }
         boolean progressed = false;
         // Each pass steps only the tasks whose next block is at that lowest height, handing the
         // height to the controller's step.
         for (int index = 0; index < current.size() && remaining > 0
            && System.nanoTime() < deadlineNanos; index++) {
            ChunkTaskRecord task = current.get(index);
            if (task.phase() != ChunkTaskPhase.APPLYING
               || backend.nextBlockHeight(task) != height) {
               continue;
            }
            if (!this.leases.acquire(level, task)) {
               return new ManifestDeploymentRuntime.BottomUpProgress(applied, advanced);
            }
            ChunkTaskController.StepResult result;
            try {
               result = controller.step(task, remaining, deadlineNanos, backend, height);
            } finally {
               this.leases.release(task);
            }
            current.set(index, result.task());
            advanced = task.primaryChunk();
            applied += result.applied();
            if (result.status() == ChunkTaskController.Status.PERMISSION_WAIT) {
               return new ManifestDeploymentRuntime.BottomUpProgress(
                  applied, advanced, result.permissionWait());
            }
            // The budget drops by the cursor advance, but by at least one: a step that moves the
            // cursor from 40 to 40 still costs 1, so remaining always shrinks and the loop ends.
            int processed = result.task().cursor() - task.cursor();
            remaining -= Math.max(1, processed);
            // Progress means the cursor moved or the phase changed; a whole pass without progress
            // ends the loop instead of spinning until the deadline.
            progressed |= processed > 0
               || result.task().phase() != task.phase();
         }
         if (!progressed) {
            break;
         }
      }
      return new ManifestDeploymentRuntime.BottomUpProgress(applied, advanced);
   }

   /**
    * An empty permissionWait means no wait was reported; the two-argument form fills that in.
    */
   private record BottomUpProgress(int applied, ChunkPos chunk, String permissionWait) {
      private BottomUpProgress(int applied, ChunkPos chunk) {
         this(applied, chunk, "");
      }
   }

   /**
    * Reloads the journal for fresh counts, then suspends the operation, dropping its leases,
    * backend, validation and watch state. It returns not complete, with the reason for the caller.
    */
   private TickResult permissionWait(DeploymentOperationRecord operation, int applied,
      ChunkPos chunk, String reason) throws IOException {
      List<ChunkTaskRecord> current = this.tasks.loadOperation(operation.operationId());
      this.suspend(operation.operationId());
      return new ManifestDeploymentRuntime.TickResult(current.size(),
         (int) current.stream().filter(task ->
            task.phase() == ChunkTaskPhase.SEALED).count(),
         current.stream().mapToInt(ChunkTaskRecord::retryCount).sum(),
         (int) current.stream().filter(task ->
            task.phase() == ChunkTaskPhase.FAILED).count(),
         applied, false, chunk, reason);
   }

   /**
    * Writes the phase chosen by recoveryTransition and returns the stored record; when no change
    * applies, the given record comes back unchanged and nothing is written.
    */
   private DeploymentOperationRecord reconcileDurableProgress(
      DeploymentOperationRecord operation, List<ChunkTaskRecord> taskRecords
   ) throws IOException {
      DeploymentOperationPhase next = recoveryTransition(operation.phase(), taskRecords);
      if (next == null) {
         return operation;
      }
      return this.operations.updatePhase(operation.operationId(), operation.phase(), next);
   }

   /**
    * Any FAILED task wins over every other rule. Examples: APPLYING with tasks APPLIED and SEALED
    * gives FINALIZING; FINALIZING with all SEALED gives COMMITTING; COMMITTING with one APPLIED
    * task falls back to FINALIZING. allMatch is true on an empty list, so an empty journal also
    * moves APPLYING to FINALIZING and FINALIZING to COMMITTING.
    */
   static DeploymentOperationPhase recoveryTransition(
      DeploymentOperationPhase phase, List<ChunkTaskRecord> taskRecords
   ) {
      if (taskRecords.stream().anyMatch(task -> task.phase() == ChunkTaskPhase.FAILED)) {
         // Returning null when the phase is already FAILED avoids writing the same phase again.
         return phase == DeploymentOperationPhase.FAILED ? null : DeploymentOperationPhase.FAILED;
      }
      boolean allSealed = taskRecords.stream().allMatch(task -> task.phase() == ChunkTaskPhase.SEALED);
      boolean allAppliedOrSealed = taskRecords.stream().allMatch(
         task -> task.phase() == ChunkTaskPhase.APPLIED || task.phase() == ChunkTaskPhase.SEALED
      );
      if (phase == DeploymentOperationPhase.COMMITTING && !allSealed) {
         return DeploymentOperationPhase.FINALIZING;
      }
      if (phase == DeploymentOperationPhase.APPLYING && allAppliedOrSealed) {
         return DeploymentOperationPhase.FINALIZING;
      }
      if (phase == DeploymentOperationPhase.FINALIZING && allSealed) {
         return DeploymentOperationPhase.COMMITTING;
      }
      // Every other phase is left as it is.
      return null;
   }

   /**
    * The records are loaded before committing. If the committer throws, the phase stays COMMITTING
    * and the next tick tries the commit again. After a commit, the section resync is scheduled,
    * then the terminal phase is written, then the in-memory state is released.
    */
   private ManifestDeploymentRuntime.TickResult commitAndCleanup(
      ServerLevel level,
      DeploymentOperationRecord operation,
      ManifestDeploymentRuntime.OperationCommitter committer
   ) throws IOException {
      List<ChunkTaskRecord> taskRecords = this.tasks.loadOperation(operation.operationId());
      committer.commit(operation);
      PrefabFinalSectionResync.schedule(level, operation);
      // Any task with a retry ends in COMPLETED_WITH_EXCEPTIONS rather than COMPLETED; retry
      // counts 0, 2 and 1 give conflicts 3 and exceptions true.
      boolean hasExceptions = taskRecords.stream().anyMatch(t -> t.retryCount() > 0);
      int conflicts = Math.toIntExact(taskRecords.stream().mapToLong(ChunkTaskRecord::retryCount).sum());
      this.operations
         .updatePhase(
            operation.operationId(),
            DeploymentOperationPhase.COMMITTING,
            hasExceptions ? DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS : DeploymentOperationPhase.COMPLETED
         );
      this.cleanup(operation.operationId());
      return new ManifestDeploymentRuntime.TickResult(operation.taskCount(), operation.taskCount(), conflicts, 0, 0, true, null);
   }

   /**
    * Releases every per-operation resource this class holds or asked for, including the task and
    * baseline stores' per-operation state; no phase is written.
    */
   private void cleanup(UUID operationId) {
      this.admission.releaseOperation(operationId);
      if (this.clearAreas != null) {
         this.clearAreas.releaseOperation(operationId);
      }
      this.validatedGraphs.remove(operationId);
      if (this.clearing != null) {
         this.clearing.suspend(operationId);
      }
      this.backends.remove(operationId);
      this.progressWatches.remove(operationId);
      this.firstPlacementLogged.remove(operationId);
      this.leases.releaseOperation(operationId);
      this.tasks.releaseOperation(operationId);
      if (this.scopeBaselines != null) {
         this.scopeBaselines.releaseOperation(operationId);
      }
   }

   /**
    * Clears the state of all operations at once, including the decoded-piece cache, and closes the
    * clearing runtime; the task and scope-baseline stores are not called.
    */
   public void close() {
      this.admission.clear();
      if (this.clearAreas != null) {
         this.clearAreas.clear();
      }
      if (this.clearing != null) {
         this.clearing.close();
      }
      this.validatedGraphs.clear();
      this.leases.clear();
      this.pieces.clear();
      this.backends.clear();
      this.progressWatches.clear();
      this.firstPlacementLogged.clear();
   }

   /**
    * Releases the same per-operation state as cleanup without changing the stored phase, so the
    * next tick revalidates and rebuilds the backend from the journal.
    */
   public void suspend(UUID operationId) {
      this.admission.releaseOperation(operationId);
      if (this.clearAreas != null) {
         this.clearAreas.releaseOperation(operationId);
      }
      this.validatedGraphs.remove(operationId);
      if (this.clearing != null) {
         this.clearing.suspend(operationId);
      }
      this.leases.releaseOperation(operationId);
      this.backends.remove(operationId);
      this.progressWatches.remove(operationId);
      this.firstPlacementLogged.remove(operationId);
      this.tasks.releaseOperation(operationId);
      if (this.scopeBaselines != null) {
         this.scopeBaselines.releaseOperation(operationId);
      }
   }

   /**
    * Diagnostic counts read from the lease manager and the piece cache.
    */
   public int activeLeases() {
      return this.leases.size();
   }

   public long leaseAcquisitions() {
      return this.leases.acquisitions();
   }

   public int decodedPieces() {
      return this.pieces.size();
   }

   private void observeBaseline(
      DeploymentOperationRecord operation,
      ScopeBaselineRecord baseline,
      boolean loaded
   ) {
      // Fingerprint of baseline progress: task index 2 at cursor 100 gives 31 * 2 + 100 = 162. Any
      // change to either value counts as progress and resets the timer.
      long fingerprint = 31L * baseline.taskIndex() + baseline.cursor();
      long now = System.nanoTime();
      ProgressWatch previous = this.progressWatches.get(operation.operationId());
      if (previous != null && previous.fingerprint == fingerprint) {
         // While nothing changes, a warning is logged at most once per 60 seconds; stalledSeconds
         // counts from the last change, not from the last warning.
         if (now - previous.lastWarningNanos < 60_000_000_000L) {
            return;
         }
         LOGGER.warn(
            "[PrefabManifest] No baseline progress: operation={} task={} chunk={} cursor={}/{} loaded={} leases={} stalledSeconds={}",
            operation.operationId(), baseline.taskIndex(), baseline.chunk(),
            baseline.cursor(), baseline.totalPositions(), loaded, this.leases.size(),
            (now - previous.lastProgressNanos) / 1_000_000_000L
         );
         this.progressWatches.put(operation.operationId(),
            new ProgressWatch(fingerprint, previous.lastProgressNanos, now));
      } else {
         this.progressWatches.put(operation.operationId(),
            new ProgressWatch(fingerprint, now, now));
      }
   }

   private void observeProgress(
      DeploymentOperationRecord operation,
      List<ChunkTaskRecord> current,
      int acquiredLeases
   ) {
      // Folds the operation phase and each task's phase, cursor and finalizeCursor into one
      // base-31 number; any change to these stored values counts as progress.
      long fingerprint = operation.phase().ordinal();
      for (ChunkTaskRecord task : current) {
         fingerprint = 31L * fingerprint + task.phase().ordinal();
         fingerprint = 31L * fingerprint + task.cursor();
         fingerprint = 31L * fingerprint + task.finalizeCursor();
      }
      long now = System.nanoTime();
      ProgressWatch previous = this.progressWatches.get(operation.operationId());
      if (previous != null && previous.fingerprint == fingerprint) {
         if (now - previous.lastWarningNanos < 60_000_000_000L) {
            return;
         }
         // The warning names the first non-terminal task in journal order. With none, nothing is
         // logged, but the warning timestamp is still advanced.
         ChunkTaskRecord blocked = current.stream()
            .filter(task -> !task.phase().terminal())
            .findFirst()
            .orElse(null);
         if (blocked != null) {
            LOGGER.warn(
               "Manifest operation {} has made no durable progress for {}s; phase={}, leases={}, task={} chunk={}, taskPhase={}, cursor={}, finalizeCursor={}, lastError={}",
               operation.operationId(), (now - previous.lastProgressNanos) / 1_000_000_000L,
               operation.phase(), acquiredLeases, blocked.taskIndex(), blocked.primaryChunk(),
               blocked.phase(), blocked.cursor(), blocked.finalizeCursor(), blocked.lastError()
            );
         }
         this.progressWatches.put(operation.operationId(),
            new ProgressWatch(fingerprint, previous.lastProgressNanos, now));
      } else {
         this.progressWatches.put(operation.operationId(),
            new ProgressWatch(fingerprint, now, now));
      }
   }

   /**
    * Phases whose tasks may already hold leases from earlier ticks and need them reacquired before
    * stepping.
    */
   private static boolean isActive(ChunkTaskPhase phase) {
      return phase == ChunkTaskPhase.SNAPSHOTTING
         || phase == ChunkTaskPhase.APPLYING
         || phase == ChunkTaskPhase.FINALIZING
         || phase == ChunkTaskPhase.BORDER_PENDING;
   }

   /**
    * Called once an operation reaches COMMITTING. A thrown IOException leaves the phase at
    * COMMITTING, so the commit is retried on a later tick.
    */
   @FunctionalInterface
   public interface OperationCommitter {
      void commit(DeploymentOperationRecord operation) throws IOException;
   }

   /**
    * conflicted is a sum of retry counts. blocksApplied also carries blocks removed during
    * CLEARING. permissionWait is empty when there is no wait. complete is true only after a commit
    * or for an operation already COMPLETED.
    */
   public record TickResult(
      int total, int sealed, int conflicted, int failed, int blocksApplied,
      boolean complete, ChunkPos advancedChunk, String permissionWait
   ) {
      public TickResult(int total, int sealed, int conflicted, int failed,
         int blocksApplied, boolean complete, ChunkPos advancedChunk) {
         this(total, sealed, conflicted, failed, blocksApplied, complete,
            advancedChunk, "");
      }
   }

   /**
    * Consulted on every tick of an ordinary operation past site admission, not just once.
    */
   @FunctionalInterface
   public interface PaymentCheck {
      boolean confirmed(DeploymentOperationRecord operation) throws IOException;
   }

   /**
    * lastProgressNanos marks when the fingerprint last changed; lastWarningNanos marks the last
    * warning, or that change if none followed.
    */
   private record ProgressWatch(long fingerprint, long lastProgressNanos, long lastWarningNanos) {
   }

   public interface VisualSink {
      /**
       * Both methods default to doing nothing, so NONE ignores every preview and placement.
       */
      VisualSink NONE = new VisualSink() {
      };

      default void preview(ServerLevel level, DeploymentOperationRecord operation, ChunkTaskRecord task, List<PlannedBlock> blocks) {
      }

      default void applied(ServerLevel level, DeploymentOperationRecord operation, ChunkTaskRecord task, List<PlannedBlock> blocks) {
      }
   }
}

/*
 * Runs unpaid construction admission checks for stored transactions in the CHECKING phase. Each
 * tick handles only the transaction at the head of an insertion-ordered queue and moves it to the
 * tail when it has to wait, so every queued transaction gets a turn. A check first asks the
 * manufacturing service whether to wait. It then builds or reuses a deployment plan from the
 * frozen manifest and placement, and runs one budgeted scanner step. One cached intent and plan,
 * the piece cache, the chunk leases and the scope baselines are shared across ticks, and they are
 * released whenever the checked transaction changes, waits, fails or is forgotten.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.ChunkLeaseManager;
import com.renvivel.goeticlegacy.common.prefab.job.ChunkTaskPlanner;
import com.renvivel.goeticlegacy.common.prefab.job.ChunkTaskRecord;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentAdmissionScanner;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.PieceNbtCache;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.slf4j.LoggerFactory;

public final class ConstructionAdmissionRuntime implements AutoCloseable {
   private final MinecraftServer server;
   private final PrefabJobRuntime runtime;
   private final ConstructionTransactionStore transactions;
   private final ScopeBaselineStore scopes;
   /**
    * Shared by every queued check; when it holds no leases after an unfinished step, tick moves
    * the transaction to the back of the queue.
    */
   private final ChunkLeaseManager leases = new ChunkLeaseManager(1);
   private final PieceNbtCache pieces = new PieceNbtCache(2);
   /**
    * Only the head is checked in a tick, and enrolling an id that is already queued leaves its
    * position unchanged.
    */
   private final LinkedHashSet<UUID> pending = new LinkedHashSet<>();
   /**
    * Copy of the transaction tag that cachedPlan was built from, compared with sameIntent so that
    * a changed Error alone never causes replanning.
    */
   private CompoundTag cachedIntent;
   private Plan cachedPlan;

   public ConstructionAdmissionRuntime(MinecraftServer server, PrefabJobRuntime runtime) {
      this.server = server;
      this.runtime = runtime;
      this.transactions = new ConstructionTransactionStore(runtime.worldRoot());
      this.scopes = new ScopeBaselineStore(runtime.worldRoot().resolve("data/goeticlegacy/prefab/construction_admission"));
   }

   /**
    * Builds the plan, which throws on an invalid header or a changed task count, and prepares
    * scope baselines for its tasks inside the transformed bounds. It then calls releaseOperation
    * for the same id, so this call leaves no operation held in the scope store.
    */
   public void prepare(CompoundTag tx) throws IOException {
      Plan plan = this.plan(tx);
      this.scopes.prepare(tx.m_128342_("Id"), plan.tasks(), StructureBounds.transformed(plan.operation().transform()));
      this.scopes.releaseOperation(tx.m_128342_("Id"));
   }

   public void enroll(UUID id) {
      this.pending.add(id);
   }

   /**
    * Clears the shared plan cache only when it belongs to this id, so forgetting another
    * transaction keeps the current plan.
    */
   public void forget(UUID id) {
      this.pending.remove(id);
      this.leases.releaseOperation(id);
      this.scopes.releaseOperation(id);
      if (this.cachedIntent != null && id.equals(this.cachedIntent.m_128342_("Id"))) {
         this.cachedIntent = null;
         this.cachedPlan = null;
         this.pieces.clear();
      }
   }

   /**
    * Does nothing when the queue is empty or the budget is zero or negative.
    */
   public void tick(int positionBudget, long deadlineNanos) {
      if (!this.pending.isEmpty() && positionBudget > 0) {
         UUID id = this.pending.iterator().next();

         try {
            CompoundTag tx = this.transactions.load(id);
            // A transaction that has vanished or left CHECKING is dropped quietly, without being
            // marked as failed.
            if (tx == null || !"CHECKING".equals(tx.m_128461_("Phase"))) {
               this.forget(id);
               return;
            }

            if (!ConstructionTransactionStore.validAdmission(tx)) {
               throw new IOException("Invalid unpaid admission header");
            }

            ServerPlayer player = this.server.m_6846_().m_11259_(tx.m_128342_("Actor"));
            String wait = ConstructionManufacturingService.admissionWait(player, tx);
            // A wait reason releases every hold and records the reason; the transaction stays
            // queued only if it is still the current check.
            if (!wait.isEmpty()) {
               this.waitFor(tx, wait);
               if (this.currentCheck(tx)) {
                  this.rotate(id);
                  return;
               }

               this.forget(id);
               return;
            }

            // Reloads the stored transaction, so a check that was dequeued, moved out of CHECKING
            // or edited outside Error is dropped before any planning.
            if (!this.currentCheck(tx)) {
               this.forget(id);
               return;
            }

            // Replans only when the intent differs; releaseCached first frees the previous
            // transaction's leases and scopes.
            if (this.cachedIntent == null || !sameIntent(this.cachedIntent, tx)) {
               this.releaseCached();
               this.cachedPlan = this.plan(tx);
               this.cachedIntent = tx.m_6426_();
            }

            // The scanner is limited by both the position budget and the deadline, so one step may
            // cover only part of the plan.
            DeploymentAdmissionScanner.Step step = DeploymentAdmissionScanner.step(
               player.m_284548_(), this.cachedPlan.operation(), this.cachedPlan.tasks(), this.scopes, this.runtime.blobs(), this.pieces, this.leases, positionBudget, deadlineNanos
            );
            // Checked again after the scan, because the stored transaction may have changed while
            // the step ran.
            if (!this.currentCheck(tx)) {
               this.forget(id);
               return;
            }

            // A finished scan ends the check only when the reservation succeeds; otherwise the
            // plan is dropped and the transaction is retried later from a fresh plan.
            if (step.complete()) {
               if (ConstructionManufacturingService.reserveChecked(player, tx)) {
                  this.forget(id);
               } else {
                  this.releaseCached();
                  this.rotate(id);
               }
            } else if (!step.waitReason().isEmpty()) {
               this.waitFor(tx, step.waitReason());
               this.rotate(id);
            } else if (this.leases.size() == 0) {
               this.rotate(id);
            }
         } catch (IOException | RuntimeException failure) {
            this.forget(id);

            try {
               CompoundTag current = this.transactions.load(id);
               if (current != null && "CHECKING".equals(current.m_128461_("Phase"))) {
                  current.m_128359_("Phase", "CHECK_FAILED");
                  current.m_128359_("Error", failure.toString());
                  this.transactions.save(current);
               }
            } catch (IOException retained) {
               failure.addSuppressed(retained);
            }

            LoggerFactory.getLogger(ConstructionAdmissionRuntime.class).warn("[PrefabConstruction] unpaid admission stopped: tx={}", id, failure);
         }
      }
   }

   /**
    * Writes the reason only when it differs from the stored Error, which avoids a save on every
    * tick while the same wait persists.
    */
   private void waitFor(CompoundTag tx, String reason) throws IOException {
      UUID id = tx.m_128342_("Id");
      this.leases.releaseOperation(id);
      this.scopes.releaseOperation(id);
      this.releaseCached();
      if (!reason.equals(tx.m_128461_("Error"))) {
         CompoundTag current = this.transactions.load(id);
         if (current != null && "CHECKING".equals(current.m_128461_("Phase"))) {
            current.m_128359_("Error", reason);
            this.transactions.save(current);
         }
      }
   }

   /**
    * Returns false for an id that was forgotten earlier in this tick.
    */
   private boolean currentCheck(CompoundTag checked) throws IOException {
      UUID id = checked.m_128342_("Id");
      if (!this.pending.contains(id)) {
         return false;
      }

      CompoundTag current = this.transactions.load(id);
      return current != null && "CHECKING".equals(current.m_128461_("Phase")) && sameIntent(checked, current);
   }

   /**
    * Removing before adding is needed because re-adding an existing element to a LinkedHashSet
    * keeps its old position.
    */
   private void rotate(UUID id) {
      this.pending.remove(id);
      this.pending.add(id);
   }

   private void releaseCached() {
      if (this.cachedIntent != null) {
         UUID id = this.cachedIntent.m_128342_("Id");
         this.leases.releaseOperation(id);
         this.scopes.releaseOperation(id);
      }

      this.cachedIntent = null;
      this.cachedPlan = null;
      this.pieces.clear();
   }

   /**
    * Works on copies so that removing Error never changes the callers' tags.
    */
   private static boolean sameIntent(CompoundTag a, CompoundTag b) {
      CompoundTag left = a.m_6426_();
      CompoundTag right = b.m_6426_();
      left.m_128473_("Error");
      right.m_128473_("Error");
      return left.equals(right);
   }

   /**
    * Rebuilds the plan from the frozen fields: the manifest is loaded by reference and the
    * transform is centred on Target using the stored Rotation and Mirror.
    */
   private Plan plan(CompoundTag tx) throws IOException {
      if (!ConstructionTransactionStore.validAdmission(tx)) {
         throw new IOException("Invalid frozen manufacturing admission");
      }

      UUID id = tx.m_128342_("Id");
      StructureRef.Manifest ref = new StructureRef.Manifest(tx.m_128461_("Manifest"));
      StructureManifest manifest = new StructureBundleImporter(this.runtime.blobs()).load(ref);
      StructureTransform transform = StructureTransform.centered(
         BlockPos.m_122022_(tx.m_128454_("Target")),
         Rotation.valueOf(tx.m_128461_("Rotation")),
         Rotation.NONE,
         Mirror.valueOf(tx.m_128461_("Mirror")),
         manifest.size()
      );
      List<ChunkTaskRecord> tasks;
      try {
         // Blob read errors are wrapped so they can pass through the lambda, and they are
         // unwrapped below so callers still see an IOException.
         tasks = ChunkTaskPlanner.planExact(id, manifest, transform, blob -> {
            try {
               return this.runtime.blobs().get(blob);
            } catch (IOException readFailure) {
               throw new UncheckedIOException(readFailure);
            }
         }, true);
      } catch (UncheckedIOException failure) {
         throw failure.getCause();
      }

      // The plan must match the frozen graph: if AdmissionTaskCount is 12 and the planner now
      // yields 13 tasks, an IOException is thrown and tick marks the transaction CHECK_FAILED.
      if (tasks.size() != tx.m_128451_("AdmissionTaskCount")) {
         throw new IOException("Manufacturing admission graph changed");
      }

      // The transaction id also serves as this operation's id and as the id passed to the
      // settlement, which is built with an amount of 0.
      DeploymentOperationRecord operation = new DeploymentOperationRecord(
         id,
         "construction-admission/" + id,
         tx.m_128342_("Blueprint"),
         tx.m_128342_("Actor"),
         ResourceLocation.parse(tx.m_128461_("Dimension")),
         ref,
         transform,
         id,
         tasks.size(),
         tx.m_128454_("BlueprintRevision"),
         DeploymentOperationPhase.BASELINING,
         new SoulSettlement(id, 0),
         false,
         BlockPlacementPolicy.valueOf(tx.m_128461_("PlacementPolicy")),
         "silent",
         new JobExecutionProfile(tx.m_128451_("Interval"), tx.m_128457_("Multiplier"), tx.m_128471_("Effects")),
         true,
         PrefabVisualTier.LIGHT
      );
      return new Plan(operation, tasks);
   }

   @Override
   public void close() {
      // Iterates over a copy because forget removes entries from pending.
      for (UUID id : List.copyOf(this.pending)) {
         this.forget(id);
      }

      this.releaseCached();
      this.leases.clear();
      this.pieces.clear();
   }

   /**
    * Pairs the operation record with the exact task list it was planned with.
    */
   private record Plan(DeploymentOperationRecord operation, List<ChunkTaskRecord> tasks) {
   }
}

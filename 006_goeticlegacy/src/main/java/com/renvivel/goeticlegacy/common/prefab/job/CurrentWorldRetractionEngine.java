/*
 * Removes a prefab from the live world in resumable, budgeted steps, one chunk task at a time, and
 * records what was removed so it can be rebuilt as a structure manifest. Each step reads a
 * CaptureChunkTaskRecord, does one bounded slice of work for its phase, saves the updated record
 * and returns it. Discovery writes candidate parts to the blob store. Authorization slices them
 * into a pending part, and removal swaps those blocks for placeholder blocks and saves the placed
 * part. Cleanup turns placeholders into air. Once tasks are done, buildManifest converts their
 * included parts into prefab-local structure pieces.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureManifestCodec;
import com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.common.prefab.structure.WorldSnapshotHelper;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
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
 * Holds no per-task progress of its own; every step saves the record it produced through the task
 * store, so the next step resumes from the last saved record.
 */
public final class CurrentWorldRetractionEngine {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(CurrentWorldRetractionEngine.class);

    /**
     * Caps how many leftover placeholder positions the audit warning prints; the residual count
     * itself is not capped.
     */
    private static final int RESIDUAL_SAMPLE_LIMIT = 8;
    /**
     * Removed from captured entity NBT so a stored entity keeps no identity, passengers, motion or
     * live combat state; its position is kept separately as worldPos.
     */
    private static final Set<String> ENTITY_STRIP_TAGS = Set.of("Pos", "UUID", "Motion",
            "FallDistance", "Fire", "OnGround", "Passengers", "Leash", "HurtByTimestamp",
            "HurtTime", "DeathTime", "AbsorptionAmount", "Attributes", "ActiveEffects", "Brain");

    /**
     * Capture task records; each phase method saves its updated record here before returning.
     */
    private final CaptureChunkTaskStore tasks;
    /**
     * Pre-deployment block baselines, looked up by deployment operation id and task index during
     * discovery.
     */
    private final ScopeBaselineStore baselines;
    /**
     * Holds every capture part, pending part, placed part, structure piece and manifest this
     * engine writes, and the deployed manifest it reads.
     */
    private final StructureBlobStore blobs;
    /**
     * Piece content cache; on a miss it is given blobs::get to load the piece NBT.
     */
    private final PieceNbtCache pieces;
    /**
     * Deployment-side chunk tasks, used to find which manifest pieces were planned for a given
     * chunk.
     */
    private final ChunkTaskStore deploymentTasks;

    public CurrentWorldRetractionEngine(CaptureChunkTaskStore tasks, ScopeBaselineStore baselines,
            StructureBlobStore blobs, PieceNbtCache pieces, ChunkTaskStore deploymentTasks) {
        this.tasks = tasks; this.baselines = baselines; this.blobs = blobs; this.pieces = pieces;
        this.deploymentTasks = deploymentTasks;
    }

    /**
     * Dispatches on the task phase. Discovery counts positions, so one budget unit buys 512
     * positions: a budget of 3 scans up to 1536 positions, still bounded by the time deadline.
     * Math.max(1, …) keeps a zero or negative budget advancing by at least one unit.
     */
    public StepResult step(ServerLevel level, DeploymentOperationRecord deploy,
            CaptureChunkTaskRecord task, int budget) throws IOException {
        return switch (task.phase()) {
            case DISCOVERING -> discover(level, deploy, task, Math.max(1, budget * 512));
            case REMOVING -> authorize(task, Math.max(1, budget));
            case REMOVE_PENDING -> removePending(level, task);
            case CLEANING -> clean(level, task, Math.max(1, budget));
            case DONE -> new StepResult(task, 0);
        };
    }

    /**
     * Same phase machine as step, except discovery keeps every breakable block, because no
     * deployment plan or baseline exists to separate prefab blocks from others.
     */
    public StepResult stepCreate(ServerLevel level, CaptureChunkTaskRecord task, int budget)
            throws IOException {
        return switch (task.phase()) {
            // Create has no baseline, so every block in the full volume is in scope.
            case DISCOVERING -> discoverAll(level, task, Math.max(1, budget * 512));
            case REMOVING -> authorize(task, Math.max(1, budget));
            case REMOVE_PENDING -> removePending(level, task);
            case CLEANING -> clean(level, task, Math.max(1, budget));
            case DONE -> new StepResult(task, 0);
        };
    }

    // Capture every non-air, breakable block of the volume into the capture part.
    private StepResult discoverAll(ServerLevel level, CaptureChunkTaskRecord task,
            int positionBudget) throws IOException {
        // cursor is the linear index where this task's scan stopped last time; end tracks one past
        // the last index actually examined.
        int cursor = task.scanCursor(), end = cursor;
        long deadline = scanDeadline();
        List<Entry> owned = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Never scans past the task volume, so the last step may cover fewer positions than the
        // budget allows.
        int limit = Math.min(task.totalPositions(), cursor + positionBudget);
        // The index <= cursor clause lets the first position run even when the deadline has
        // already passed, so each call advances at least one position while any remain.
        for (int index = cursor; index < limit
                && (index <= cursor || System.nanoTime() < deadline); index++) {
            setPosition(task, index, pos);
            BlockState current = level.m_8055_(pos);
            end = index + 1;
            // Air and unbreakable positions are skipped but still counted in end, so they are not
            // rescanned.
            if (current.m_60795_() || current.m_60800_(level, pos) < 0f) continue;
            owned.add(new Entry(pos.m_7949_(), current, saveBlockEntity(level, pos)));
        }
        // Keeps the scan cursor moving by at least one position whenever positions remain, so a
        // step never saves an unchanged cursor.
        if (end == cursor && cursor < limit) {
            end = cursor + 1;
        }
        // Only the first discovery step of a task captures the entities in its volume.
        List<CapturedEntity> owned_entities = cursor == 0
                ? captureEntities(level, task.bounds()) : List.of();
        // A null part means this slice found nothing; discovered still records the new cursor so
        // the scan moves on.
        StructureRef.Blob part = owned.isEmpty() && owned_entities.isEmpty() ? null
                : blobs.put(writeCapture(owned, owned_entities));
        CaptureChunkTaskRecord updated = task.discovered(part, end);
        tasks.save(updated);
        return new StepResult(updated, 0);
    }

    private StepResult discover(ServerLevel level, DeploymentOperationRecord deploy,
            CaptureChunkTaskRecord task, int positionBudget) throws IOException {
        // Maps each world position this deployment planned inside the chunk to its planned state;
        // empty when no deployment task covers the chunk.
        Map<BlockPos, BlockState> deployed = deployedStates(level, deploy, task.chunk());
        ScopeBaselineRecord baseline = baselines.load(deploy.operationId(), task.taskIndex());
        // Without a complete baseline only the deployed-state ownership claims apply.
        boolean exactBaseline = baseline != null && baseline.complete();
        // An incomplete or missing baseline yields an empty map, so baseState below falls back to
        // air for every position.
        Map<BlockPos, BlockState> before = exactBaseline
                ? baselineStates(level, baseline) : Map.of();
        int cursor = task.scanCursor(), end = cursor;
        long deadline = scanDeadline();
        List<Entry> owned = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int limit = Math.min(task.totalPositions(), cursor + positionBudget);
        for (int index = cursor; index < limit && (index <= cursor || System.nanoTime() < deadline);
                index++) {
            setPosition(task, index, pos);
            BlockPos immutable = pos.m_7949_();
            BlockState current = level.m_8055_(pos);
            end = index + 1;
            if (current.m_60795_()) continue;
            BlockState deployedState = deployed.get(immutable);
            // Positions absent from the baseline are treated as having been air before deployment.
            BlockState baseState = before.getOrDefault(immutable, Blocks.f_50016_.m_49966_());
            boolean clear;
            // With a full baseline, a block is removed if it still equals the planned prefab state
            // or if it differs from the baseline. Example: baseline stone, planned oak planks, now
            // oak planks clears; now stone again is kept; baseline air, no planned block, now dirt
            // clears because it differs from air.
            if (exactBaseline) {
                boolean current_matches_prefab = deployedState != null
                        && current.equals(deployedState);
                boolean changed_before_deploy = !current.equals(baseState);
                clear = current_matches_prefab || changed_before_deploy;
            } else {
                // Without a full baseline, any non-air block at a planned position is claimed,
                // whatever it now is.
                clear = deployedState != null;
            }
            // Unbreakable blocks are never captured, even when they match the prefab.
            if (!clear || current.m_60800_(level, pos) < 0f) continue;
            CompoundTag be = saveBlockEntity(level, pos);
            owned.add(new Entry(immutable, current, be));
        }
        if (end == cursor && cursor < limit) {
            end = cursor + 1;
        }
        // Only the first discovery step of a task captures the entities in its volume.
        List<CapturedEntity> owned_entities = cursor == 0
                ? captureEntities(level, task.bounds()) : List.of();
        StructureRef.Blob part = owned.isEmpty() && owned_entities.isEmpty()
                ? null : blobs.put(writeCapture(owned, owned_entities));
        CaptureChunkTaskRecord updated = task.discovered(part, end);
        tasks.save(updated);
        return new StepResult(updated, 0);
    }

    /**
     * Moves removal forward by staging the next slice of at most budget entries from the current
     * candidate part as a pending part. removePending then acts on that slice and advances the
     * candidate cursors.
     */
    private StepResult authorize(CaptureChunkTaskRecord task, int budget) throws IOException {
        // Every candidate part is consumed: record the end of the candidate list with no placed
        // part and zero skips, and save.
        if (task.candidatePartIndex() >= task.candidateParts().size()) {
            CaptureChunkTaskRecord updated = task.removed(null, task.candidateParts().size(), 0, 0);
            tasks.save(updated);
            return new StepResult(updated, 0);
        }
        // Both entries and entities are read from the same candidate part, so a missing part blob
        // fails here with an IOException.
        List<Entry> candidates = readEntries(task.candidateParts().get(task.candidatePartIndex()));
        List<CapturedEntity> owned_entities =
                readEntities(task.candidateParts().get(task.candidatePartIndex()));
        // Clamped so a stored entry index past the part's end cannot make subList fail.
        int index = Math.min(task.candidateEntryIndex(), candidates.size());
        // The entities of a capture part travel with the part's first slice.
        if (index >= candidates.size() && (owned_entities.isEmpty()
                || task.candidateEntryIndex() > 0)) {
            // The part is exhausted, or it was empty with no entities, so skip to the next part
            // with the entry cursor reset.
            CaptureChunkTaskRecord updated =
                    task.removed(null, task.candidatePartIndex() + 1, 0, 0);
            tasks.save(updated);
            return new StepResult(updated, 0);
        }
        // Example: 10 candidates, entry index 8, budget 4 gives end 10, so the pending slice holds
        // the last 2 entries.
        int end = Math.min(candidates.size(), index + budget);
        List<Entry> slice = candidates.subList(index, end);
        // Entities ride only with the slice that starts at index 0, so they are discarded once per
        // part even when the part spans many slices.
        StructureRef.Blob pending = blobs.put(writeCapture(slice,
                index == 0 ? owned_entities : List.of()));
        // The pending part is saved before any world change, so removePending can always find the
        // exact slice it must apply.
        CaptureChunkTaskRecord updated = task.pending(pending);
        tasks.save(updated);
        return new StepResult(updated, 0);
    }

    /**
     * Applies the staged pending slice to the world, re-checking each block against its capture
     * before replacing it with the placeholder. It then discards the captured entities that still
     * exist, saves the placed part and moves the candidate cursor past the slice.
     */
    private StepResult removePending(ServerLevel level, CaptureChunkTaskRecord task)
            throws IOException {
        // This phase needs the pending part that authorize stored; a record without one fails fast
        // here.
        List<Entry> pending = readEntries(Objects.requireNonNull(task.pendingPart()));
        List<CapturedEntity> pending_entities = readEntities(Objects.requireNonNull(task.pendingPart()));
        List<Entry> placed = new ArrayList<>();
        int skipped = 0, mutated = 0, already_placeholder = 0,
                already_air = 0, quarantine_failed = 0, mutation_failed = 0;
        // The placeholder is compared by block type only, so any state of the placeholder block
        // counts as already installed.
        BlockState sentinel =
                ModBlocks.RETRACT_PLACEHOLDER.get().m_49966_();
        for (Entry entry : pending) {
            BlockState live = level.m_8055_(entry.pos());
            // A placeholder left by an earlier, interrupted attempt counts as placed without
            // writing again, which keeps the phase repeatable.
            if (live.m_60734_() == sentinel.m_60734_()) {
                already_placeholder++;
                placed.add(entry);
                continue;
            }
            // Remove only when the block still matches the capture and either its block
            // entity is unchanged or a neighboring placeholder is already installed.
            boolean cascade_dependency = hasAdjacentPlaceholder(level, entry.pos(), sentinel);
            // Compares block types only, so a block whose properties changed since capture, such
            // as facing or waterlogging, still counts as the same block.
            boolean same_block = live.m_60734_() == entry.state().m_60734_();
            boolean same_block_entity = sameBlockEntity(level, entry);
            // No replay placeholder case arises here: that path is handled above, so false is
            // passed for it.
            if (!authorizeRemoval(same_block, same_block_entity, cascade_dependency,
                    live.m_60795_(), false)) {
                skipped++; continue;
            }
            if (live.m_60795_()) {
                // Already cleared; kept only because a neighboring placeholder exists.
                already_air++;
                placed.add(entry);
                continue;
            }
            // Quarantine the block entity before replacing the block.
            if (entry.blockEntity() != null) {
                try {
                    WorldSnapshotHelper.quarantineBlockEntity(level, entry.pos());
                } catch (RuntimeException exception) {
                    quarantine_failed++; skipped++;
                    LOGGER.warn("Prefab retraction could not quarantine a block entity: "
                            + "retraction={}, task={}, chunk={}, pos={}, capturedState={}, "
                            + "currentState={}",
                            task.operationId(), task.taskIndex(), task.chunk(), entry.pos(),
                            entry.state(), live, exception);
                    continue;
                }
            }
            // The mutation expects the captured state and writes the placeholder; any conflict the
            // mutator reports leaves the block counted as skipped.
            PrefabWorldMutator.BatchResult changed = PrefabWorldMutator.apply(level,
                    task.operationId(), List.of(new PrefabWorldMutator.BlockMutation(entry.pos(),
                    entry.state(), sentinel, null)));
            if (changed.successful()) {
                placed.add(entry); mutated++;
            } else {
                mutation_failed++; skipped++;
                LOGGER.warn("Prefab retraction failed to install placeholder: retraction={}, "
                        + "task={}, chunk={}, pos={}, capturedState={}, currentState={}, "
                        + "conflicts={}",
                        task.operationId(), task.taskIndex(), task.chunk(), entry.pos(),
                        entry.state(), level.m_8055_(entry.pos()), changed.conflicts());
            }
        }
        // Captured entities that still exist are discarded outright.
        List<CapturedEntity> placed_entities = new ArrayList<>();
        // Entities are found by their captured UUID; one that no longer exists adds to skipped and
        // is not reported as removed.
        for (CapturedEntity captured : pending_entities) {
            Entity live = level.m_8791_(captured.sourceId());
            if (live == null) {
                skipped++; continue;
            }
            placed_entities.add(captured);
            live.m_146870_();
            mutated++;
        }
        // The placed part holds placeholders already present, air kept next to a placeholder, and
        // new installs, plus discarded entities; it is null when none of these occurred.
        StructureRef.Blob placed_part = placed.isEmpty() && placed_entities.isEmpty() ? null
                : blobs.put(writeCapture(placed, placed_entities));
        // The candidate part is re-read only to learn its length for the cursor advance below.
        List<Entry> candidate_entries = readEntries(
                task.candidateParts().get(task.candidatePartIndex()));
        // Advances by the whole slice, skipped entries included. Example: a 10-entry part with
        // entry index 8 and a 2-entry slice reaches 10, so the cursor rolls to the next part at
        // entry 0.
        int next_index = task.candidateEntryIndex() + pending.size();
        int next_part = task.candidatePartIndex();
        if (next_index >= candidate_entries.size()) {
            next_part++; next_index = 0;
        }
        // The skipped count goes to the record; mutated counts only new placeholder installs and
        // entity discards.
        CaptureChunkTaskRecord updated = task.removed(placed_part, next_part, next_index, skipped);
        tasks.save(updated);
        LOGGER.debug("Prefab retraction removal batch: retraction={}, task={}, chunk={}, "
                + "candidate={}:{}, pendingBlocks={}, pendingEntities={}, installedPlaceholders={}, "
                + "alreadyPlaceholders={}, adjacentAir={}, includedBlocks={}, skipped={}, "
                + "quarantineFailures={}, mutationFailures={}, nextPhase={}, nextCandidate={}:{}",
                task.operationId(), task.taskIndex(), task.chunk(), task.candidatePartIndex(),
                task.candidateEntryIndex(), pending.size(), pending_entities.size(), mutated,
                already_placeholder, already_air, placed.size(), skipped, quarantine_failed,
                mutation_failed, updated.phase(), updated.candidatePartIndex(),
                updated.candidateEntryIndex());
        // Reported removals cover every placed entry, including ones that were already
        // placeholders or air, but not entities.
        List<CommittedRemovedBlock> removed = placed.stream()
                .map(entry -> new CommittedRemovedBlock(entry.pos(), entry.state())).toList();
        return new StepResult(updated, mutated, removed);
    }

    // A placeholder is always accepted; an air position only next to a placeholder; any
    // other block only if it is the captured block and its block entity is unchanged or
    // a placeholder is adjacent.
    static boolean authorizeRemoval(
            boolean sameBlock,
            boolean sameBlockEntity,
            boolean adjacentOwnedMutation,
            boolean clearedPosition,
            boolean replayPlaceholder) {
        // Replayed placeholders are accepted unconditionally, before any other check.
        if (replayPlaceholder) return true;
        // Air is accepted only when an adjacent placeholder shows that a neighboring removal
        // already belongs to this retraction.
        if (clearedPosition) return adjacentOwnedMutation;
        // Example: same block but changed block entity with no placeholder next to it gives false;
        // the same block with a placeholder beside it gives true; a different block always gives
        // false.
        return sameBlock && (sameBlockEntity || adjacentOwnedMutation);
    }

    private static boolean hasAdjacentPlaceholder(ServerLevel level, BlockPos position,
            BlockState sentinel) {
        // Checks all six face neighbors; edges and corners are not checked.
        for (Direction direction : Direction.values()) {
            if (level.m_8055_(position.m_121945_(direction)).m_60734_() == sentinel.m_60734_())
                return true;
        }
        return false;
    }

    /**
     * Turns placeholders back into air for a slice of at most budget entries of the current
     * included part, then advances the cleanup cursor. When the record reports DONE, it runs an
     * audit of the whole task.
     */
    private StepResult clean(ServerLevel level, CaptureChunkTaskRecord task, int budget)
            throws IOException {
        // All included parts are processed; saving cleaned at the part count with entry 0 records
        // the end of cleanup.
        if (task.cleanupPartIndex() >= task.includedParts().size()) {
            CaptureChunkTaskRecord updated =
                    task.cleaned(task.includedParts().size(), 0);
            tasks.save(updated);
            return new StepResult(updated, 0);
        }
        List<Entry> entries = readEntries(task.includedParts().get(task.cleanupPartIndex()));
        // start is clamped to the part length, so a stale entry index yields an empty range that
        // simply moves on to the next part.
        int start = Math.min(task.cleanupEntryIndex(), entries.size());
        int end = Math.min(entries.size(), start + budget);
        int cleared = 0, already_air = 0, foreign = 0, mutation_failed = 0;
        BlockState sentinel = ModBlocks.RETRACT_PLACEHOLDER.get().m_49966_();
        for (int index = start; index < end; index++) {
            Entry entry = entries.get(index); BlockState live = level.m_8055_(entry.pos());
            if (live.m_60795_()) {
                // Idempotent replay state, not a skipped replacement obligation.
                already_air++;
            } else if (live.m_60734_() == sentinel.m_60734_()) {
                // The write expects the placeholder and produces air; a conflicting state makes
                // the mutator report failure, not overwrite.
                PrefabWorldMutator.BatchResult changed = PrefabWorldMutator.apply(level,
                        task.operationId(), List.of(new PrefabWorldMutator.BlockMutation(
                        entry.pos(), sentinel, Blocks.f_50016_.m_49966_(), null)));
                if (changed.successful()) {
                    cleared++;
                } else {
                    // The cursor still advances so a failed write cannot block the phase.
                    mutation_failed++;
                    LOGGER.warn("Prefab retraction placeholder cleanup failed and the durable cursor "
                            + "will still advance: retraction={}, task={}, chunk={}, cleanup={}:{}, "
                            + "entryIndex={}, pos={}, currentState={}, conflicts={}",
                            task.operationId(), task.taskIndex(), task.chunk(), task.cleanupPartIndex(),
                            task.cleanupEntryIndex(), index, entry.pos(),
                            level.m_8055_(entry.pos()), changed.conflicts());
                }
            } else {
                // Never overwrite a block that replaced the placeholder.
                foreign++;
            }
        }
        // Example: 7 entries, start 4, budget 5 gives end 7, so cleanup moves to the next part at
        // entry 0.
        int next_entry = end, next_part = task.cleanupPartIndex();
        if (next_entry >= entries.size()) {
            next_part++;
            next_entry = 0;
        }
        CaptureChunkTaskRecord updated = task.cleaned(next_part, next_entry);
        tasks.save(updated);
        LOGGER.debug("Prefab retraction cleanup batch: retraction={}, task={}, chunk={}, "
                + "cleanup={}:{}, range=[{},{}), cleared={}, alreadyAir={}, foreignState={}, "
                + "failedWrites={}, nextPhase={}, nextCleanup={}:{}",
                task.operationId(), task.taskIndex(), task.chunk(), task.cleanupPartIndex(),
                task.cleanupEntryIndex(), start, end, cleared, already_air, foreign,
                mutation_failed, updated.phase(), updated.cleanupPartIndex(),
                updated.cleanupEntryIndex());
        // The audit runs only on the step whose saved record is DONE, not on the earlier cleanup
        // batches.
        if (updated.phase() == CaptureChunkPhase.DONE) {
            logPlaceholderAudit(level, updated);
        }
        return new StepResult(updated, cleared);
    }

    private void logPlaceholderAudit(ServerLevel level, CaptureChunkTaskRecord task)
            throws IOException {
        // Rescans every included part after cleanup and counts positions that still hold a
        // placeholder; it logs only and changes nothing.
        int audited = 0, residual = 0;
        List<BlockPos> samples = new ArrayList<>();
        Set<BlockPos> positions = new HashSet<>();
        Block sentinel =
                ModBlocks.RETRACT_PLACEHOLDER.get();
        for (StructureRef.Blob part : task.includedParts()) {
            for (Entry entry : readEntries(part)) {
                // A position listed in several parts is audited once, so audited counts distinct
                // positions.
                if (!positions.add(entry.pos())) continue;
                audited++;
                // Matching is by block type, the same test the removal and cleanup phases use.
                if (level.m_8055_(entry.pos()).m_60734_() != sentinel) continue;
                residual++;
                if (samples.size() < RESIDUAL_SAMPLE_LIMIT) samples.add(entry.pos());
            }
        }
        if (residual == 0) {
            LOGGER.info("Prefab retraction task placeholder audit passed: retraction={}, "
                    + "task={}, chunk={}, auditedPositions={}, includedParts={}, skippedSafe={}",
                    task.operationId(), task.taskIndex(), task.chunk(), audited,
                    task.includedParts().size(), task.skippedSafe());
        } else {
            LOGGER.warn("Prefab retraction task reached DONE with server-side placeholders remaining: "
                    + "retraction={}, task={}, chunk={}, residual={}, auditedPositions={}, "
                    + "samplePositions={}, includedParts={}, skippedSafe={}",
                    task.operationId(), task.taskIndex(), task.chunk(), residual, audited,
                    samples, task.includedParts().size(), task.skippedSafe());
        }
    }

    /**
     * Uses the deployment's transform to map captured world positions back into prefab-local
     * coordinates.
     */
    public StructureRef.Manifest buildManifest(DeploymentOperationRecord deploy,
            List<CaptureChunkTaskRecord> done) throws IOException {
        return buildManifest(deploy.transform(), done);
    }

    private StructureRef.Manifest buildManifest(StructureTransform transform,
            List<CaptureChunkTaskRecord> done) throws IOException {
        // next numbers only the pieces actually emitted, so tasks without content leave no gaps in
        // piece indexes.
        List<StructurePiece> outputs = new ArrayList<>(); int next = 0;
        for (CaptureChunkTaskRecord task : done) {
            List<Entry> worldEntries = new ArrayList<>();
            List<CapturedEntity> worldEntities = new ArrayList<>();
            // All included parts of one task are merged into one piece.
            for (StructureRef.Blob part : task.includedParts()) {
                worldEntries.addAll(readEntries(part));
                worldEntities.addAll(readEntities(part));
            }
            // Skips a task with no content before any coordinate work.
            if (worldEntries.isEmpty() && worldEntities.isEmpty()) continue;
            List<LocalEntry> entries = new ArrayList<>(); BlockPos min = null, max = null;
            for (Entry entry : worldEntries) {
                // Blocks whose inverse-transformed position falls outside the source size are
                // dropped, so the new pieces never extend past the source volume.
                BlockPos local = transform.inverseTransformBlock(entry.pos());
                if (local.m_123341_() < 0 || local.m_123342_() < 0 || local.m_123343_() < 0
                        || local.m_123341_() >= transform.sourceSize().m_123341_()
                        || local.m_123342_() >= transform.sourceSize().m_123342_()
                        || local.m_123343_() >= transform.sourceSize().m_123343_()) continue;
                // The state is turned back with the inverse transform, so rotated or mirrored
                // properties are stored in source orientation.
                BlockState inverse = transform.inverseTransformState(entry.state());
                entries.add(new LocalEntry(local, inverse, entry.blockEntity()));
                // min and max grow into the tight box around all kept blocks and, below, all
                // entity floor positions.
                min = min == null ? local : new BlockPos(Math.min(min.m_123341_(), local.m_123341_()),
                        Math.min(min.m_123342_(), local.m_123342_()), Math.min(min.m_123343_(), local.m_123343_()));
                max = max == null ? local : new BlockPos(Math.max(max.m_123341_(), local.m_123341_()),
                        Math.max(max.m_123342_(), local.m_123342_()), Math.max(max.m_123343_(), local.m_123343_()));
            }
            List<LocalEntity> local_entities = new ArrayList<>();
            for (CapturedEntity entity : worldEntities) {
                // The tag is copied before editing, so the captured part's NBT is not changed.
                Vec3 local = transform.inverseTransformPoint(entity.worldPos());
                CompoundTag tag = entity.nbt().m_6426_();
                // Only the first element of a float list named Rotation is rewritten, with yaw
                // mapped back by the inverse transform; pitch stays unchanged.
                if (tag.m_128425_("Rotation", 9)) {
                    ListTag rotation = tag.m_128437_("Rotation", 5);
                    if (!rotation.isEmpty()) {
                        rotation.set(0, FloatTag.m_128566_(transform.inverseTransformYaw(
                                rotation.m_128775_(0))));
                    }
                }
                // An entity's block-floor position widens the bounds, so it lands inside the
                // piece's size.
                BlockPos floor = BlockPos.m_274446_(local);
                min = min == null ? floor : new BlockPos(Math.min(min.m_123341_(), floor.m_123341_()),
                        Math.min(min.m_123342_(), floor.m_123342_()), Math.min(min.m_123343_(), floor.m_123343_()));
                max = max == null ? floor : new BlockPos(Math.max(max.m_123341_(), floor.m_123341_()),
                        Math.max(max.m_123342_(), floor.m_123342_()), Math.max(max.m_123343_(), floor.m_123343_()));
                local_entities.add(new LocalEntity(local, tag));
            }
            // Also covers tasks whose blocks all fell outside the source size and had no entities.
            if (entries.isEmpty() && local_entities.isEmpty()) continue;
            // Size is inclusive on both ends. Example: min (2,0,3) and max (5,2,3) give size
            // (4,3,1) with origin (2,0,3).
            BlockPos origin = min; Vec3i size = new Vec3i(max.m_123341_() - min.m_123341_() + 1, max.m_123342_() - min.m_123342_() + 1, max.m_123343_() - min.m_123343_() + 1);
            CompoundTag content = writeStructure(entries, local_entities, origin, size);
            StructureRef.Blob ref = blobs.put(content);
            // Counts the entries that carry block entity NBT, for the piece's block entity count.
            int blockEntities = (int) entries.stream().filter(entry -> entry.blockEntity() != null).count();
            outputs.add(new StructurePiece(next++, origin, size, ref, entries.size(), blockEntities, local_entities.size()));
        }
        // The manifest keeps the transform's source size, not the union of piece bounds.
        StructureManifest manifest = new StructureManifest(1, transform.sourceSize(), outputs);
        StructureRef.Blob ref = blobs.put(StructureManifestCodec.write(manifest));
        return new StructureRef.Manifest(ref.blobId());
    }

    /**
     * Create operations have no deployment record, so the caller supplies the transform directly.
     */
    public StructureRef.Manifest buildCreateManifest(StructureTransform transform,
            List<CaptureChunkTaskRecord> done) throws IOException {
        return buildManifest(transform, done);
    }


    /**
     * Rebuilds a removed-blocks part for a deployment chunk task from a bare removal count, by
     * replaying the deployment plan and taking its first removed blocks in bottom-up order.
     * Returns null when that prefix holds no removable block.
     */
    public StructureRef.Blob legacyRemovedPrefix(ServerLevel level,
            DeploymentOperationRecord deploy, ChunkTaskRecord task, int removed)
            throws IOException {
        // The deployed manifest is loaded again on each call, with no caching here.
        StructureManifest manifest = new StructureBundleImporter(blobs).load(deploy.manifest());
        List<PlannedBlock> all = new ArrayList<>();
        for (int pieceIndex : task.pieceIndexes()) {
            StructurePiece piece = manifest.pieces().stream()
                    .filter(value -> value.index() == pieceIndex).findFirst().orElseThrow();
            CompoundTag nbt = pieces.get(piece.content(), blobs::get);
            all.addAll(PiecePlanCompiler.compileBlocks(nbt, piece,
                    level.m_9598_().m_255025_(Registries.f_256747_), deploy.transform(),
                    task.primaryChunk()));
        }
        // Order planned blocks bottom-up by world Y.
        all.sort(Comparator.comparingInt(block -> block.worldPos().m_123342_()));
        List<Entry> result = new ArrayList<>();
        Set<Integer> skipped = new HashSet<>();
        // Conflicted source indexes mark planned blocks the deployment never placed, so they are
        // left out of the prefix.
        for (ChunkConflict conflict : task.conflicts()) {
            skipped.add(conflict.sourceIndex());
        }
        // removed is clamped into [0, planned count]: -3 becomes 0, and 50 against 30 planned
        // blocks becomes 30.
        int upper = Math.min(Math.max(0, removed), all.size());
        for (int index = 0; index < upper; index++) {
            PlannedBlock block = all.get(index);
            // Air and conflicted blocks still take up a prefix slot; they just add no entry.
            if (block.state().m_60795_() || skipped.contains(block.sourceIndex())) {
                continue;
            }
            result.add(new Entry(block.worldPos(), block.state(), block.blockEntityNbt()));
        }
        return result.isEmpty() ? null : blobs.put(writeEntries(result));
    }

    /**
     * Compiles the planned blocks of the deployment task that covers this chunk.
     */
    private Map<BlockPos, BlockState> deployedStates(ServerLevel level,
            DeploymentOperationRecord deploy, ChunkPos chunk) throws IOException {
        StructureManifest manifest = new StructureBundleImporter(blobs).load(deploy.manifest());
        Map<BlockPos, BlockState> result = new HashMap<>();
        // A chunk with no deployment task yields an empty map, so discovery claims nothing by
        // deployed state.
        ChunkTaskRecord deploymentTask = tasksForDeploy(deploy, chunk); if (deploymentTask == null) return result;
        for (int pieceIndex : deploymentTask.pieceIndexes()) {
            StructurePiece piece = manifest.pieces().stream().filter(value -> value.index() == pieceIndex).findFirst().orElseThrow();
            CompoundTag nbt = pieces.get(piece.content(), blobs::get);
            // If two pieces plan the same position, the later piece's state wins in the map.
            for (PlannedBlock block : PiecePlanCompiler.compileBlocks(nbt, piece, level.m_9598_().m_255025_(Registries.f_256747_), deploy.transform(), chunk)) result.put(block.worldPos(), block.state());
        }
        return result;
    }

    /**
     * Takes the first deployment task whose primary chunk matches; null when none does.
     */
    private ChunkTaskRecord tasksForDeploy(DeploymentOperationRecord deploy, ChunkPos chunk) throws IOException { return deploymentTasks.loadOperation(deploy.operationId()).stream().filter(task -> task.primaryChunk().equals(chunk)).findFirst().orElse(null); }

    /**
     * Decodes baseline parts stored as a palette of states plus entries that hold a packed
     * position and a palette index.
     */
    private Map<BlockPos, BlockState> baselineStates(ServerLevel level, ScopeBaselineRecord baseline)
            throws IOException {
        Map<BlockPos, BlockState> result = new HashMap<>();
        HolderLookup.RegistryLookup<Block> blocks = level.m_9598_()
                .m_255025_(Registries.f_256747_);
        for (StructureRef.Blob ref : baseline.parts()) {
            CompoundTag part = blobs.get(ref);
            // A missing part aborts discovery with an IOException and no partial map is used.
            if (part == null) throw new IOException("baseline part missing");
            ListTag paletteNbt = part.m_128437_("Palette", 10);
            List<BlockState> palette = new ArrayList<>();
            for (int index = 0; index < paletteNbt.size(); index++) {
                palette.add(NbtUtils.m_247651_(blocks, paletteNbt.m_128728_(index)));
            }
            ListTag entries = part.m_128437_("Entries", 10);
            for (int index = 0; index < entries.size(); index++) {
                CompoundTag entry = entries.m_128728_(index);
                BlockPos pos = BlockPos.m_122022_(entry.m_128454_("Pos"));
                // Later parts overwrite earlier ones at the same position.
                result.put(pos, palette.get(entry.m_128451_("State")));
            }
        }
        return result;
    }

    /**
     * Returns the block entity NBT without its x, y and z keys, so tags stay comparable wherever
     * the block sits and can be written elsewhere; null when there is no block entity.
     */
    private static CompoundTag saveBlockEntity(ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        if (entity == null) return null;
        CompoundTag tag = entity.m_187481_();
        tag.m_128473_("x"); tag.m_128473_("y"); tag.m_128473_("z");
        return tag;
    }

    /**
     * A capture without a block entity matches only a position that still has none; otherwise the
     * captured and current tags must be equal.
     */
    private static boolean sameBlockEntity(ServerLevel level, Entry entry) {
        if (entry.blockEntity() == null) return level.m_7702_(entry.pos()) == null;
        CompoundTag current = saveBlockEntity(level, entry.pos());
        return entry.blockEntity().equals(current);
    }

    private CompoundTag writeEntries(List<Entry> entries) {
        return writeCapture(entries, List.of());
    }

    /**
     * Encodes one part: entries with a packed position, the state and optional block entity NBT,
     * plus entities with UUID, position and NBT. readEntries and readEntities decode this format.
     */
    private CompoundTag writeCapture(List<Entry> entries,
            List<CapturedEntity> ownedEntities) {
        CompoundTag part = new CompoundTag(); ListTag encoded = new ListTag();
        for (Entry entry : entries) {
            // The position is packed into a single long and unpacked with the matching BlockPos
            // decoder on read.
            CompoundTag tag = new CompoundTag(); tag.m_128356_("Pos", entry.pos().m_121878_());
            tag.m_128365_("State", NbtUtils.m_129202_(entry.state()));
            if (entry.blockEntity() != null) tag.m_128365_("BlockEntity", entry.blockEntity().m_6426_());
            encoded.add(tag);
        }
        part.m_128365_("Entries", encoded);
        ListTag encodedEntities = new ListTag();
        for (CapturedEntity entity : ownedEntities) {
            CompoundTag tag = new CompoundTag();
            // The UUID is kept so removePending can find the live entity again.
            tag.m_128362_("SourceId", entity.sourceId());
            ListTag position = new ListTag();
            position.add(DoubleTag.m_128500_(entity.worldPos().f_82479_));
            position.add(DoubleTag.m_128500_(entity.worldPos().f_82480_));
            position.add(DoubleTag.m_128500_(entity.worldPos().f_82481_));
            tag.m_128365_("Pos", position);
            tag.m_128365_("Nbt", entity.nbt().m_6426_());
            encodedEntities.add(tag);
        }
        part.m_128365_("Entities", encodedEntities);
        return part;
    }

    /**
     * Decodes the block entries of a part; a missing blob raises an IOException, not an empty
     * list.
     */
    private List<Entry> readEntries(StructureRef.Blob ref) throws IOException {
        CompoundTag part = blobs.get(ref);
        if (part == null) throw new IOException("capture part missing");
        ListTag values = part.m_128437_("Entries", 10);
        List<Entry> result = new ArrayList<>();
        // States are resolved against the built-in block registry lookup.
        HolderLookup.RegistryLookup<Block> blocks =
                BuiltInRegistries.f_256975_.m_255303_();
        for (int index = 0; index < values.size(); index++) {
            CompoundTag item = values.m_128728_(index);
            result.add(new Entry(BlockPos.m_122022_(item.m_128454_("Pos")),
                    NbtUtils.m_247651_(blocks, item.m_128469_("State")),
                    item.m_128425_("BlockEntity", 10)
                            ? item.m_128469_("BlockEntity") : null));
        }
        return result;
    }

    /**
     * Decodes entities of a part; only compound elements of Entities are read.
     */
    private List<CapturedEntity> readEntities(StructureRef.Blob ref) throws IOException {
        CompoundTag part = blobs.get(ref);
        if (part == null) throw new IOException("capture part missing");
        ListTag values = part.m_128437_("Entities", 10);
        List<CapturedEntity> result = new ArrayList<>();
        for (int index = 0; index < values.size(); index++) {
            CompoundTag item = values.m_128728_(index);
            ListTag position = item.m_128437_("Pos", 6);
            // An entity whose position is not exactly three doubles is dropped silently.
            if (position.size() != 3) continue;
            result.add(new CapturedEntity(item.m_128342_("SourceId"), new Vec3(position.m_128772_(0),
                    position.m_128772_(1), position.m_128772_(2)), item.m_128469_("Nbt")));
        }
        return result;
    }

    // Captures the configured capturable entity types whose boxes touch the task volume.
    private static List<CapturedEntity> captureEntities(ServerLevel level,
            BoundingBox bounds) {
        // Bounding boxes are inclusive, so 1.0 is added to each maximum to cover the last block.
        // Example: a box spanning x 0 to 15 becomes 0.0 to 16.0.
        AABB box = new AABB(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_() + 1.0, bounds.m_162400_() + 1.0, bounds.m_162401_() + 1.0);
        List<CapturedEntity> result = new ArrayList<>();
        // Only entities whose registry id is in the configured capturable list are kept.
        for (Entity entity : level.m_6249_((Entity) null, box,
                candidate -> {
                    String id =
                            BuiltInRegistries.f_256780_.m_7981_(candidate.m_6095_()).toString();
                    return Config.PREFAB_ENTITY.capturableEntities.get()
                            .contains(id);
                })) {
            // The saved NBT gets its type id so it can be recreated later, then has identity and
            // physics tags stripped.
            CompoundTag nbt = entity.m_20240_(new CompoundTag());
            nbt.m_128359_("id", BuiltInRegistries.f_256780_
                    .m_7981_(entity.m_6095_()).toString());
            // Strip identity and live physical state.
            for (String tag : ENTITY_STRIP_TAGS) nbt.m_128473_(tag);
            // The live UUID and world position are kept beside the stripped NBT for removal and
            // for the manifest's local placement.
            result.add(new CapturedEntity(entity.m_20148_(), entity.m_20182_(), nbt));
        }
        return result;
    }

    /**
     * Writes piece content with size, palette, blocks and entities, all positions relative to
     * origin.
     */
    private static CompoundTag writeStructure(List<LocalEntry> entries,
            List<LocalEntity> localEntities, BlockPos origin, Vec3i size) {
        CompoundTag root = new CompoundTag();
        root.m_128365_("size", intList(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        Map<BlockState, Integer> palette = new LinkedHashMap<>(); ListTag blocks = new ListTag();
        for (LocalEntry entry : entries) {
            CompoundTag block = new CompoundTag();
            // Block positions are stored relative to the piece origin, not the source origin.
            BlockPos local = entry.pos().m_121996_(origin);
            block.m_128365_("pos", intList(local.m_123341_(), local.m_123342_(), local.m_123343_()));
            // Palette indexes follow first use: states A, B, A get 0, 1, 0, because the index is
            // the map size before insertion.
            block.m_128405_("state", palette.computeIfAbsent(entry.state(), ignored -> palette.size()));
            if (entry.blockEntity() != null) block.m_128365_("nbt", entry.blockEntity().m_6426_());
            blocks.add(block);
        }
        // The LinkedHashMap keeps insertion order, so list position matches each assigned index.
        ListTag paletteTag = new ListTag(); for (BlockState state : palette.keySet()) paletteTag.add(NbtUtils.m_129202_(state));
        root.m_128365_("palette", paletteTag); root.m_128365_("blocks", blocks);
        ListTag entities = new ListTag();
        for (LocalEntity local : localEntities) {
            CompoundTag entity = new CompoundTag();
            ListTag position = new ListTag();
            // Entity positions stay fractional; only the origin offset is removed.
            position.add(DoubleTag.m_128500_(local.pos().f_82479_ - origin.m_123341_()));
            position.add(DoubleTag.m_128500_(local.pos().f_82480_ - origin.m_123342_()));
            position.add(DoubleTag.m_128500_(local.pos().f_82481_ - origin.m_123343_()));
            entity.m_128365_("pos", position); entity.m_128365_("nbt", local.nbt().m_6426_());
            entities.add(entity);
        }
        root.m_128365_("entities", entities); return root;
    }

    /**
     * Builds a three-element int list for size and block positions.
     */
    private static ListTag intList(int x, int y, int z) { ListTag result = new ListTag(); result.add(IntTag.m_128679_(x)); result.add(IntTag.m_128679_(y)); result.add(IntTag.m_128679_(z)); return result; }
    /**
     * Maps a linear index to a position with y changing fastest, then z, then x. Example: Y length
     * 4 and Z length 16 give 64 per x slice, so index 70 is x 1, z 1, y 2 from the box minimum.
     */
    private static void setPosition(CaptureChunkTaskRecord task, int index, BlockPos.MutableBlockPos target) {
        BoundingBox bounds = task.bounds();
        int lengthY = bounds.m_71057_(); int lengthZ = bounds.m_71058_();
        int x = index / (lengthY * lengthZ); int rest = index % (lengthY * lengthZ);
        int z = rest / lengthY; int y = rest % lengthY;
        target.m_122178_(bounds.m_162395_() + x, bounds.m_162396_() + y, bounds.m_162398_() + z);
    }

    /**
     * The time budget comes from the config in microseconds: 2000 gives 2,000,000 nanoseconds.
     */
    private static long scanDeadline() {
        long budgetNanos = ((long) Config.PREFAB_CONFIG.manifestMaxMicrosPerTick.get()) * 1000L;
        long now = System.nanoTime();
        // Saturates to Long.MAX_VALUE instead of adding past it, so a huge budget cannot wrap to a
        // negative deadline.
        return Long.MAX_VALUE - now < budgetNanos ? Long.MAX_VALUE : now + budgetNanos;
    }

    /**
     * A captured world block; the constructor copies the block entity tag, so later edits to the
     * source tag do not reach the entry.
     */
    private record Entry(BlockPos pos, BlockState state, CompoundTag blockEntity) {
        private Entry { blockEntity = blockEntity == null ? null : blockEntity.m_6426_(); }
    }

    /**
     * A captured entity with its world position; the NBT is copied on construction and must not be
     * null.
     */
    private record CapturedEntity(UUID sourceId, Vec3 worldPos, CompoundTag nbt) {
        private CapturedEntity { nbt = nbt.m_6426_(); }
    }

    /**
     * A block in prefab-local coordinates, produced only by buildManifest.
     */
    private record LocalEntry(BlockPos pos, BlockState state, CompoundTag blockEntity) {}
    private record LocalEntity(Vec3 pos, CompoundTag nbt) {}

    // A block this engine replaced with a placeholder, reported to the caller.
    public record CommittedRemovedBlock(BlockPos pos, BlockState state) {
        /**
         * Rejects null position or state at construction.
         */
        public CommittedRemovedBlock {
            Objects.requireNonNull(pos);
            Objects.requireNonNull(state);
        }
    }

    /**
     * The updated record after a step, the number of world changes it made, and the blocks it
     * replaced with placeholders.
     */
    public record StepResult(
            CaptureChunkTaskRecord task,
            int mutations,
            List<CommittedRemovedBlock> removedBlocks) {
        /**
         * Copies into an unmodifiable list; a null list or null element is rejected.
         */
        public StepResult { removedBlocks = List.copyOf(removedBlocks); }

        /**
         * For steps that remove no blocks: the list is empty.
         */
        public StepResult(CaptureChunkTaskRecord task, int mutations) {
            this(task, mutations, List.of());
        }
    }
}

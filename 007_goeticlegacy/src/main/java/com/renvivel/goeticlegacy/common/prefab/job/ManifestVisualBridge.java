/*
 * Drives client-side build and removal effects for prefab deployments, retractions and captures by
 * sending begin, batch and end packets to players near each structure, and by playing placement
 * sounds. Each operation, retraction or job id gets one visual sequence. Its start tick is
 * recorded on first sight and its begin packet is resent at most once per 100 ticks. Batch methods
 * call the matching begin method first, so a sequence opens on its first batch. end clears all
 * per-id state, and later calls for that id start a fresh sequence.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBatch;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBegin;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps per-id sequence state in plain maps and sets with no locking, so calls are expected from
 * one server thread.
 */
final class ManifestVisualBridge implements ManifestDeploymentRuntime.VisualSink {
    /**
     * begun holds ids whose begin packet has gone out and not yet been ended; lastBeginTick holds
     * when the begin packet was last sent, for throttling.
     */
    private final Set<UUID> begun = new HashSet<>(); private final Map<UUID, Long> lastBeginTick = new HashMap<>();
    /**
     * The first level.m_46467_() value seen for each id; it is sent in every begin packet so a
     * resent begin keeps the same start.
     */
    private final Map<UUID, Long> sequenceStartTicks = new HashMap<>();
    /**
     * Keys of the form "id/taskIndex/first-block-key" for previews already sent, so a repeated
     * preview of the same chunk task is dropped.
     */
    private final Set<String> previews = new HashSet<>();

    void begin(ServerLevel level, DeploymentOperationRecord operation) {
        if (silent(operation)) return;
        // The start is recorded before the throttle check, so a throttled call still fixes the
        // sequence start.
        long sequenceStart = sequenceStartTicks.computeIfAbsent(
            operation.operationId(), ignored -> level.m_46467_());
        if (!shouldSendBegin(level, operation.operationId())) return;
        BoundingBox bounds = StructureBounds.transformed(operation.transform());
        BlockPos min = new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_());
        BlockPos max = new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_());
        // Duration estimate of 80 per task, capped by the configured target and floored at 80. For
        // example, 3 tasks with a target of 600 give min(600, 240) = 240; 0 tasks count as 1,
        // giving 80.
        int estimate = Math.max(80, Math.min(Config.read(Config.PREFAB_CONFIG.targetJobTicks),
            Math.max(1, operation.taskCount()) * 80));
        send(level, center(min, max), new PacketPrefabVisualBegin(operation.operationId(),
            PacketPrefabVisualBegin.Mode.DEPLOY, operation.transform().origin(), min, max,
            operation.visualTheme(), seed(operation.operationId()), estimate, sequenceStart, operation.visualTier()));
    }

    /**
     * Stays true until the tier's preroll length has passed since the sequence start. The first
     * call records the start, so it returns true unless the preroll is zero or less.
     */
    boolean awaitingPreroll(ServerLevel level, DeploymentOperationRecord operation) {
        if (silent(operation)) return false;
        long start = sequenceStartTicks.computeIfAbsent(operation.operationId(), ignored -> level.m_46467_());
        return level.m_46467_() - start < operation.visualTier().deploymentPrerollTicks();
    }

    void beginRetraction(
        ServerLevel level, DeploymentOperationRecord source, ManifestRetractionRecord retraction
    ) {
        if (!retraction.executionProfile().effectsEnabled()) return;
        long sequenceStart = sequenceStartTicks.computeIfAbsent(
            retraction.retractionId(), ignored -> level.m_46467_());
        if (!shouldSendBegin(level, retraction.retractionId())) return;
        // A recorded current deployment takes precedence over the source operation for both the
        // transform and the bounds.
        StructureTransform transform = retraction.currentDeployment() != null
            ? retraction.currentDeployment().transform() : source.transform();
        BoundingBox bounds = retraction.currentDeployment() != null
            ? retraction.currentDeployment().bounds() : StructureBounds.transformed(transform);
        BlockPos min = new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_());
        BlockPos max = new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_());
        send(level, center(min, max), new PacketPrefabVisualBegin(retraction.retractionId(),
            PacketPrefabVisualBegin.Mode.RETRACT, transform.origin(), min, max, retractionTheme(retraction), seed(retraction.retractionId()),
            Math.max(80, retraction.taskCount() * 60), sequenceStart, retraction.visualTier()));
    }

    /**
     * Has no silent check, so every capture job with removed blocks gets a sequence.
     */
    void beginCreate(ServerLevel level, PrefabJobRecord job, int taskCount) {
        long sequenceStart = sequenceStartTicks.computeIfAbsent(job.jobId(), ignored -> level.m_46467_());
        if (!shouldSendBegin(level, job.jobId())) return;
        BlockPos min = new BlockPos(job.bounds().m_162395_(), job.bounds().m_162396_(), job.bounds().m_162398_());
        BlockPos max = new BlockPos(job.bounds().m_162399_(), job.bounds().m_162400_(), job.bounds().m_162401_());
        // Multiplies in long so that large bounds do not overflow int before the tier is chosen.
        long volume = (long) job.bounds().m_71056_() * job.bounds().m_71057_() * job.bounds().m_71058_();
        int estimate = Math.max(80, Math.min(Config.read(Config.PREFAB_CONFIG.targetJobTicks),
            Math.max(1, taskCount) * 80));
        send(level, center(min, max), new PacketPrefabVisualBegin(job.jobId(),
            PacketPrefabVisualBegin.Mode.CREATE, job.transform().origin(), min, max,
            "prefab_create", seed(job.jobId()), estimate, sequenceStart,
            PrefabVisualTier.forRetraction(volume, taskCount)));
    }

    void created(
        ServerLevel level, PrefabJobRecord job, CaptureChunkTaskRecord task,
        List<CurrentWorldRetractionEngine.CommittedRemovedBlock> blocks, int taskCount
    ) {
        if (blocks.isEmpty()) return;
        beginCreate(level, job, taskCount);
        List<PlannedBlock> committed = new ArrayList<>(blocks.size());
        int sourceIndex = 0;
        for (CurrentWorldRetractionEngine.CommittedRemovedBlock block : blocks) {
            // Source indices run 0, 1, 2 in list order; the last PlannedBlock argument is left
            // null.
            committed.add(new PlannedBlock(sourceIndex++, block.pos(), block.state(), null));
        }
        // Packs part and entry indices into one sequence number; part 2, entry 5 gives 67.
        int sequence = 31 * task.candidatePartIndex() + task.candidateEntryIndex();
        sendBatch(level, job.jobId(), PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED,
            task.taskIndex(), sequence, committed);
    }

    @Override public void preview(
        ServerLevel level, DeploymentOperationRecord operation, ChunkTaskRecord task, List<PlannedBlock> blocks
    ) {
        if (silent(operation)) return; begin(level, operation);
        // An empty list still records an "empty" key, but the next check returns before anything
        // is sent.
        String key = operation.operationId()+"/"+task.taskIndex()+"/"+(blocks.isEmpty() ? "empty" : blocks.get(0).worldPos().m_121878_());
        if (!previews.add(key) || blocks.isEmpty()) return;
        sendBatch(level, operation.operationId(), PacketPrefabVisualBatch.Kind.PREVIEW, task.taskIndex(), task.cursor(), blocks);
    }

    @Override public void applied(
        ServerLevel level, DeploymentOperationRecord operation, ChunkTaskRecord task, List<PlannedBlock> blocks
    ) {
        if (silent(operation)) return; begin(level, operation);
        sendBatch(level, operation.operationId(), PacketPrefabVisualBatch.Kind.MATERIALIZED, task.taskIndex(), task.cursor(), blocks);
        // Sounds play only after the batch is sent, at the batch's last block.
        playPlacementCadence(level, blocks);
    }

    void retracted(
        ServerLevel level, DeploymentOperationRecord source, ManifestRetractionRecord retraction,
        List<PlannedBlock> blocks
    ) {
        // Gated on effectsEnabled, not the visual theme, which matches what retractionTheme
        // reports.
        if (!retraction.executionProfile().effectsEnabled()) return;
        beginRetraction(level, source, retraction);
        sendBatch(level, retraction.retractionId(), PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED,
            retraction.taskIndex(), retraction.cursor(), blocks);
    }

    /**
     * Ignored unless a begin was recorded for the id, so a second end for the same id sends
     * nothing.
     */
    void end(ServerLevel level, UUID id, BlockPos center, PacketPrefabVisualEnd.Result result) {
        if (!begun.remove(id)) return; lastBeginTick.remove(id); sequenceStartTicks.remove(id);
        // Drops only this id's preview keys, matched by the id plus slash prefix.
        previews.removeIf(key -> key.startsWith(id.toString()+"/"));
        // The end seed mixes the id's seed with the current level.m_46467_() value.
        send(level, center, new PacketPrefabVisualEnd(id, result, seed(id) ^ level.m_46467_()));
    }

    private boolean shouldSendBegin(ServerLevel level, UUID id) {
        long now = level.m_46467_(); boolean first = begun.add(id); Long previous = lastBeginTick.get(id);
        // The first call for an id always sends. Later calls send only after 100 or more ticks, so
        // with a begin sent at 1000, a call at 1050 is skipped and one at 1100 sends and records
        // 1100.
        if (!first && previous != null && now - previous < 100) { return false; }
        lastBeginTick.put(id, now); return true;
    }

    private static void sendBatch(
        ServerLevel level, UUID operationId, PacketPrefabVisualBatch.Kind kind, int task,
        int sequence, List<PlannedBlock> blocks
    ) {
        // Only the first 512 blocks are sent in one batch.
        List<PacketPrefabVisualBatch.Entry> entries = blocks.stream().limit(512L)
            .map(block -> new PacketPrefabVisualBatch.Entry(block.worldPos(), Block.m_49956_(block.state()))).toList();
        if (entries.isEmpty()) return;
        // The packet is addressed around the first entry's position rather than the structure
        // center.
        send(level, entries.get(0).pos(), new PacketPrefabVisualBatch(operationId, kind, task, sequence, entries));
    }

    private static boolean silent(DeploymentOperationRecord operation) {
        // Only the exact theme string "silent" mutes an operation; null or any other theme shows
        // effects.
        return "silent".equals(operation.visualTheme());
    }

    static String retractionTheme(ManifestRetractionRecord retraction) {
        return retraction.executionProfile().effectsEnabled() ? "prefab_default" : "silent";
    }

    private static void playPlacementCadence(ServerLevel level, List<PlannedBlock> blocks) {
        if (blocks.isEmpty()) return; BlockPos pos = blocks.get(blocks.size() - 1).worldPos();
        // The pitch is 1 plus up to 0.2 of a random draw from the level's random source.
        level.m_5594_(null, pos, ModSounds.DIRT_DEBRIS.get(), SoundSource.BLOCKS, 0.4F, 1F + level.f_46441_.m_188501_() * 0.2F);
        // A second, rarer sound plays when a fresh draw falls below 0.05.
        if (level.f_46441_.m_188501_() < 0.05F) level.m_5594_(null, pos, ModSounds.RADIANCE_WAVE.get(), SoundSource.BLOCKS, 0.45F, 0.9F + level.f_46441_.m_188501_() * 0.3F);
    }
    /**
     * Folds the UUID's two halves into one long, so the same id always yields the same seed.
     */
    private static long seed(UUID id) { return id.getMostSignificantBits() ^ id.getLeastSignificantBits(); }
    /**
     * Integer midpoint per axis using Java division, which truncates toward zero; min x -3 and max
     * x 0 give -1.
     */
    private static BlockPos center(BlockPos min, BlockPos max) { return new BlockPos((min.m_123341_()+max.m_123341_())/2,(min.m_123342_()+max.m_123342_())/2,(min.m_123343_()+max.m_123343_())/2); }
    private static void send(ServerLevel level, BlockPos pos, Object packet) {
        // Sends to players within 160 blocks of the block's center in this level's dimension.
        ModNetwork.INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
            pos.m_123341_()+0.5, pos.m_123342_()+0.5, pos.m_123343_()+0.5, 160.0, level.m_46472_())), packet);
    }
}

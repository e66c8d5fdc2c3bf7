/*
 * Turns prefab deployment, retraction and creation progress on the server into visual packets for
 * nearby clients, and plays placement sounds. Each sequence is keyed by a UUID. A begin packet
 * carries bounds, theme, seed, a tick estimate and a fixed start tick. Batch packets carry up to
 * 512 block entries each. End clears all state for that id and sends a final packet. The batch
 * callbacks call the matching begin first, so callers need not order them, and shouldSendBegin
 * keeps those repeated begin calls from flooding the network. Operations themed "silent", and
 * retractions whose profile disables effects, produce nothing.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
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
 * Only preview and applied override the sink interface; the other methods are package-private
 * entry points.
 */
final class ManifestVisualBridge implements ManifestDeploymentRuntime.VisualSink {
    /**
     * Ids that have sent at least one begin and not yet ended; end does nothing for an id that is
     * missing here.
     */
    private final Set<UUID> begun = new HashSet<>();
    /**
     * Tick of the latest begin actually sent for each id, used to rate-limit re-sends.
     */
    private final Map<UUID, Long> lastBeginTick = new HashMap<>();
    /**
     * First tick any entry point saw for an id; every begin for that id sends this same value.
     */
    private final Map<UUID, Long> sequenceStartTicks = new HashMap<>();
    /**
     * Keys of preview batches already sent, shaped id/taskIndex/first-block-position or
     * id/taskIndex/empty.
     */
    private final Set<String> previews = new HashSet<>();

    void begin(ServerLevel level, DeploymentOperationRecord operation) {
        if (silent(operation)) return;
        // The start tick is recorded before the rate limit, so even a suppressed call fixes it the
        // first time an id is seen.
        long sequenceStart = sequenceStartTicks.computeIfAbsent(operation.operationId(), ignored -> level.m_46467_());
        if (!shouldSendBegin(level, operation.operationId())) return;
        BoundingBox bounds = StructureBounds.transformed(operation.transform());
        BlockPos min = new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_());
        BlockPos max = new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_());
        // The estimate is 80 ticks per task, counting at least one task, capped by the configured
        // target but never below 80. With 3 tasks and a target of 200 it is min(200, 240) = 200.
        int estimate = Math.max(80, Math.min(
                Config.PREFAB_CONFIG.targetJobTicks.get(),
                Math.max(1, operation.taskCount()) * 80));
        send(
                level,
                center(min, max),
                new PacketPrefabVisualBegin(
                        operation.operationId(),
                        PacketPrefabVisualBegin.Mode.DEPLOY,
                        operation.transform().origin(),
                        min,
                        max,
                        operation.visualTheme(),
                        seed(operation.operationId()),
                        estimate,
                        sequenceStart,
                        operation.visualTier()));
    }

    /**
     * Returns true until the tier's preroll ticks have passed since the sequence start. With start
     * 500 and preroll 40, tick 530 gives true and tick 540 gives false. Calling this before begin
     * also starts the clock.
     */
    boolean awaitingPreroll(ServerLevel level, DeploymentOperationRecord operation) {
        if (silent(operation)) return false;
        long start = sequenceStartTicks.computeIfAbsent(operation.operationId(), ignored -> level.m_46467_());
        return level.m_46467_() - start < operation.visualTier().deploymentPrerollTicks();
    }

    void beginRetraction(ServerLevel level, DeploymentOperationRecord source, ManifestRetractionRecord retraction) {
        if (!retraction.executionProfile().effectsEnabled()) return;
        long sequenceStart = sequenceStartTicks.computeIfAbsent(retraction.retractionId(), ignored -> level.m_46467_());
        if (!shouldSendBegin(level, retraction.retractionId())) return;
        BoundingBox bounds = StructureBounds.transformed(source.transform());
        BlockPos min = new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_());
        BlockPos max = new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_());
        // beginRetraction only gets here with effects enabled, so retractionTheme always yields
        // prefab_default at this point. The estimate is 60 ticks per task, at least 80.
        send(
                level,
                center(min, max),
                new PacketPrefabVisualBegin(
                        retraction.retractionId(),
                        PacketPrefabVisualBegin.Mode.RETRACT,
                        source.transform().origin(),
                        min,
                        max,
                        retractionTheme(retraction),
                        seed(retraction.retractionId()),
                        Math.max(80, retraction.taskCount() * 60),
                        sequenceStart,
                        retraction.visualTier()));
    }

    /**
     * Unlike the deployment paths, creation has no silent check and always uses the prefab_create
     * theme.
     */
    void beginCreate(ServerLevel level, PrefabJobRecord job, int taskCount) {
        long sequenceStart = sequenceStartTicks.computeIfAbsent(job.jobId(), ignored -> level.m_46467_());
        if (!shouldSendBegin(level, job.jobId())) return;
        BlockPos min = new BlockPos(job.bounds().m_162395_(), job.bounds().m_162396_(), job.bounds().m_162398_());
        BlockPos max = new BlockPos(job.bounds().m_162399_(), job.bounds().m_162400_(), job.bounds().m_162401_());
        // The cast makes the product of the three box dimensions a long, so large bounds cannot
        // overflow int.
        long volume = (long) job.bounds().m_71056_() * job.bounds().m_71057_() * job.bounds().m_71058_();
        int estimate = Math.max(80, Math.min(Config.PREFAB_CONFIG.targetJobTicks.get(), Math.max(1, taskCount) * 80));
        send(
                level,
                center(min, max),
                new PacketPrefabVisualBegin(
                        job.jobId(),
                        PacketPrefabVisualBegin.Mode.CREATE,
                        job.transform().origin(),
                        min,
                        max,
                        "prefab_create",
                        seed(job.jobId()),
                        estimate,
                        sequenceStart,
                        PrefabVisualTier.forRetraction(volume, taskCount)));
    }

    void created(
            ServerLevel level,
            PrefabJobRecord job,
            CaptureChunkTaskRecord task,
            List<CurrentWorldRetractionEngine.CommittedRemovedBlock> blocks,
            int taskCount) {
        // An empty commit sends no begin either.
        if (blocks.isEmpty()) return;
        beginCreate(level, job, taskCount);
        List<PlannedBlock> committed = new ArrayList<>(blocks.size());
        int sourceIndex = 0;
        for (CurrentWorldRetractionEngine.CommittedRemovedBlock block : blocks) {
            // Source indices are simply 0..n-1 in list order, and no block-entity data is carried.
            committed.add(new PlannedBlock(sourceIndex++, block.pos(), block.state(), null));
        }
        // For example, part 2 and entry 5 give sequence 2*31+5 = 67.
        int sequence = task.candidatePartIndex() * 31 + task.candidateEntryIndex();
        sendBatch(
                level,
                job.jobId(),
                PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED,
                task.taskIndex(),
                sequence,
                committed);
    }

    @Override
    public void preview(ServerLevel level, DeploymentOperationRecord operation, ChunkTaskRecord task,
            List<PlannedBlock> blocks) {
        if (silent(operation)) return;
        begin(level, operation);
        // The key uses the packed first-block position from m_121878_, so a repeat of the same
        // task with the same first block is dropped.
        String key = operation.operationId() + "/" + task.taskIndex() + "/" + (blocks.isEmpty()
                ? "empty"
                : blocks.get(0).worldPos().m_121878_());
        // An empty list still records its key but sends nothing.
        if (!previews.add(key) || blocks.isEmpty()) return;
        sendBatch(level, operation.operationId(), PacketPrefabVisualBatch.Kind.PREVIEW, task.taskIndex(), task.cursor(), blocks);
    }

    @Override
    public void applied(ServerLevel level, DeploymentOperationRecord operation, ChunkTaskRecord task,
            List<PlannedBlock> blocks) {
        if (silent(operation)) return;
        begin(level, operation);
        sendBatch(level, operation.operationId(), PacketPrefabVisualBatch.Kind.MATERIALIZED, task.taskIndex(), task.cursor(), blocks);
        // The sound plays at the last block of the batch.
        playPlacementCadence(level, blocks);
    }

    void retracted(ServerLevel level, DeploymentOperationRecord source, ManifestRetractionRecord retraction,
            List<PlannedBlock> blocks) {
        if (!retraction.executionProfile().effectsEnabled()) return;
        beginRetraction(level, source, retraction);
        sendBatch(
                level,
                retraction.retractionId(),
                PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED,
                retraction.taskIndex(),
                retraction.cursor(),
                blocks);
    }

    void end(ServerLevel level, UUID id, BlockPos center, PacketPrefabVisualEnd.Result result) {
        // Returning early for an id that never began means no end packet is sent without a begin.
        if (!begun.remove(id)) return;
        lastBeginTick.remove(id);
        sequenceStartTicks.remove(id);
        // Clears this id's preview keys so the set does not keep growing across sequences.
        previews.removeIf(key -> key.startsWith(id.toString() + "/"));
        // The end seed mixes the id seed with the current tick, so it varies from one end to the
        // next.
        send(level, center, new PacketPrefabVisualEnd(id, result, seed(id) ^ level.m_46467_()));
    }

    /**
     * The first begin for an id always passes, and later ones pass only once 100 ticks have gone
     * by since the last one sent. Trace: sent at 1000, suppressed at 1050, sent again at 1100
     * because 100 is not below 100.
     */
    private boolean shouldSendBegin(ServerLevel level, UUID id) {
        long now = level.m_46467_();
        boolean first = begun.add(id);
        Long previous = lastBeginTick.get(id);
        if (!first && previous != null && now - previous < 100L) return false;
        lastBeginTick.put(id, now);
        return true;
    }

    private static void sendBatch(
            ServerLevel level,
            UUID operationId,
            PacketPrefabVisualBatch.Kind kind,
            int task,
            int sequence,
            List<PlannedBlock> blocks) {
        // Only the first 512 blocks are encoded, each state through Block.m_49956_; the rest of a
        // longer list is not sent in this packet.
        List<PacketPrefabVisualBatch.Entry> entries = blocks.stream()
                .limit(512L)
                .map(block -> new PacketPrefabVisualBatch.Entry(
                        block.worldPos(),
                        Block.m_49956_(block.state())))
                .toList();
        if (!entries.isEmpty()) {
            // Players are chosen by nearness to the first entry, not to the operation's center.
            send(
                    level,
                    entries.get(0).pos(),
                    new PacketPrefabVisualBatch(operationId, kind, task, sequence, entries));
        }
    }

    private static boolean silent(DeploymentOperationRecord operation) {
        // Calling equals on the constant means a null theme counts as not silent.
        return "silent".equals(operation.visualTheme());
    }

    static String retractionTheme(ManifestRetractionRecord retraction) {
        return retraction.executionProfile().effectsEnabled() ? "prefab_default" : "silent";
    }

    private static void playPlacementCadence(ServerLevel level, List<PlannedBlock> blocks) {
        if (blocks.isEmpty()) return;
        BlockPos pos = blocks.get(blocks.size() - 1).worldPos();
        // Pitch varies randomly from 1.0 up to 1.2.
        level.m_5594_(null, pos, ModSounds.DIRT_DEBRIS.get(), SoundSource.BLOCKS, 0.4f,
                1.0f + level.f_46441_.m_188501_() * 0.2f);
        // About one batch in twenty also plays a second sound, pitched 0.9 to 1.2.
        if (level.f_46441_.m_188501_() < 0.05f) {
            level.m_5594_(null, pos, ModSounds.RADIANCE_WAVE.get(), SoundSource.BLOCKS, 0.45f,
                    0.9f + level.f_46441_.m_188501_() * 0.3f);
        }
    }

    private static long seed(UUID id) {
        // XOR of the UUID halves gives a deterministic seed, so every begin for one id carries the
        // same value.
        return id.getMostSignificantBits() ^ id.getLeastSignificantBits();
    }

    private static BlockPos center(BlockPos min, BlockPos max) {
        // Integer division truncates toward zero: x from 10 to 15 gives 12, and from -3 to 0 gives
        // -1.
        return new BlockPos(
                (min.m_123341_() + max.m_123341_()) / 2,
                (min.m_123342_() + max.m_123342_()) / 2,
                (min.m_123343_() + max.m_123343_()) / 2);
    }

    private static void send(ServerLevel level, BlockPos pos, Object packet) {
        // Targets clients within 160 blocks of the block's center in this level's dimension.
        ModNetwork.INSTANCE.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        pos.m_123341_() + 0.5,
                        pos.m_123342_() + 0.5,
                        pos.m_123343_() + 0.5,
                        160.0,
                        level.m_46472_())),
                packet);
    }
}

/*
 * Turns prefab deploy, retract and create progress into client visual packets for players within
 * 160 blocks, and plays placement sounds. Each operation, retraction or job id goes through a
 * begin call (a Begin packet with bounds, theme, seed, duration and start tick), then batch
 * packets of up to 512 block entries, then end, which sends an End packet and forgets the id.
 * Every batch method calls its matching begin first. Begin is rate-limited per id, so while
 * batches keep arriving a Begin is re-sent at most once per 100 ticks. The four collections hold
 * per-id state shared by all methods, and only end clears it.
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
import net.minecraftforge.network.PacketDistributor;

final class ManifestVisualBridge implements ManifestDeploymentRuntime.VisualSink {
    /**
     * Ids with an outstanding Begin; end does nothing for an id missing from this set.
     */
    private final Set<UUID> begun = new HashSet<>();
    /**
     * The level.m_46467_() reading when a Begin was last sent for each id, used by the 100-tick
     * resend gate.
     */
    private final Map<UUID, Long> lastBeginTick = new HashMap<>();
    /**
     * First m_46467_ reading seen per id; every later Begin sends it as the sequence start, and
     * awaitingPreroll measures from it.
     */
    private final Map<UUID, Long> sequenceStartTicks = new HashMap<>();
    /**
     * Preview keys already sent, formed as id/taskIndex/first-block-key, so a repeat of the same
     * task slice is dropped.
     */
    private final Set<String> previews = new HashSet<>();

    /**
     * Silent operations send nothing and record no start tick.
     */
    void begin(ServerLevel level, DeploymentOperationRecord operation) {
        if (silent(operation)) {
            return;
        }
        // The start is recorded before the resend gate, so a suppressed Begin still fixes the
        // sequence start.
        long sequence = sequenceStartTicks.computeIfAbsent(
            operation.operationId(),
            unused -> level.m_46467_()
        );
        if (!shouldSendBegin(level, operation.operationId())) {
            return;
        }
        var bounds = StructureBounds.transformed(operation.transform());
        BlockPos min = new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_());
        BlockPos max = new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_());
        // Duration is taskCount × 80, capped by targetJobTicks and floored at 80: 3 tasks with a
        // target of 600 give min(600, 240) = 240; zero tasks count as one and give 80; a target
        // below 80 still yields 80.
        int duration = Math.max(80, Math.min(
            Config.read(Config.PREFAB_CONFIG.targetJobTicks),
            Math.max(1, operation.taskCount()) * 80
        ));
        // Routed from the box center, so the 160-block range is measured from the middle of the
        // structure.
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
                duration,
                sequence,
                operation.visualTier()
            )
        );
    }

    /**
     * True while fewer than the tier's deploymentPrerollTicks have passed since the recorded
     * start: a start of 200 and a preroll of 40 give true at 230 and false from 240. A first call
     * here also fixes the start that begin later sends.
     */
    boolean awaitingPreroll(ServerLevel level, DeploymentOperationRecord operation) {
        if (silent(operation)) {
            return false;
        }
        long sequence = sequenceStartTicks.computeIfAbsent(
            operation.operationId(),
            unused -> level.m_46467_()
        );
        return level.m_46467_() - sequence < operation.visualTier().deploymentPrerollTicks();
    }

    /**
     * Gated on the execution profile's effectsEnabled rather than on the silent theme.
     */
    void beginRetraction(ServerLevel level, DeploymentOperationRecord source, ManifestRetractionRecord retraction) {
        if (!retraction.executionProfile().effectsEnabled()) {
            return;
        }
        long sequence = sequenceStartTicks.computeIfAbsent(
            retraction.retractionId(),
            unused -> level.m_46467_()
        );
        if (!shouldSendBegin(level, retraction.retractionId())) {
            return;
        }
        // A current deployment's transform and stored bounds take precedence over the source
        // operation's, which is absent when only the deployment is known.
        var transform = retraction.currentDeployment() != null
            ? retraction.currentDeployment().transform() : source.transform();
        var bounds = retraction.currentDeployment() != null
            ? retraction.currentDeployment().bounds() : StructureBounds.transformed(transform);
        BlockPos min = new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_());
        BlockPos max = new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_());
        // Duration here is taskCount × 60 floored at 80, with no config cap: one task gives 80,
        // five give 300.
        send(
            level,
            center(min, max),
            new PacketPrefabVisualBegin(
                retraction.retractionId(),
                PacketPrefabVisualBegin.Mode.RETRACT,
                transform.origin(),
                min,
                max,
                retractionTheme(retraction),
                seed(retraction.retractionId()),
                Math.max(80, retraction.taskCount() * 60),
                sequence,
                retraction.visualTier()
            )
        );
    }

    /**
     * Has no silent or effects check; the visual tier comes from the job's block volume and
     * taskCount.
     */
    void beginCreate(ServerLevel level, PrefabJobRecord job, int taskCount) {
        long sequence = sequenceStartTicks.computeIfAbsent(
            job.jobId(),
            unused -> level.m_46467_()
        );
        if (!shouldSendBegin(level, job.jobId())) {
            return;
        }
        BlockPos min = new BlockPos(job.bounds().m_162395_(), job.bounds().m_162396_(), job.bounds().m_162398_());
        BlockPos max = new BlockPos(job.bounds().m_162399_(), job.bounds().m_162400_(), job.bounds().m_162401_());
        // Casting the first extent to long makes the whole product long, so large boxes don't
        // overflow int.
        long volume = (long) job.bounds().m_71056_() * job.bounds().m_71057_() * job.bounds().m_71058_();
        int duration = Math.max(80, Math.min(
            Config.read(Config.PREFAB_CONFIG.targetJobTicks),
            Math.max(1, taskCount) * 80
        ));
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
                duration,
                sequence,
                PrefabVisualTier.forRetraction(volume, taskCount)
            )
        );
    }

    void created(
        ServerLevel level,
        PrefabJobRecord job,
        CaptureChunkTaskRecord task,
        List<CurrentWorldRetractionEngine.CommittedRemovedBlock> committed,
        int taskCount
    ) {
        // An empty list sends nothing, not even a Begin.
        if (committed.isEmpty()) {
            return;
        }
        beginCreate(level, job, taskCount);
        var blocks = new ArrayList<PlannedBlock>(committed.size());
        int index = 0;
        for (var block : committed) {
            // Blocks are renumbered from 0 in list order, with null as the last argument.
            blocks.add(new PlannedBlock(index++, block.pos(), block.state(), null));
        }
        // Packs part and entry indexes into one batch cursor: part 2 and entry 5 give 67.
        int cursor = 31 * task.candidatePartIndex() + task.candidateEntryIndex();
        sendBatch(level, job.jobId(), PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED, task.taskIndex(), cursor, blocks);
    }

    /**
     * Sends each distinct slice of a task's planned blocks at most once as a PREVIEW batch.
     */
    @Override
    public void preview(ServerLevel level, DeploymentOperationRecord operation, ChunkTaskRecord task, List<PlannedBlock> blocks) {
        if (silent(operation)) {
            return;
        }
        begin(level, operation);
        // The key ends with the first block's m_121878_ value or "empty"; an empty list still
        // records its key but sends only the Begin.
        String previewKey = operation.operationId() + "/" + task.taskIndex() + "/"
            + (blocks.isEmpty() ? "empty" : blocks.get(0).worldPos().m_121878_());
        if (!previews.add(previewKey) || blocks.isEmpty()) {
            return;
        }
        sendBatch(level, operation.operationId(), PacketPrefabVisualBatch.Kind.PREVIEW, task.taskIndex(), task.cursor(), blocks);
    }

    /**
     * Placed blocks are never deduplicated, unlike previews, and each call also plays a placement
     * sound.
     */
    @Override
    public void applied(ServerLevel level, DeploymentOperationRecord operation, ChunkTaskRecord task, List<PlannedBlock> blocks) {
        if (silent(operation)) {
            return;
        }
        begin(level, operation);
        sendBatch(level, operation.operationId(), PacketPrefabVisualBatch.Kind.MATERIALIZED, task.taskIndex(), task.cursor(), blocks);
        playPlacementCadence(level, blocks);
    }

    void retracted(
        ServerLevel level,
        DeploymentOperationRecord source,
        ManifestRetractionRecord retraction,
        List<PlannedBlock> blocks
    ) {
        if (!retraction.executionProfile().effectsEnabled()) {
            return;
        }
        beginRetraction(level, source, retraction);
        // The batch goes out under the retraction id with the retraction's own task index and
        // cursor, not those of the source operation.
        sendBatch(level, retraction.retractionId(), PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED, retraction.taskIndex(), retraction.cursor(), blocks);
    }

    void end(ServerLevel level, UUID operationId, BlockPos effectOrigin, PacketPrefabVisualEnd.Result result) {
        // A second end for the same id, or one without a Begin, does nothing.
        if (!begun.remove(operationId)) {
            return;
        }
        lastBeginTick.remove(operationId);
        sequenceStartTicks.remove(operationId);
        String prefix = operationId + "/";
        // Drops every preview key of this id, so a later begin of the same id starts fresh.
        previews.removeIf(key -> key.startsWith(prefix));
        // The End seed XORs the id seed with the current m_46467_ reading, so two ends of the same
        // id can differ.
        send(level, effectOrigin, new PacketPrefabVisualEnd(operationId, result, seed(operationId) ^ level.m_46467_()));
    }

    /**
     * The first call for an id always passes; later ones pass once 100 or more ticks have passed
     * since the last sent Begin: sent at 1000, a call at 1050 is refused, and one at 1100 passes
     * and moves the mark to 1100.
     */
    private boolean shouldSendBegin(ServerLevel level, UUID operationId) {
        long now = level.m_46467_();
        boolean first = begun.add(operationId);
        Long last = lastBeginTick.get(operationId);
        if (!first && last != null && now - last < 100L) {
            return false;
        }
        lastBeginTick.put(operationId, now);
        return true;
    }

    private static void sendBatch(
        ServerLevel level,
        UUID operationId,
        PacketPrefabVisualBatch.Kind kind,
        int taskIndex,
        int cursor,
        List<PlannedBlock> blocks
    ) {
        var entries = blocks.stream()
            .limit(512L)
            .map(block -> new PacketPrefabVisualBatch.Entry(
                block.worldPos(),
                Block.m_49956_(block.state())
            ))
            .toList();
        if (entries.isEmpty()) {
            return;
        }
        send(
            level,
            entries.get(0).pos(),
            new PacketPrefabVisualBatch(operationId, kind, taskIndex, cursor, entries)
        );
    }

    private static boolean silent(DeploymentOperationRecord operation) {
        // Only the exact theme string "silent" mutes an operation; a null theme does not.
        return "silent".equals(operation.visualTheme());
    }

    static String retractionTheme(ManifestRetractionRecord retraction) {
        // The disabled branch yields the same "silent" theme that silent() checks on deployments.
        return retraction.executionProfile().effectsEnabled() ? "prefab_default" : "silent";
    }

    private static void playPlacementCadence(ServerLevel level, List<PlannedBlock> blocks) {
        if (blocks.isEmpty()) {
            return;
        }
        // Sounds play at the last block of the batch; an empty batch plays nothing.
        BlockPos position = blocks.get(blocks.size() - 1).worldPos();
        level.m_5594_(null, position, ModSounds.DIRT_DEBRIS.get(), SoundSource.BLOCKS, 0.4f, 1.0f + level.f_46441_.m_188501_() * 0.2f);
        // RADIANCE_WAVE is added only when a further draw from level.f_46441_ is below 0.05.
        if (level.f_46441_.m_188501_() < 0.05f) {
            level.m_5594_(null, position, ModSounds.RADIANCE_WAVE.get(), SoundSource.BLOCKS, 0.45f, 0.9f + level.f_46441_.m_188501_() * 0.3f);
        }
    }

    private static long seed(UUID id) {
        // XOR of the UUID's two halves, so the same id always yields the same seed.
        return id.getMostSignificantBits() ^ id.getLeastSignificantBits();
    }

    /**
     * Integer midpoint per axis; Java division truncates toward zero, so x from -3 to 0 gives -1
     * and x from 0 to 3 gives 1.
     */
    private static BlockPos center(BlockPos min, BlockPos max) {
        return new BlockPos(
            (min.m_123341_() + max.m_123341_()) / 2,
            (min.m_123342_() + max.m_123342_()) / 2,
            (min.m_123343_() + max.m_123343_()) / 2
        );
    }

    private static void send(ServerLevel level, BlockPos origin, Object payload) {
        ModNetwork.INSTANCE.send(
            PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                origin.m_123341_() + 0.5,
                origin.m_123342_() + 0.5,
                origin.m_123343_() + 0.5,
                160.0,
                level.m_46472_()
            )),
            payload
        );
    }
}

/*
 * Queues finished deployments for a delayed resend of their chunks to clients. schedule turns the
 * transformed bounds into a chunk rectangle and a section range, records the operation id in
 * ACTIVE so that the operation is queued once, and enqueues a Pending entry due after the
 * configured delay. tick rotates through the queue and visits one chunk per entry per turn while a
 * per-tick budget lasts. For each loaded chunk it sends PacketRebuildPrefabSections and/or a
 * chunk-with-light packet to the tracking players. Pending is immutable, so each visit re-enqueues
 * an advanced copy, and finish frees the id once the rectangle is exhausted or the dimension is
 * missing.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketRebuildPrefabSections;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resends the final chunk state of a completed deployment to tracking clients.
 *
 * <p>After a configured delay, each chunk in the deployment bounds is visited with a per-tick chunk budget:
 * tracking clients are asked to rebuild the affected sections and/or receive a full chunk-with-light packet.
 * Concurrent deployments are queued independently.</p>
 */
public final class PrefabFinalSectionResync {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabFinalSectionResync.class);
    /**
     * Shared queue and id set, guarded by the class lock that every public method takes.
     */
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    /**
     * Ids queued and not yet finished or cleared; a second schedule for the same id is ignored.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();

    private PrefabFinalSectionResync() {}

    public static synchronized void schedule(ServerLevel level, DeploymentOperationRecord operation) {
        // Nothing is queued when both resend features are off.
        if (!Config.read(Config.PREFAB_CONFIG.finalSectionRebuild)
            && !Config.read(Config.PREFAB_CONFIG.finalAuthoritativeChunkResync)) {
            return;
        }
        if (!ACTIVE.add(operation.operationId())) return;
        BoundingBox bounds = StructureBounds.transformed(operation.transform());
        // floorDiv gives the right chunk for negative coordinates: block -1 lands in chunk -1
        // (plain division would give 0), and block 31 lands in chunk 1.
        int minChunkX = Math.floorDiv(bounds.m_162395_(), 16);
        int maxChunkX = Math.floorDiv(bounds.m_162399_(), 16);
        int minChunkZ = Math.floorDiv(bounds.m_162398_(), 16);
        int maxChunkZ = Math.floorDiv(bounds.m_162401_(), 16);
        PENDING.addLast(new Pending(
            operation.operationId(), level.m_46472_().m_135782_(),
            minChunkX, maxChunkX, minChunkZ, maxChunkZ,
            Math.floorDiv(bounds.m_162396_(), 16), Math.floorDiv(bounds.m_162400_(), 16),
            minChunkX, minChunkZ,
            level.m_7654_().m_129921_() + Config.read(Config.PREFAB_CONFIG.finalSectionRebuildDelayTicks),
            0, 0));
    }

    public static synchronized void tick(MinecraftServer server) {
        boolean rebuildEnabled = Config.read(Config.PREFAB_CONFIG.finalSectionRebuild);
        boolean objectPayloadEnabled = Config.read(Config.PREFAB_CONFIG.finalAuthoritativeChunkResync);
        // With rebuilds off the rebuild budget is unlimited. With payloads on, the smaller budget
        // applies; for example, rebuild 8 and payload 4 allow 4 chunk visits per tick.
        int rebuildRemaining = rebuildEnabled
            ? Config.read(Config.PREFAB_CONFIG.finalSectionRebuildChunksPerTick)
            : Integer.MAX_VALUE;
        int payloadRemaining = Config.read(Config.PREFAB_CONFIG.finalAuthoritativeChunksPerTick);
        int remaining = objectPayloadEnabled ? Math.min(rebuildRemaining, payloadRemaining) : rebuildRemaining;
        int scannedWithoutWork = 0;
        while (remaining > 0 && !PENDING.isEmpty()) {
            // Each visit handles one chunk and then puts the operation at the back, so concurrent
            // operations interleave.
            Pending pending = PENDING.removeFirst();
            if (server.m_129921_() < pending.dueTick) {
                PENDING.addLast(pending);
                // A full pass over entries that are not yet due ends the tick instead of spinning.
                // With 3 waiting entries, the counter reaches 3 and the loop breaks.
                if (++scannedWithoutWork >= PENDING.size()) break;
                continue;
            }
            scannedWithoutWork = 0;
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, pending.dimension));
            if (level == null) {
                // A missing dimension abandons the operation and frees its id.
                finish(pending, "dimension unavailable");
                continue;
            }

            int chunkX = pending.cursorX;
            int chunkZ = pending.cursorZ;
            int rebuiltChunks = pending.rebuilt;
            int authoritativeChunks = pending.authoritative;
            // Chunks for which level.m_7232_ is false are skipped, but they still use budget and
            // advance the cursor.
            if (level.m_7232_(chunkX, chunkZ)) {
                LevelChunk authoritative = level.m_6325_(chunkX, chunkZ);
                if (rebuildEnabled) {
                    ModNetwork.INSTANCE.send(
                        PacketDistributor.TRACKING_CHUNK.with(() -> authoritative),
                        new PacketRebuildPrefabSections(
                            pending.operationId, chunkX, chunkZ,
                            pending.minSectionY, pending.maxSectionY));
                    rebuiltChunks++;
                }
                if (objectPayloadEnabled) {
                    sendAuthoritativeChunk(level, authoritative);
                    authoritativeChunks++;
                    payloadRemaining--;
                }
            }
            rebuildRemaining--;
            remaining--;

            // The running counts move into the new record, because Pending cannot be changed.
            Pending next = pending.advance(rebuiltChunks, authoritativeChunks);
            if (next == null) finish(pending, rebuiltChunks, authoritativeChunks);
            else PENDING.addLast(next);
        }
    }

    private static void sendAuthoritativeChunk(ServerLevel level, LevelChunk chunk) {
        // The packet is built once and sent to each player returned for the chunk's m_7697_()
        // position.
        ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
            chunk, level.m_5518_(), null, null);
        for (ServerPlayer player : level.m_7726_().f_8325_
            .m_183262_(chunk.m_7697_(), false)) {
            player.f_8906_.m_9829_(packet);
        }
    }

    /**
     * Completion path: frees the id so that the operation can be scheduled again, and logs the
     * totals.
     */
    private static void finish(Pending pending, int rebuiltChunks, int authoritativeChunks) {
        ACTIVE.remove(pending.operationId);
        LOGGER.info("Prefab final section resync completed: operation={}, rebuiltChunks={}, authoritativeChunks={}",
            pending.operationId, rebuiltChunks, authoritativeChunks);
    }

    private static void finish(Pending pending, String reason) {
        ACTIVE.remove(pending.operationId);
        LOGGER.warn("Prefab final section resync abandoned: operation={}, reason={}",
            pending.operationId, reason);
    }

    /** Drops all queued resync work. */
    public static synchronized void clear() {
        PENDING.clear();
        ACTIVE.clear();
    }

    private record Pending(
        UUID operationId,
        ResourceLocation dimension,
        int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
        int minSectionY, int maxSectionY,
        int cursorX, int cursorZ,
        long dueTick,
        int rebuilt, int authoritative
    ) {
        /**
         * The cursor advances X first and then Z. For X 2..3 and Z 5..6 it steps (2,5), (3,5),
         * (2,6), (3,6) and then returns null, so there are four visits.
         */
        Pending advance(int newRebuilt, int newAuthoritative) {
            int nextX = cursorX + 1;
            int nextZ = cursorZ;
            if (nextX > maxChunkX) {
                nextX = minChunkX;
                nextZ++;
            }
            return nextZ > maxChunkZ ? null : new Pending(
                operationId, dimension, minChunkX, maxChunkX, minChunkZ, maxChunkZ,
                minSectionY, maxSectionY, nextX, nextZ, dueTick,
                newRebuilt, newAuthoritative);
        }
    }
}

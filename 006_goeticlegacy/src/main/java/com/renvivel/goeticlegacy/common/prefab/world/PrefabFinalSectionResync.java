/*
 * Runs a delayed final pass over every chunk that a completed prefab operation touched. schedule
 * turns the operation's transformed bounds into an inclusive chunk rectangle and section range,
 * then queues it with a due tick a configured delay ahead. tick takes queued entries that are due
 * and handles one chunk per turn: it sends a section rebuild packet to players tracking that
 * chunk, a full chunk packet, or both, then requeues the entry with its cursor advanced, so
 * several operations move forward in turn. ACTIVE holds the ids that have queued work, and the
 * public methods synchronize on the class because both collections are shared static state.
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
 * Queues a delayed final section rebuild and authoritative chunk resync for
 * each completed prefab operation, walking its chunks within a per-tick budget.
 */
public final class PrefabFinalSectionResync {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabFinalSectionResync.class);
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    /**
     * An id stays here from schedule until one of the finish overloads runs, so an operation
     * cannot be queued twice at once.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();

    private PrefabFinalSectionResync() {
    }

    public static synchronized void schedule(ServerLevel level, DeploymentOperationRecord operation) {
        boolean sectionRebuild = Config.PREFAB_CONFIG.finalSectionRebuild.get();
        boolean chunkResync = Config.PREFAB_CONFIG.finalAuthoritativeChunkResync.get();
        // Because of short-circuiting, the id is added to ACTIVE only when at least one feature is
        // enabled.
        if ((!sectionRebuild && !chunkResync) || !ACTIVE.add(operation.operationId())) return;
        BoundingBox bounds = StructureBounds.transformed(operation.transform());
        // floorDiv maps block coordinates to chunk coordinates by rounding down, e.g. block -1
        // gives chunk -1 and block 15 gives chunk 0, whereas plain division would put -1 in chunk
        // 0.
        int minChunkX = Math.floorDiv(bounds.m_162395_(), 16);
        int maxChunkX = Math.floorDiv(bounds.m_162399_(), 16);
        int minChunkZ = Math.floorDiv(bounds.m_162398_(), 16);
        int maxChunkZ = Math.floorDiv(bounds.m_162401_(), 16);
        // The cursor starts at the minimum corner, both counters start at zero, and the due tick
        // is the server's current tick count plus the configured delay.
        PENDING.addLast(new Pending(operation.operationId(), level.m_46472_().m_135782_(),
                minChunkX, maxChunkX, minChunkZ, maxChunkZ,
                Math.floorDiv(bounds.m_162396_(), 16), Math.floorDiv(bounds.m_162400_(), 16),
                minChunkX, minChunkZ,
                level.m_7654_().m_129921_() + Config.PREFAB_CONFIG.finalSectionRebuildDelayTicks.get(),
                0, 0));
    }

    public static synchronized void tick(MinecraftServer server) {
        boolean sectionRebuild = Config.PREFAB_CONFIG.finalSectionRebuild.get();
        boolean chunkResync = Config.PREFAB_CONFIG.finalAuthoritativeChunkResync.get();
        // With section rebuild off, this budget is unlimited, so only the authoritative budget can
        // limit the loop.
        int sectionBudget = sectionRebuild ? Config.PREFAB_CONFIG.finalSectionRebuildChunksPerTick.get() : Integer.MAX_VALUE;
        int authoritativeBudget = Config.PREFAB_CONFIG.finalAuthoritativeChunksPerTick.get();
        // With both features on, the smaller budget applies, e.g. 4 rebuild chunks and 2
        // authoritative chunks give 2 chunks this tick.
        int budget = chunkResync ? Math.min(sectionBudget, authoritativeBudget) : sectionBudget;
        // Counts consecutive entries that are not yet due; once it reaches the queue size, every
        // entry has been rotated past without finding one that is due, so the loop stops instead
        // of spinning.
        int examined = 0;
        while (budget > 0 && !PENDING.isEmpty()) {
            Pending pending = PENDING.removeFirst();
            if (server.m_129921_() < pending.dueTick) {
                PENDING.addLast(pending);
                if (++examined >= PENDING.size()) break;
                continue;
            }
            examined = 0;
            // The level is looked up from the stored dimension id on each turn, and an entry whose
            // level cannot be found is abandoned.
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, pending.dimension));
            if (level == null) {
                finish(pending, "dimension unavailable");
                continue;
            }
            int cursorX = pending.cursorX;
            int cursorZ = pending.cursorZ;
            int rebuilt = pending.rebuilt;
            int authoritative = pending.authoritative;
            // A chunk the level does not report as present is skipped without being counted, but
            // it still uses up budget and the cursor still moves past it.
            if (level.m_7232_(cursorX, cursorZ)) {
                LevelChunk chunk = level.m_6325_(cursorX, cursorZ);
                if (sectionRebuild) {
                    // The packet goes only to players who are tracking this chunk.
                    ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_CHUNK.with(() -> chunk),
                            new PacketRebuildPrefabSections(pending.operationId, cursorX, cursorZ,
                                    pending.minSectionY, pending.maxSectionY));
                    rebuilt++;
                }
                if (chunkResync) {
                    sendAuthoritativeChunk(level, chunk);
                    authoritative++;
                    authoritativeBudget--;
                }
            }
            // The loop is bounded by budget alone, which counts chunks visited this tick, whether
            // they were sent or skipped.
            sectionBudget--;
            budget--;
            // advance returns null after the last chunk in the rectangle, which ends the
            // operation; otherwise the updated entry goes to the back of the queue.
            Pending advanced = pending.advance(rebuilt, authoritative);
            if (advanced == null) finish(pending, rebuilt, authoritative);
            else PENDING.addLast(advanced);
        }
    }

    private static void sendAuthoritativeChunk(ServerLevel level, LevelChunk chunk) {
        // One full chunk packet with light data is built and then sent to every player the chunk
        // map lists for this chunk's position.
        ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                chunk, level.m_5518_(), null, null);
        for (ServerPlayer player : level.m_7726_().f_8325_.m_183262_(chunk.m_7697_(), false)) {
            player.f_8906_.m_9829_(packet);
        }
    }

    private static void finish(
            Pending pending, int rebuilt, int authoritative
    ) {
        // Removing the id lets the same operation be scheduled again later.
        ACTIVE.remove(pending.operationId);
        LOGGER.info("Prefab final section resync completed: operation={}, rebuiltChunks={}, authoritativeChunks={}",
                pending.operationId, rebuilt, authoritative);
    }

    private static void finish(Pending pending, String reason) {
        ACTIVE.remove(pending.operationId);
        LOGGER.warn("Prefab final section resync abandoned: operation={}, reason={}", pending.operationId, reason);
    }

    /**
     * Drops all queued work and active ids without logging either finish message.
     */
    public static synchronized void clear() {
        PENDING.clear();
        ACTIVE.clear();
    }

    /**
     * Immutable; each step of progress creates a new record carrying the next cursor and the
     * running counts.
     */
    private record Pending(
            UUID operationId, ResourceLocation dimension,
            int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
            int minSectionY, int maxSectionY,
            int cursorX, int cursorZ, long dueTick, int rebuilt, int authoritative
    ) {
        /**
         * Walks the rectangle row by row, X first and then Z; for X and Z both in 0..1, the order
         * is (0,0), (1,0), (0,1), (1,1), then null. dueTick is carried over, so later turns are
         * due at once.
         */
        Pending advance(int updatedRebuilt, int updatedAuthoritative) {
            int nextX = cursorX + 1;
            int nextZ = cursorZ;
            if (nextX > maxChunkX) {
                nextX = minChunkX;
                nextZ++;
            }
            return nextZ > maxChunkZ ? null : new Pending(
                    operationId, dimension, minChunkX, maxChunkX, minChunkZ, maxChunkZ,
                    minSectionY, maxSectionY, nextX, nextZ, dueTick, updatedRebuilt, updatedAuthoritative);
        }
    }
}

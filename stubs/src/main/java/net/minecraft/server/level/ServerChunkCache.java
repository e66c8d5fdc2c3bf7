// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (host type; only what the mod uses).
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The server level's chunk source: its chunk map, saved data and the tickets held on chunks. */
public class ServerChunkCache {
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final DimensionDataStorage dataStorage;
    private final RandomState randomState = new RandomState();
    private final List<Ticket<?>> tickets = new ArrayList<>();

    /** A region ticket: keeps chunks around pos loaded at the given radius while it is held. */
    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value) {
    }

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, DimensionDataStorage dataStorage) {
        this.level = level;
        this.generator = generator;
        this.dataStorage = dataStorage;
        this.f_8325_ = new ChunkMap(level);
    }

    public ChunkGenerator m_8481_() {
        return generator;
    }

    public DimensionDataStorage m_8483_() {
        return dataStorage;
    }

    public LevelLightEngine m_7827_() {
        return level.m_5518_();
    }

    public RandomState m_214994_() {
        return randomState;
    }

    /** Every chunk of the stand-in world can be had. */
    public boolean m_5563_(int chunkX, int chunkZ) {
        return level.m_7232_(chunkX, chunkZ);
    }

    /** Packets to the players that see the entity. */
    public void m_8394_(Entity entity, Packet<?> packet) {
        f_8325_.broadcast(entity, packet);
    }

    /** Packets to the players that see the entity, and to the entity itself when it is a player. */
    public void m_8445_(Entity entity, Packet<?> packet) {
        f_8325_.broadcastAndSend(entity, packet);
    }

    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.m_6325_(chunkX, chunkZ);
    }

    /** The chunk as a finished future, or the unloaded failure if it has not reached the status. */
    private CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> getChunkFutureMainThread(
            int chunkX, int chunkZ, ChunkStatus status, boolean urgent) {
        return new ChunkHolder(m_7131_(chunkX, chunkZ)).m_140047_(status);
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        synchronized (tickets) {
            tickets.add(new Ticket<>(type, pos, radius, value));
        }
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        synchronized (tickets) {
            tickets.remove(new Ticket<>(type, pos, radius, value));
        }
    }
}

// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (host type; only what the mod uses).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/** The server's level: a {@link Level} store with its server, chunk source, saved data and seed. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final BlockPos sharedSpawnPos = BlockPos.f_121853_;
    private final net.minecraft.util.RandomSource soundSeeds = net.minecraft.util.RandomSource.m_216327_();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
            ChunkGenerator generator, long seed) {
        super(dimension, dimensionType, server.m_206579_(), false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator, new DimensionDataStorage(dataFolder(server, dimension)));
        // The stand-in generates no structures, whatever the generator.
        this.structureManager = new StructureManager(this, false);
        gatherCapabilities();
    }

    private static java.io.File dataFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        Path root = server.m_129843_(LevelResource.f_78182_);
        if (root == null) return null;
        if (dimension == Level.f_46428_) return root.resolve("data").toFile();
        return root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_())
                .resolve(dimension.m_135782_().m_135815_()).resolve("data").toFile();
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** Host: a server level's game rules are its server's, the same object for every level of it. */
    @Override
    public net.minecraft.world.level.GameRules m_46469_() {
        return server.m_129900_();
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public long m_7328_() {
        return seed;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public DimensionDataStorage m_8895_() {
        return chunkSource.m_8483_();
    }

    public DimensionDataStorage getDataStorage() {
        return m_8895_();
    }

    public StructureManager m_215010_() {
        return structureManager;
    }

    @Override
    public RecipeManager m_7465_() {
        return server.m_129894_();
    }

    @Override
    public void m_7260_(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        chunkSource.f_8325_.blockChanged(pos);
    }

    /** A chunk as the game generates it: its biomes filled in from the generator's biome source (none for a level made without one). */
    @Override
    protected net.minecraft.world.level.chunk.LevelChunk newChunk(net.minecraft.world.level.ChunkPos pos) {
        net.minecraft.world.level.chunk.LevelChunk chunk = super.newChunk(pos);
        ChunkGenerator generator = chunkSource.m_8481_();
        if (generator != null) chunk.m_183442_(generator.m_62218_(), chunkSource.m_214994_().m_224579_());
        return chunk;
    }

    /** The chunks made so far. */
    List<net.minecraft.world.level.chunk.LevelChunk> chunks() {
        return loadedChunks();
    }

    public BlockPos m_220360_() {
        return sharedSpawnPos;
    }

    public void m_8615_(long time) {
        this.dayTime = time;
    }

    /**
     * One level tick as the server runs it: the clocks advance, the players are sent what changed
     * in what they see, due block ticks run, then every entity that rides nothing ticks, its riders
     * after it.
     */
    public void m_8793_(java.util.function.BooleanSupplier hasTimeLeft) {
        tickTime();
        chunkSource.f_8325_.tick();
        for (ScheduledTick tick : takeDueTicks()) {
            var state = m_8055_(tick.pos());
            if (state.m_60734_() == tick.block()) {
                state.m_60734_().m_213897_(state, this, tick.pos(), f_46441_);
            }
        }
        tickEntities();
        for (var chunk : loadedChunks()) {
            for (var blockEntity : chunk.m_62954_().values()) {
                tickBlockEntity(blockEntity);
            }
        }
    }

    /** A block entity ticks through the ticker its block hands out, if any. */
    @SuppressWarnings("unchecked")
    private <T extends net.minecraft.world.level.block.entity.BlockEntity> void tickBlockEntity(T blockEntity) {
        var state = blockEntity.m_58900_();
        if (blockEntity.m_58901_() || !(state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock block)) {
            return;
        }
        var ticker = block.m_142354_(this, state,
                (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.m_58903_());
        if (ticker != null) {
            ticker.m_155252_(this, blockEntity.m_58899_(), state, blockEntity);
        }
    }

    /** isPositionEntityTicking: whether entities tick in the chunk holding the position. */
    public boolean m_143340_(BlockPos pos) {
        return m_183438_(net.minecraft.world.level.ChunkPos.m_151388_(pos));
    }

    /** Whether entities tick in the chunk: every chunk is loaded in the stand-in host and the level tick runs them all. */
    public boolean m_183438_(long chunkPos) {
        return true;
    }

    /** removePlayerImmediately: the player leaves this level (its removal posts that it left) and the level forgets it. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.m_142687_(reason);
        forget(player);
    }

    public Iterable<Entity> m_8583_() {
        return liveEntities();
    }

    public Iterable<Entity> getAllEntities() {
        return m_8583_();
    }

    @Override
    public boolean m_7966_(Player player, BlockPos pos) {
        return m_6857_().m_61937_(pos);
    }

    public Entity m_8791_(UUID id) {
        return entityByUuid(id);
    }

    public Entity getEntity(UUID id) {
        return m_8791_(id);
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : liveEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return Collections.unmodifiableList(players);
    }

    /** broadcastEntityEvent: the entity's event goes to the players that see it, and to itself when it is a player. */
    @Override
    public void m_7605_(Entity entity, byte event) {
        m_7726_().m_8445_(entity, new net.minecraft.network.protocol.game.ClientboundEntityEventPacket(entity.m_19879_(), event));
    }

    /**
     * A sound for the players around: each player of this level within its range (16 blocks times its
     * volume, at least 16) but the one excluded is sent it, with a seed of its own.
     */
    @Override
    public void m_6263_(Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        sendSound(except, x, y, z, volume, new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                net.minecraft.core.registries.BuiltInRegistries.f_256894_.m_263177_(sound), source, x, y, z, volume,
                pitch, soundSeeds.m_188505_()));
    }

    /** A sound at an entity: sent as a positional one is, from where the entity is, for the client to play at it. */
    @Override
    public void m_6269_(Player except, Entity entity, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        sendSound(except, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), volume,
                new net.minecraft.network.protocol.game.ClientboundSoundEntityPacket(
                        net.minecraft.core.registries.BuiltInRegistries.f_256894_.m_263177_(sound), source, entity,
                        volume, pitch, soundSeeds.m_188505_()));
    }

    private void sendSound(Player except, double x, double y, double z, float volume,
            net.minecraft.network.protocol.Packet<?> packet) {
        double range = volume > 1.0F ? 16.0F * volume : 16.0D;
        for (ServerPlayer player : m_6907_()) {
            double dx = x - player.m_20185_(), dy = y - player.m_20186_(), dz = z - player.m_20189_();
            if (player != except && player.f_8906_ != null && dx * dx + dy * dy + dz * dz < range * range) {
                player.f_8906_.m_9829_(packet);
            }
        }
    }

    /** Particles go to clients as packets; the stand-in has none, so no player is sent any. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed) {
        return 0;
    }
}

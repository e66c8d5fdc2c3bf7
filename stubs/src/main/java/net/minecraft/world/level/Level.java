// Stand-in for Minecraft's net.minecraft.world.level.Level (host type; only what the mod uses).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/**
 * A plain world store: chunks (block states, block entities, biomes) are made on first access and
 * keep what is put in them; entities live in one list; time, weather and rules are plain fields.
 * The server and client levels tick (clock and entities) through it; drawing, sound and particles do nothing.
 */
public class Level extends CapabilityProvider<Level> implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public final RandomSource f_46441_;
    public final RandomSource random;
    public final boolean f_46443_;
    public final boolean isClientSide;
    public boolean restoringBlockSnapshots;
    /** Forge: while set on a server, each block set is first kept as a snapshot in capturedBlockSnapshots. */
    public boolean captureBlockSnapshots;
    public final ArrayList<net.minecraftforge.common.util.BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float thunderLevel;
    private Difficulty difficulty = Difficulty.NORMAL;

    /** A tick asked for with scheduleTick: the block at pos is due at the given game time. */
    public record ScheduledTick(BlockPos pos, Block block, long dueTime) {
    }

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, boolean isClientSide) {
        super(Level.class);
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.damageSources = new DamageSources(registryAccess);
        this.f_46441_ = RandomSource.m_216327_();
        this.random = f_46441_;
        this.f_46443_ = isClientSide;
        this.isClientSide = isClientSide;
    }

    // ---- identity, time, weather, rules

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    @Override
    public DimensionType m_6042_() {
        return dimensionType;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    public int m_46941_() {
        return (int) (Math.floorMod(dayTime / 24000L, 8L));
    }

    public long m_46467_() {
        return gameTime;
    }

    public long getGameTime() {
        return m_46467_();
    }

    @Override
    public long m_8044_() {
        return dayTime;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public boolean m_46471_() {
        return rainLevel > 0.2F;
    }

    public boolean m_46470_() {
        return thunderLevel > 0.9F && m_46471_();
    }

    public void m_46734_(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public void m_46707_(float level) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    @Override
    public Difficulty m_46791_() {
        return difficulty;
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance();
    }

    @Override
    public RandomSource m_213780_() {
        return f_46441_;
    }

    @Override
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    @Override
    public FeatureFlagSet m_246046_() {
        return FeatureFlags.f_244332_;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    @Override
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    public WorldBorder getWorldBorder() {
        return m_6857_();
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    /** Recipes live with the server (or the client connection); a bare level has none. */
    public RecipeManager m_7465_() {
        return null;
    }

    public RecipeManager getRecipeManager() {
        return m_7465_();
    }

    public LevelLightEngine m_5518_() {
        return lightEngine;
    }

    // ---- heights and chunks

    @Override
    public int m_141928_() {
        return dimensionType.f_156648_();
    }

    @Override
    public int m_141937_() {
        return dimensionType.f_156647_();
    }

    @Override
    public LevelChunk m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return m_6325_(chunkX, chunkZ);
    }

    @Override
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        synchronized (chunks) {
            return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), key -> newChunk(new ChunkPos(chunkX, chunkZ)));
        }
    }

    /** A chunk of this level made on its first access. */
    protected LevelChunk newChunk(ChunkPos pos) {
        return new LevelChunk(this, pos);
    }

    public ChunkAccess m_46819_(int chunkX, int chunkZ, ChunkStatus status) {
        return m_6522_(chunkX, chunkZ, status, true);
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return m_46745_(pos);
    }

    /** Every chunk of this world can be had (it is made empty on first access). */
    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    public boolean m_46749_(BlockPos pos) {
        return !m_151570_(pos);
    }

    public boolean isLoaded(BlockPos pos) {
        return m_46749_(pos);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return m_46745_(pos).m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (type.m_64299_().test(m_8055_(cursor.m_122178_(x, y, z)))) return y + 1;
        }
        return m_141937_();
    }

    // ---- blocks

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        return m_46745_(pos).m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (m_151570_(pos)) return null;
        return m_46745_(pos).m_7702_(pos);
    }

    /** Sets the block; with flag 2 a change is sent to the clients (sendBlockUpdated). */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        var snapshot = captureBlockSnapshots && !f_46443_ ? net.minecraftforge.common.util.BlockSnapshot.create(this, pos) : null;
        if (snapshot != null) capturedBlockSnapshots.add(snapshot);
        BlockState previous = m_46745_(pos).m_6978_(pos, state, (flags & 64) != 0);
        if (previous == null) {
            capturedBlockSnapshots.remove(snapshot);
            return false;
        }
        if ((flags & 2) != 0) m_7260_(pos, previous, state, flags);
        return true;
    }

    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        return m_46953_(pos, dropBlock, null);
    }

    /** destroyBlock: replaces the block with its fluid, first dropping its loot at pos when asked (on a server). */
    public boolean m_46953_(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (dropBlock) Block.m_49881_(state, this, pos, m_7702_(pos), breaker, net.minecraft.world.item.ItemStack.f_41583_);
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return m_46961_(pos, dropBlock);
    }

    public void m_46747_(BlockPos pos) {
        if (!m_151570_(pos)) m_46745_(pos).m_8114_(pos);
    }

    /** Tells each of the six neighbours that the block at pos changed. */
    public void m_46672_(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.m_121945_(direction);
            BlockState neighbour = m_8055_(neighbourPos);
            neighbour.m_60734_().m_6861_(neighbour, this, neighbourPos, block, pos, false);
        }
    }

    public void m_6289_(BlockPos pos, Block block) {
        m_46672_(pos, block);
    }

    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        synchronized (scheduledTicks) {
            scheduledTicks.add(new ScheduledTick(pos.m_7949_(), block, gameTime + delay));
        }
    }

    /** The chunks made so far (for the level tick). */
    protected List<LevelChunk> loadedChunks() {
        synchronized (chunks) {
            return new ArrayList<>(chunks.values());
        }
    }

    /** The scheduled block ticks due by the current game time, taken off the schedule (for the level tick). */
    protected List<ScheduledTick> takeDueTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        synchronized (scheduledTicks) {
            scheduledTicks.removeIf(tick -> tick.dueTime() <= gameTime && due.add(tick));
        }
        return due;
    }

    /** The clock of a level tick: the game time advances, the day time too while the daylight cycle runs. */
    protected void tickTime() {
        gameTime++;
        if (m_46469_().m_46207_(GameRules.f_46140_)) {
            dayTime++;
        }
    }

    /** The entities of a level tick: every entity that rides nothing ticks, its riders after it. */
    protected void tickEntities() {
        for (Entity entity : liveEntities()) {
            if (!entity.m_213877_() && !entity.m_20159_()) {
                tickWithRiders(entity);
            }
        }
    }

    private void tickWithRiders(Entity entity) {
        entity.m_8119_();
        for (Entity rider : List.copyOf(entity.m_20197_())) {
            if (!rider.m_213877_() && rider.m_20202_() == entity) {
                tickWithRiders(rider);
            }
        }
    }

    /**
     * hasNeighborSignal: a neighbour on some side gives the block a signal (its own; a signal carried through a
     * solid block is left out).
     */
    public boolean m_276867_(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.m_121945_(direction);
            if (m_8055_(neighbour).m_60746_(this, neighbour, direction) > 0) return true;
        }
        return false;
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        return true;
    }

    /** sendBlockUpdated: a server level sends the block (and its block entity's update) to the players that have its chunk. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // ---- entities

    @Override
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_()) return false;
        synchronized (entities) {
            UUID id = entity.m_20148_();
            Entity present = entitiesByUuid.get(id);
            if (present != null && !present.m_213877_()) return false;
        }
        // Forge: a cancelled join event keeps the entity out of the level.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this, false))) {
            return false;
        }
        synchronized (entities) {
            entitiesByUuid.put(entity.m_20148_(), entity);
            entities.add(entity);
        }
        entity.onAddedToWorld();
        return true;
    }

    /** The level's lists let go of the entity (a player that left it for another level, or respawned). */
    protected void forget(Entity entity) {
        synchronized (entities) {
            entities.remove(entity);
            entitiesByUuid.remove(entity.m_20148_(), entity);
        }
    }

    /** The live entities of this level, in the order they were added. */
    protected List<Entity> liveEntities() {
        synchronized (entities) {
            List<Entity> live = new ArrayList<>();
            for (Entity entity : entities) if (!entity.m_213877_()) live.add(entity);
            return live;
        }
    }

    public Entity m_6815_(int id) {
        for (Entity entity : liveEntities()) if (entity.m_19879_() == id) return entity;
        return null;
    }

    protected Entity entityByUuid(UUID id) {
        if (id == null) return null;
        synchronized (entities) {
            Entity entity = entitiesByUuid.get(id);
            return entity == null || entity.m_213877_() ? null : entity;
        }
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : liveEntities())
            if (entity != except && entity.m_20191_().m_82381_(box) && filter.test(entity)) found.add(entity);
        return found;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (!type.isInstance(entity) || !entity.m_20191_().m_82381_(box)) continue;
            T typed = type.cast(entity);
            if (filter.test(typed)) found.add(typed);
        }
        return found;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : liveEntities()) if (entity instanceof Player player) players.add(player);
        return Collections.unmodifiableList(players);
    }

    // ---- effects that only reach players' screens and speakers: nothing to do here (a server level sends its
    // sounds; a sound at a block plays at the block's centre, one an entity makes there is its player's)

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, x, y, z, sound, source, volume, pitch);
    }

    public void m_6269_(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_245803_(Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_5594_(entity instanceof Player player ? player : null, pos, sound, source, volume, pitch);
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void m_46796_(int type, BlockPos pos, int data) {
    }

    public void m_7605_(Entity entity, byte event) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
        m_7605_(entity, event);
    }

    public void m_269196_(Entity entity, DamageSource source) {
    }

    public void m_142346_(Entity source, GameEvent event, BlockPos pos) {
    }

    public void m_220400_(Entity source, GameEvent event, Vec3 pos) {
    }

    @Override
    public void close() {
    }
}

// Stand-in for net.minecraft.client.multiplayer.ClientLevel (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The client's copy of a level: the entities the host added to it and its sky effects. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final List<Entity> entities = new ArrayList<>();
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private DimensionSpecialEffects effects = new DimensionSpecialEffects.OverworldEffects();
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final ClientLevelData levelData = new ClientLevelData(false);
    private final ModelDataManager modelDataManager = new ModelDataManager();
    public float rainLevel;
    public int skyColor = 0x78A7FF;

    /** A level of the connection's world, seen through the connection's registries. */
    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, connection.m_105152_(), true);
        this.connection = connection;
        gatherCapabilities();
    }

    /** A chunk the server has not sent: empty, of the plains biome throughout, as the game's client's empty chunk is. */
    @Override
    protected LevelChunk newChunk(ChunkPos pos) {
        LevelChunk chunk = super.newChunk(pos);
        m_9598_().<Biome>m_6632_(Registries.f_256952_)
                .flatMap(biomes -> biomes.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"))))
                .ifPresent(plains -> chunk.m_183442_((x, y, z, sampler) -> plains, null));
        return chunk;
    }

    /** The recipes the connection received. */
    @Override
    public RecipeManager m_7465_() {
        return connection.m_105141_();
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
        if (entity instanceof AbstractClientPlayer player) {
            players.add(player);
        }
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
        players.remove(entity);
    }

    /** The entities of this level: those added to it here and those the server sent. */
    @Override
    protected List<Entity> liveEntities() {
        List<Entity> live = super.liveEntities();
        for (Entity entity : entities) {
            if (!entity.m_213877_() && !live.contains(entity)) {
                live.add(entity);
            }
        }
        return live;
    }

    /** The client's level tick: its clock advances. */
    public void m_104726_(java.util.function.BooleanSupplier hasTimeLeft) {
        tickTime();
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    /** The day time; a negative one is the time of a stopped daylight cycle, which the level's rule then follows. */
    public void setDayTime(long time) {
        m_46469_().m_46170_(GameRules.f_46140_).m_46246_(time >= 0L, null);
        this.dayTime = Math.abs(time);
    }

    /** The client's entity tick: every entity here that rides nothing ticks, its riders after it, as on the server. */
    public void m_104804_() {
        tickEntities();
    }

    public void setEffects(DimensionSpecialEffects effects) {
        this.effects = effects;
    }

    /** Host: the chunks the client holds (the level renderer draws the block entities of those in range). */
    public List<LevelChunk> chunks() {
        return loadedChunks();
    }

    public Iterable<Entity> m_104735_() {
        return entities;
    }

    public Iterable<Entity> entitiesForRendering() {
        return m_104735_();
    }

    public List<AbstractClientPlayer> m_6907_() {
        return players;
    }

    public List<AbstractClientPlayer> players() {
        return m_6907_();
    }

    public Entity getEntity(int id) {
        return m_6815_(id);
    }

    public Entity m_6815_(int id) {
        for (Entity entity : entities) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    public DimensionSpecialEffects m_104583_() {
        return effects;
    }

    /** Sky brightness from the time of day and rain: 1 at clear noon, 0.2 at night. */
    public float m_104811_(float partialTick) {
        float darkness = 1.0F - ((float) Math.cos(m_46942_(partialTick) * Math.PI * 2.0D) * 2.0F + 0.2F);
        float brightness = 1.0F - Math.max(0.0F, Math.min(1.0F, darkness));
        brightness *= 1.0F - m_46722_(partialTick) * 5.0F / 16.0F;
        return brightness * 0.8F + 0.2F;
    }

    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    public ClientLevelData m_6106_() {
        return levelData;
    }

    public ModelDataManager getModelDataManager() {
        return modelDataManager;
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
                            double zSpeed) {
        m_7106_(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return m_204166_(pos);
    }

    /** Plays a sound at a position for this client only. */
    public void m_245747_(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
                          boolean distanceDelay) {
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        if (sounds != null) {
            sounds.m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, RandomSource.m_216327_(),
                    pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D));
        }
    }

    /**
     * Plays a sound at a position for this client only, through the client's sound manager (the
     * distance delay is not kept: the sound starts at once).
     */
    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                        boolean distanceDelay) {
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch,
                RandomSource.m_216335_(f_46441_.m_188505_()), x, y, z));
    }

    /** A sound a player makes: heard here when it is this client's own player (the server sends it to the others). */
    @Override
    public void m_6263_(net.minecraft.world.entity.player.Player player, double x, double y, double z, SoundEvent sound,
                        SoundSource source, float volume, float pitch) {
        if (player != null && player == Minecraft.m_91087_().f_91074_) {
            m_7785_(x, y, z, sound, source, volume, pitch, false);
        }
    }

    /** Face shading: the light a face gets from its direction. */
    public float m_7717_(Direction direction, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    /** How far through the day it is (0.0 noon, 0.25 sunset, 0.5 midnight), from the day time. */
    public float m_46942_(float partialTick) {
        double fraction = (m_8044_() / 24000.0D - 0.25D) % 1.0D;
        if (fraction < 0.0D) {
            fraction += 1.0D;
        }
        double smoothed = 0.5D - Math.cos(fraction * Math.PI) / 2.0D;
        return (float) (fraction * 2.0D + smoothed) / 3.0F;
    }

    public int m_46941_() {
        return (int) Math.floorMod(m_8044_() / 24000L, 8L);
    }

    public float m_46722_(float partialTick) {
        return rainLevel;
    }

    /** Light level at a position; there is no light engine here, so none. */
    public int m_46803_(BlockPos pos) {
        return 0;
    }

    /** The sky colour dimmed by the time of day. */
    public Vec3 m_171660_(Vec3 cameraPosition, float partialTick) {
        float brightness = (float) Math.cos(m_46942_(partialTick) * Math.PI * 2.0D) * 2.0F + 0.5F;
        brightness = Math.max(0.0F, Math.min(1.0F, brightness));
        return new Vec3((skyColor >> 16 & 255) / 255.0F * brightness, (skyColor >> 8 & 255) / 255.0F * brightness,
                (skyColor & 255) / 255.0F * brightness);
    }

    /** Level properties the client knows: whether the world is flat. */
    public static class ClientLevelData {
        private final boolean isFlat;

        public ClientLevelData(boolean isFlat) {
            this.isFlat = isFlat;
        }

        public double m_171687_(LevelHeightAccessor level) {
            return isFlat ? level.m_141937_() : 63.0D;
        }
    }

    /** Extra per-block model data, by chunk (none unless set). */
    public static class ModelDataManager {
        private final Map<ChunkPos, Map<BlockPos, ModelData>> byChunk = new ConcurrentHashMap<>();

        public Map<BlockPos, ModelData> getAt(ChunkPos chunk) {
            return byChunk.getOrDefault(chunk, Map.of());
        }
    }
}

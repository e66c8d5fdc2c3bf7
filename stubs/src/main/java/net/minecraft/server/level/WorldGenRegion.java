// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion (host type; only what the mod uses).
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** The view world generation gets of a server level; here it reads and writes that level directly. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    @Override
    public ServerLevel m_6018_() {
        return level;
    }

    @Override
    public long m_7328_() {
        return level.m_7328_();
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return level.m_7702_(pos);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    @Override
    public ChunkAccess m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return level.m_6522_(chunkX, chunkZ, status, load);
    }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return level.m_7232_(chunkX, chunkZ);
    }

    @Override
    public DimensionType m_6042_() {
        return level.m_6042_();
    }

    @Override
    public boolean m_5776_() {
        return false;
    }

    @Override
    public RegistryAccess m_9598_() {
        return level.m_9598_();
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return level.m_204166_(pos);
    }

    @Override
    public WorldBorder m_6857_() {
        return level.m_6857_();
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return level.m_6924_(type, x, z);
    }

    @Override
    public FeatureFlagSet m_246046_() {
        return level.m_246046_();
    }

    /**
     * Sets the block in the level wherever it is, whereas Minecraft's region writes only into the
     * chunks it is generating and refuses positions outside them.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return level.m_7731_(pos, state, flags);
    }

    @Override
    public boolean m_7967_(Entity entity) {
        return level.m_7967_(entity);
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return level.m_6249_(except, box, filter);
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        return level.m_6443_(type, box, filter);
    }

    @Override
    public List<? extends Player> m_6907_() {
        return level.m_6907_();
    }

    @Override
    public MinecraftServer m_7654_() {
        return level.m_7654_();
    }

    /**
     * Hands out the level's own random, whereas Minecraft's region keeps a separate random seeded
     * from the world-generation state at its centre chunk.
     */
    @Override
    public RandomSource m_213780_() {
        return level.m_213780_();
    }

    @Override
    public long m_8044_() {
        return level.m_8044_();
    }

    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        level.m_186460_(pos, block, delay);
    }

    @Override
    public Difficulty m_46791_() {
        return level.m_46791_();
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (host type; only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    ChunkAccess m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    boolean m_7232_(int chunkX, int chunkZ);

    DimensionType m_6042_();

    boolean m_5776_();

    RegistryAccess m_9598_();

    Holder<Biome> m_204166_(BlockPos pos);

    WorldBorder m_6857_();

    int m_6924_(Heightmap.Types type, int x, int z);

    FeatureFlagSet m_246046_();

    default boolean isClientSide() {
        return m_5776_();
    }

    default <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        return m_9598_().m_255025_(key);
    }

    default ChunkAccess m_6325_(int chunkX, int chunkZ) {
        return m_6522_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
    }

    default ChunkAccess m_46865_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    default boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return m_46805_(pos);
    }

    /**
     * Minecraft takes from as the low corner and to as the high one. This stub sorts each axis
     * first, so corners given in either order test the same chunks.
     */
    default boolean m_46832_(BlockPos from, BlockPos to) {
        int minX = Math.min(from.m_123341_(), to.m_123341_()) >> 4, maxX = Math.max(from.m_123341_(), to.m_123341_()) >> 4;
        int minZ = Math.min(from.m_123343_(), to.m_123343_()) >> 4, maxZ = Math.max(from.m_123343_(), to.m_123343_()) >> 4;
        if (Math.max(from.m_123342_(), to.m_123342_()) < m_141937_() || Math.min(from.m_123342_(), to.m_123342_()) >= m_151558_())
            return false;
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++)
                if (!m_7232_(x, z)) return false;
        return true;
    }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return m_46832_(from, to);
    }

    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    default boolean m_46855_(AABB box) {
        int minX = Mth.m_14107_(box.f_82288_), maxX = Mth.m_14165_(box.f_82291_);
        int minY = Mth.m_14107_(box.f_82289_), maxY = Mth.m_14165_(box.f_82292_);
        int minZ = Mth.m_14107_(box.f_82290_), maxZ = Mth.m_14165_(box.f_82293_);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x < maxX; x++)
            for (int y = minY; y < maxY; y++)
                for (int z = minZ; z < maxZ; z++)
                    if (!m_8055_(cursor.m_122178_(x, y, z)).m_60819_().m_76178_()) return true;
        return false;
    }

    default boolean containsAnyLiquid(AABB box) {
        return m_46855_(box);
    }

    /** The collision shapes of the blocks that touch the box, placed at their positions. */
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        return () -> new BlockCollisions<VoxelShape>(this, entity, box, false, (pos, shape) -> shape);
    }

    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        return m_186434_(entity, box);
    }

    /**
     * This stub looks only at block collision shapes and counts any that it yields. Minecraft also
     * fails on a colliding entity and, when an entity is given, on the world border.
     */
    default boolean m_45756_(Entity entity, AABB box) {
        return !m_186434_(entity, box).iterator().hasNext();
    }

    default boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }

    default boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor (host type; only what the mod uses).
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelAccessor extends LevelReader {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_7967_(Entity entity);

    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);

    List<? extends Player> m_6907_();

    MinecraftServer m_7654_();

    RandomSource m_213780_();

    long m_8044_();

    void m_186460_(BlockPos pos, Block block, int delay);

    Difficulty m_46791_();

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return m_7731_(pos, state, flags);
    }

    default boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    default boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3 | (moving ? 64 : 0));
    }

    default boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    default MinecraftServer getServer() {
        return m_7654_();
    }

    default RandomSource getRandom() {
        return m_213780_();
    }

    default long m_46468_() {
        return m_8044_();
    }

    default long getDayTime() {
        return m_46468_();
    }

    /**
     * Minecraft leaves spectators out of this overload. This stub's filter takes every entity,
     * spectators included.
     */
    default List<Entity> m_45933_(Entity except, AABB box) {
        return m_6249_(except, box, entity -> true);
    }

    /**
     * Minecraft also leaves spectators out here. This stub's filter lets every entity of the type
     * through.
     */
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return m_6443_(type, box, filter);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return m_45976_(type, box);
    }

    default Player m_46003_(UUID id) {
        for (Player player : m_6907_()) if (id.equals(player.m_20148_())) return player;
        return null;
    }

    /** True when the state's collision shape placed at pos overlaps no collidable entity. */
    default boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.m_60742_(this, pos, context);
        if (shape.m_83281_()) return true;
        VoxelShape placed = shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        for (AABB part : placed.m_83299_()) {
            if (!m_6249_(null, part, entity -> !entity.m_213877_() && entity.m_5829_()).isEmpty()) return false;
        }
        return true;
    }

    /** No other collidable entity overlaps this entity's box. */
    default boolean isUnobstructed(Entity entity) {
        // Minecraft passes over an entity that rides the same vehicle as this one. This stub does
        // not.
        return m_6249_(entity, entity.m_20191_(), other -> !other.m_213877_() && other.m_5829_()).isEmpty();
    }
}

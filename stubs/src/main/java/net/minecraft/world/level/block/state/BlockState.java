// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (host type; only what the mod uses).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of property values of a block; shared, so states can be compared by identity. */
public class BlockState {
    /**
     * A fixed map of property values for one block, with each query handed to the owning block or
     * its Properties; setting a value returns the owner's shared state for the new map.
     */
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        // The tags bound to the block's registry entry (none unless bound from data).
        return net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(owner) != null
                && net.minecraftforge.registries.ForgeRegistries.BLOCKS.getDelegateOrThrow(owner).m_203656_(tag);
    }

    public boolean is(TagKey<Block> tag) {
        return m_204336_(tag);
    }

    public boolean isAir() {
        return m_60795_();
    }

    public boolean m_60795_() {
        return owner.properties().isAir();
    }

    public boolean m_155947_() {
        return owner instanceof net.minecraft.world.level.block.EntityBlock;
    }

    public boolean hasBlockEntity() {
        return m_155947_();
    }

    public boolean m_247087_() {
        return owner.properties().isReplaceable();
    }

    public boolean m_60629_(BlockPlaceContext context) {
        return owner.m_6864_(this, context);
    }

    public boolean m_280296_() {
        return !m_60795_() && owner.properties().hasCollision();
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return owner.properties().mapColor();
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return m_284242_(level, pos);
    }

    public float getFriction(LevelReader level, BlockPos pos, Entity entity) {
        return owner.getFriction(this, level, pos, entity);
    }

    public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.m_213898_(this, level, pos, random);
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return owner.m_7898_(this, level, pos);
    }

    public BlockState m_60715_(Mirror mirror) {
        return owner.m_6943_(this, mirror);
    }

    public BlockState m_60717_(Rotation rotation) {
        return owner.m_6843_(this, rotation);
    }

    public boolean m_60719_(BlockState neighbour, Direction face) {
        return owner.m_6104_(this, neighbour, face);
    }

    /**
     * Minecraft hashes the position to get this seed; this stub returns the packed position
     * unchanged.
     */
    public long m_60726_(BlockPos pos) {
        return pos.m_121878_();
    }

    public int m_60746_(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.m_6378_(this, level, pos, direction);
    }

    public int m_60739_(BlockGetter level, BlockPos pos) {
        return owner.m_7753_(this, level, pos);
    }

    public RenderShape m_60799_() {
        return owner.m_7514_(this);
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime();
    }

    /** requiresCorrectToolForDrops: the block drops its loot only to the right tool. */
    public boolean m_60834_() {
        return owner.properties().requiresCorrectToolForDrops();
    }

    /** getDestroyProgress: the share of the block the player digs in a tick. */
    public float m_60625_(net.minecraft.world.entity.player.Player player, BlockGetter level, BlockPos pos) {
        return owner.m_5880_(this, player, level, pos);
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return owner.properties().isRedstoneConductor(this, level, pos);
    }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        // Minecraft passes an empty collision context here; this stub passes null, so an owner's
        // shape override must accept null.
        return m_60651_(level, pos, null);
    }

    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.m_5940_(this, level, pos, context);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return m_60742_(level, pos, null);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return m_60812_(level, pos);
    }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.m_5939_(this, level, pos, context);
    }

    public VoxelShape m_60768_(BlockGetter level, BlockPos pos) {
        return owner.m_7952_(this, level, pos);
    }

    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return Block.m_49916_(m_60812_(level, pos));
    }

    /**
     * The face is ignored here; Minecraft checks that side's support shape, so a bottom slab is
     * sturdy on its lower face only.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return m_60838_(level, pos);
    }

    public boolean m_60815_() {
        return owner.properties().canOcclude();
    }

    public FluidState m_60819_() {
        return owner.m_5888_(this);
    }

    public FluidState getFluidState() {
        return m_60819_();
    }

    public boolean m_60823_() {
        return owner.m_6724_(this);
    }

    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
        return owner.getSoundType(this, level, pos, entity);
    }

    public BlockState m_60728_(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.m_7417_(this, direction, neighbour, level, pos, neighbourPos);
    }

    public void m_60701_(LevelAccessor level, BlockPos pos, int flags) {
        // Minecraft visits neighbours in its own fixed order, limits recursion and goes through
        // Block.updateOrDestroy, which breaks a neighbour that turned to air; this stub only sets
        // changed states, in Direction.values() order.
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.m_121945_(direction);
            BlockState neighbour = level.m_8055_(neighbourPos);
            BlockState updated = neighbour.m_60728_(direction.m_122424_(), this, level, neighbourPos, pos);
            if (updated != neighbour) level.m_7731_(neighbourPos, updated, flags);
        }
    }

    public void m_60753_(Level level, BlockPos pos, BlockState replacement, boolean moved) {
        owner.m_6810_(this, level, pos, replacement, moved);
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (current.equals(value)) return this;
        if (!property.m_6908_().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.m_49965_().state(changed);
    }

    public <T extends Comparable<T>> BlockState m_61122_(Property<T> property) {
        Collection<T> possible = property.m_6908_();
        T current = m_61143_(property);
        Iterator<T> it = possible.iterator();
        while (it.hasNext()) {
            if (it.next().equals(current)) return m_61124_(property, it.hasNext() ? it.next() : possible.iterator().next());
        }
        return this;
    }

    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return "Block{" + owner + "}";
        StringBuilder sb = new StringBuilder("Block{" + owner + "}[");
        boolean first = true;
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(entry.getKey().m_61708_()).append('=').append(entry.getValue());
        }
        return sb.append(']').toString();
    }
}

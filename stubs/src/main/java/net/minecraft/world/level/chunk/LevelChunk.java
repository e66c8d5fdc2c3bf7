// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (host type; only what the mod uses).
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk of a live level: setting a state runs the block's remove and place hooks and keeps the block entity in step. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, LevelChunk.class);
        this.level = level;
        gatherCapabilities();
    }

    public Level m_62953_() {
        return level;
    }

    @Override
    public ChunkStatus m_6415_() {
        return ChunkStatus.f_62326_;
    }

    /** Every chunk the stand-in host has made stays loaded, and the level tick runs its block entities and entities. */
    public FullChunkStatus m_287138_() {
        // This value is fixed here, while Minecraft reads it from the chunk's current load level.
        return FullChunkStatus.ENTITY_TICKING;
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        synchronized (blockEntities) {
            return Collections.unmodifiableMap(new java.util.LinkedHashMap<>(blockEntities));
        }
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return m_5685_(pos, EntityCreationType.CHECK);
    }

    public BlockEntity m_5685_(BlockPos pos, EntityCreationType creationType) {
        BlockEntity existing = super.m_7702_(pos);
        if (existing != null && !existing.m_58901_()) return existing;
        // Here CHECK never turns pending NBT into a block entity, and QUEUED creates one just as
        // IMMEDIATE does. Minecraft promotes pending NBT for any type and creates a block entity
        // only for IMMEDIATE.
        if (creationType == EntityCreationType.CHECK) return null;
        return createBlockEntity(pos.m_7949_());
    }

    private BlockEntity createBlockEntity(BlockPos pos) {
        BlockState state = m_8055_(pos);
        if (!(state.m_60734_() instanceof EntityBlock entityBlock)) return null;
        BlockEntity created = entityBlock.m_142194_(pos, state);
        if (created == null) return null;
        CompoundTag pending;
        synchronized (pendingBlockEntities) {
            pending = pendingBlockEntities.remove(pos);
        }
        created.m_142339_(level);
        if (pending != null) created.m_142466_(pending);
        m_142169_(created);
        created.onLoad();
        return created;
    }

    @Override
    public void m_142169_(BlockEntity blockEntity) {
        blockEntity.m_142339_(level);
        blockEntity.m_6339_();
        BlockEntity previous;
        synchronized (blockEntities) {
            previous = blockEntities.put(blockEntity.m_58899_(), blockEntity);
        }
        if (previous != null && previous != blockEntity) previous.m_7651_();
        m_8092_(true);
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockState previous = super.m_6978_(pos, state, moving);
        if (previous == null) return null;
        boolean blockChanged = !previous.m_60713_(state.m_60734_());
        // Both hooks run only when the block itself changes, while Minecraft runs them on the
        // server for any state change.
        if (blockChanged && !level.f_46443_) previous.m_60753_(level, pos, state, moving);
        else if (blockChanged && previous.m_155947_()) m_8114_(pos);
        if (state.m_155947_()) {
            BlockEntity blockEntity = m_5685_(pos, EntityCreationType.CHECK);
            if (blockEntity == null) createBlockEntity(pos.m_7949_());
            else blockEntity.m_155250_(state);
        }
        if (blockChanged && !level.f_46443_) state.m_60734_().m_6807_(state, level, pos, previous, moving);
        return previous;
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}

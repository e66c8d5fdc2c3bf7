// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (host type; only what the mod uses).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/**
 * A 16-wide column of the world: block states by section, block entities (and block entity NBT
 * not yet turned into one), biomes by quart, structure starts and references, and a changed flag.
 */
public abstract class ChunkAccess extends CapabilityProvider<ChunkAccess> implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    private volatile boolean unsaved;

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, Class<? extends ChunkAccess> capabilityBase) {
        super((Class) capabilityBase);
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.sections = new LevelChunkSection[height.m_151559_()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos m_7697_() {
        return chunkPos;
    }

    public ChunkPos getPos() {
        return m_7697_();
    }

    public abstract ChunkStatus m_6415_();

    @Override
    public int m_141928_() {
        return levelHeightAccessor.m_141928_();
    }

    @Override
    public int m_141937_() {
        return levelHeightAccessor.m_141937_();
    }

    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    public LevelChunkSection m_183278_(int sectionIndex) {
        return sections[sectionIndex];
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int index = m_151564_(pos.m_123342_());
        if (index < 0 || index >= sections.length) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        return sections[index].m_62982_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** Stores the state; returns the state it replaced, or null when nothing changed. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        int index = m_151564_(pos.m_123342_());
        if (index < 0 || index >= sections.length) return null;
        BlockState previous = sections[index].m_62986_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), state);
        if (previous == state) return null;
        this.unsaved = true;
        return previous;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        synchronized (blockEntities) {
            return blockEntities.get(pos);
        }
    }

    public void m_142169_(BlockEntity blockEntity) {
        synchronized (blockEntities) {
            blockEntities.put(blockEntity.m_58899_(), blockEntity);
        }
        this.unsaved = true;
    }

    public void m_8114_(BlockPos pos) {
        BlockEntity removed;
        synchronized (blockEntities) {
            removed = blockEntities.remove(pos);
        }
        if (removed != null) {
            removed.m_7651_();
            this.unsaved = true;
        }
    }

    /** Keeps block entity NBT at the position it names, to be made into a block entity later. */
    public void m_5604_(CompoundTag tag) {
        BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
        synchronized (pendingBlockEntities) {
            pendingBlockEntities.put(pos, tag);
        }
        this.unsaved = true;
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        m_8092_(unsaved);
    }

    public boolean m_6344_() {
        return unsaved;
    }

    public StructureStart m_213652_(Structure structure) {
        synchronized (structureStarts) {
            return structureStarts.get(structure);
        }
    }

    public void m_213792_(Structure structure, StructureStart start) {
        synchronized (structureStarts) {
            structureStarts.put(structure, start);
        }
        this.unsaved = true;
    }

    public LongSet m_213649_(Structure structure) {
        synchronized (structureReferences) {
            LongSet references = structureReferences.get(structure);
            return references == null ? new LongOpenHashSet() : references;
        }
    }

    public void m_213843_(Structure structure, long reference) {
        synchronized (structureReferences) {
            structureReferences.computeIfAbsent(structure, key -> new LongOpenHashSet()).add(reference);
        }
        this.unsaved = true;
    }

    private static long quartKey(int quartX, int quartY, int quartZ) {
        return ((long) quartX & 0x3FFFFFL) << 42 | ((long) quartY & 0xFFFFFL) << 22 | ((long) quartZ & 0x3FFFFFL);
    }

    /** The biome of the quart (one below or above the chunk: the nearest in it), or null while none has been filled in. */
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        int clampedY = Math.max(m_141937_() >> 2, Math.min(quartY, (m_151558_() >> 2) - 1));
        synchronized (biomes) {
            // X and Z are not reduced to this chunk, so a quart outside it finds nothing.
            // Minecraft's getNoiseBiome keeps only their low two bits and always reads this
            // chunk's sections.
            return biomes.get(quartKey(quartX, clampedY, quartZ));
        }
    }

    /** Asks the resolver for the biome of every quart of this chunk and keeps the answers. */
    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        int minQuartX = chunkPos.m_45604_() >> 2;
        int minQuartZ = chunkPos.m_45605_() >> 2;
        int minQuartY = m_141937_() >> 2;
        int maxQuartY = (m_151558_() >> 2) - 1;
        synchronized (biomes) {
            for (int qx = minQuartX; qx < minQuartX + 4; qx++)
                for (int qz = minQuartZ; qz < minQuartZ + 4; qz++)
                    for (int qy = minQuartY; qy <= maxQuartY; qy++)
                        biomes.put(quartKey(qx, qy, qz), resolver.m_203407_(qx, qy, qz, sampler));
        }
    }
}

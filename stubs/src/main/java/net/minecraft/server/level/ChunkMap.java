// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap (host type; only what the mod uses).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The stand-in keeps saved chunks in memory (its region store): a saved chunk is written as the
 * game's chunk NBT and read back from there. A player sees the chunks within the view distance of
 * the chunk it stands in.
 */
public class ChunkMap {
    private final ServerLevel level;
    private final java.util.Map<ChunkPos, CompoundTag> saved = new java.util.concurrent.ConcurrentHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();
    /** The server's view distance in chunks (the game's default). */
    private final int viewDistance = 10;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The holder of a chunk that is being loaded or changed; the stand-in keeps none. */
    private ChunkHolder getUpdatingChunkIfPresent(long chunkPos) {
        return null;
    }

    /** getPlayers: the players of this level that see the chunk, or with boundaryOnly those at the edge of their view. */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> players = new java.util.ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos at = player.m_146902_();
            int distance = Math.max(Math.abs(at.f_45578_ - pos.f_45578_), Math.abs(at.f_45579_ - pos.f_45579_));
            if (boundaryOnly ? distance == viewDistance : distance <= viewDistance) players.add(player);
        }
        return players;
    }

    public void m_274524_(List<ChunkAccess> chunks) {
    }

    /** The chunk NBT last saved for the position, if any. */
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        CompoundTag tag = saved.get(pos);
        return CompletableFuture.completedFuture(tag == null ? Optional.empty() : Optional.of(tag.m_6426_()));
    }

    /**
     * Saves one chunk (the game's private ChunkMap.save): its sections as block state palettes
     * with packed indices, and its block entities with their positions.
     */
    protected boolean save(ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("xPos", chunk.m_7697_().f_45578_);
        tag.m_128405_("zPos", chunk.m_7697_().f_45579_);
        net.minecraft.nbt.ListTag sections = new net.minecraft.nbt.ListTag();
        var chunkSections = chunk.m_7103_();
        int minSection = chunk.m_141937_() >> 4;
        for (int i = 0; i < chunkSections.length; i++) {
            java.util.Map<net.minecraft.world.level.block.state.BlockState, Integer> palette = new java.util.LinkedHashMap<>();
            int[] indices = new int[4096];
            for (int index = 0; index < 4096; index++) {
                var state = chunkSections[i].m_62982_(index & 15, index >> 8 & 15, index >> 4 & 15);
                indices[index] = palette.computeIfAbsent(state, key -> palette.size());
            }
            net.minecraft.nbt.ListTag entries = new net.minecraft.nbt.ListTag();
            for (var state : palette.keySet()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("Name", net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
                if (!state.m_61148_().isEmpty()) {
                    CompoundTag properties = new CompoundTag();
                    state.m_61148_().forEach((property, value) -> properties.m_128359_(property.m_61708_(), valueName(property, value)));
                    entry.m_128365_("Properties", properties);
                }
                entries.add(entry);
            }
            CompoundTag states = new CompoundTag();
            states.m_128365_("palette", entries);
            if (palette.size() > 1) {
                int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
                int perLong = 64 / bits;
                long[] data = new long[(4096 + perLong - 1) / perLong];
                for (int index = 0; index < 4096; index++) {
                    data[index / perLong] |= (long) indices[index] << (index % perLong) * bits;
                }
                states.m_128388_("data", data);
            }
            CompoundTag section = new CompoundTag();
            section.m_128344_("Y", (byte) (minSection + i));
            section.m_128365_("block_states", states);
            sections.add(section);
        }
        tag.m_128365_("sections", sections);
        net.minecraft.nbt.ListTag blockEntities = new net.minecraft.nbt.ListTag();
        if (chunk instanceof net.minecraft.world.level.chunk.LevelChunk levelChunk) {
            for (var blockEntity : levelChunk.m_62954_().values()) {
                if (!blockEntity.m_58901_()) blockEntities.add(blockEntity.m_187482_());
            }
        }
        tag.m_128365_("block_entities", blockEntities);
        saved.put(chunk.m_7697_(), tag);
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(net.minecraft.world.level.block.state.properties.Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }

    public void m_63514_() {
    }
}

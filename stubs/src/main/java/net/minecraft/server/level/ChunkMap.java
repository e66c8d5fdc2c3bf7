// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap (host type; only what the mod uses).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import com.mojang.datafixers.util.Pair;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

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

    /** resendBiomesForChunks: each player that sees some of the chunks is sent their biomes (ClientboundChunksBiomesPacket). */
    public void m_274524_(List<ChunkAccess> chunks) {
        Map<ServerPlayer, List<LevelChunk>> byPlayer = new java.util.LinkedHashMap<>();
        for (ChunkAccess chunk : chunks) {
            LevelChunk levelChunk = chunk instanceof LevelChunk loaded ? loaded : level.m_6325_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
            for (ServerPlayer player : m_183262_(chunk.m_7697_(), false)) {
                byPlayer.computeIfAbsent(player, p -> new java.util.ArrayList<>()).add(levelChunk);
            }
        }
        byPlayer.forEach((player, seen) -> player.connection.m_9829_(
                net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket.forChunks(seen)));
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

    // ---- what players are sent of this level (the game's entity tracking and chunk holders) ----

    /** One entity as the players that see it were last sent it. */
    private static final class TrackedEntity {
        final Set<ServerPlayer> seenBy = new HashSet<>();
        Vec3 position;
        float yRot;
        float xRot;
        float yHeadRot;
        Vec3 motion;
        int ticks;

        TrackedEntity(Entity entity) {
            sent(entity);
        }

        void sent(Entity entity) {
            position = entity.m_20182_();
            yRot = entity.m_146908_();
            xRot = entity.m_146909_();
            yHeadRot = entity.m_6080_();
            motion = entity.m_20184_();
        }

        void broadcast(Packet<?> packet) {
            for (ServerPlayer player : seenBy) player.connection.m_9829_(packet);
        }
    }

    private final Map<Entity, TrackedEntity> tracked = new java.util.IdentityHashMap<>();
    private final Map<ServerPlayer, Set<ChunkPos>> sentChunks = new java.util.IdentityHashMap<>();
    private final Set<BlockPos> changedBlocks = new java.util.LinkedHashSet<>();

    /** blockChanged: players that have the chunk are sent the block on the next tick. */
    public synchronized void blockChanged(BlockPos pos) {
        changedBlocks.add(pos.m_7949_());
    }

    /**
     * Sends each player (with a connection) of this level what it sees and what changed there: the
     * chunks within the view distance it was not sent yet, the changed blocks of chunks it has (with
     * their block entities' update packets), and the entities within their type's tracking range:
     * a newly seen one is sent whole (its add packet and synced data, a living one's equipment and
     * effects; Forge's StartTracking event follows), one seen before its place, facing and motion
     * every update interval, its motion when it was marked (hurtMarked, then cleared), its changed synced
     * data and a living one's changed synced attributes (the motion, data and attributes to itself too when it
     * is a player; its changed equipment goes from its own tick), and one no
     * longer seen or gone is removed (StopTracking).
     */
    public synchronized void tick() {
        List<ServerPlayer> players = new java.util.ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) if (player.connection != null) players.add(player);
        sentChunks.keySet().retainAll(players);
        for (ServerPlayer player : players) sendChunks(player, sentChunks.computeIfAbsent(player, p -> new HashSet<>()));
        for (BlockPos pos : changedBlocks) {
            BlockEntity blockEntity = level.m_7702_(pos);
            Packet<?> update = blockEntity == null ? null : blockEntity.m_58483_();
            for (ServerPlayer player : players) {
                if (sentChunks.get(player).contains(new ChunkPos(pos))) {
                    player.connection.m_9829_(new ClientboundBlockUpdatePacket(pos, level.m_8055_(pos)));
                    if (update != null) player.connection.m_9829_(update);
                }
            }
        }
        changedBlocks.clear();
        Set<Entity> live = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Entity entity : level.m_8583_()) {
            live.add(entity);
            TrackedEntity entry = tracked.computeIfAbsent(entity, TrackedEntity::new);
            for (ServerPlayer player : List.copyOf(entry.seenBy)) {
                if (!players.contains(player) || !sees(player, entity)) stopSeeing(entry, entity, player);
            }
            for (ServerPlayer player : players) {
                if (!entry.seenBy.contains(player) && sees(player, entity)) startSeeing(entry, entity, player);
            }
            sendChanges(entry, entity);
        }
        for (var it = tracked.entrySet().iterator(); it.hasNext(); ) {
            var gone = it.next();
            if (!live.contains(gone.getKey())) {
                for (ServerPlayer player : List.copyOf(gone.getValue().seenBy)) stopSeeing(gone.getValue(), gone.getKey(), player);
                it.remove();
            }
        }
    }

    /** The chunks within the view distance that the player was not sent yet go to it; those out of it are forgotten. */
    private void sendChunks(ServerPlayer player, Set<ChunkPos> sent) {
        ChunkPos at = player.m_146902_();
        sent.removeIf(pos -> Math.max(Math.abs(pos.f_45578_ - at.f_45578_), Math.abs(pos.f_45579_ - at.f_45579_)) > viewDistance);
        for (LevelChunk chunk : level.chunks()) {
            ChunkPos pos = chunk.m_7697_();
            if (Math.max(Math.abs(pos.f_45578_ - at.f_45578_), Math.abs(pos.f_45579_ - at.f_45579_)) <= viewDistance && sent.add(pos)) {
                player.connection.m_9829_(new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(), null, null));
            }
        }
    }

    /**
     * A player joining on its connection (a joining player's addEntity; also a client logging in again as it): what it
     * was sent before is forgotten (the entities it saw stop being seen by it), then it is sent at once the chunks
     * within the view distance and the entities it sees.
     */
    public synchronized void addPlayer(ServerPlayer player) {
        Set<ChunkPos> sent = new HashSet<>();
        sentChunks.put(player, sent);
        sendChunks(player, sent);
        for (Entity entity : level.m_8583_()) {
            TrackedEntity entry = tracked.computeIfAbsent(entity, TrackedEntity::new);
            if (entry.seenBy.contains(player)) stopSeeing(entry, entity, player);
            if (sees(player, entity)) startSeeing(entry, entity, player);
        }
    }

    /** Packets to the players that see the entity (broadcast). */
    public synchronized void broadcast(Entity entity, Packet<?> packet) {
        TrackedEntity entry = tracked.get(entity);
        if (entry != null) entry.broadcast(packet);
    }

    /** Packets to the players that see the entity, and to the entity itself when it is a player (broadcastAndSend). */
    public synchronized void broadcastAndSend(Entity entity, Packet<?> packet) {
        TrackedEntity entry = tracked.get(entity);
        if (entry != null) entry.broadcast(packet);
        if (entity instanceof ServerPlayer player && player.connection != null) player.connection.m_9829_(packet);
    }

    /** Host: whether the player is among those that see the entity (sent it while tracking it). */
    public synchronized boolean seenBy(Entity entity, ServerPlayer player) {
        TrackedEntity entry = tracked.get(entity);
        return entry != null && entry.seenBy.contains(player);
    }

    /** Host: whether the player was sent the chunk (it is within its view). */
    public synchronized boolean sentTo(ChunkPos pos, ServerPlayer player) {
        Set<ChunkPos> sent = sentChunks.get(player);
        return sent != null && sent.contains(pos);
    }

    private boolean sees(ServerPlayer player, Entity entity) {
        if (player == entity) return false;
        double range = Math.min(entity.m_6095_().m_20681_(), viewDistance) * 16;
        double dx = player.m_20185_() - entity.m_20185_();
        double dz = player.m_20189_() - entity.m_20189_();
        return dx * dx + dz * dz <= range * range;
    }

    private void startSeeing(TrackedEntity entry, Entity entity, ServerPlayer player) {
        entry.seenBy.add(player);
        player.connection.m_9829_(entity.m_5654_());
        List<SynchedEntityData.DataValue<?>> values = entity.m_20088_().m_252804_();
        if (values != null) player.connection.m_9829_(new ClientboundSetEntityDataPacket(entity.m_19879_(), values));
        if (entity instanceof LivingEntity living) {
            List<Pair<EquipmentSlot, ItemStack>> equipment = new java.util.ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!living.m_6844_(slot).m_41619_()) equipment.add(Pair.of(slot, living.m_6844_(slot)));
            }
            if (!equipment.isEmpty()) player.connection.m_9829_(new ClientboundSetEquipmentPacket(entity.m_19879_(), equipment));
            for (MobEffectInstance effect : living.m_21220_()) {
                player.connection.m_9829_(new ClientboundUpdateMobEffectPacket(entity.m_19879_(), effect));
            }
        }
        entity.m_6457_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
    }

    private void stopSeeing(TrackedEntity entry, Entity entity, ServerPlayer player) {
        entry.seenBy.remove(player);
        player.connection.m_9829_(new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
        entity.m_6452_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
    }

    private void sendChanges(TrackedEntity entry, Entity entity) {
        if (entry.ticks++ % entity.m_6095_().m_20682_() == 0) {
            if (!entity.m_20182_().equals(entry.position) || entity.m_146908_() != entry.yRot || entity.m_146909_() != entry.xRot) {
                entry.broadcast(new ClientboundTeleportEntityPacket(entity));
            }
            if (entity.m_6080_() != entry.yHeadRot) entry.broadcast(new ClientboundRotateHeadPacket(entity));
            if (!entity.m_20184_().equals(entry.motion)) entry.broadcast(new ClientboundSetEntityMotionPacket(entity));
            entry.sent(entity);
        }
        if (entity.f_19864_) {
            broadcastAndSend(entity, new ClientboundSetEntityMotionPacket(entity));
            entity.f_19864_ = false;
        }
        List<SynchedEntityData.DataValue<?>> changed = entity.m_20088_().m_135378_();
        if (changed != null) broadcastAndSend(entity, new ClientboundSetEntityDataPacket(entity.m_19879_(), changed));
        if (entity instanceof LivingEntity living) {
            Set<AttributeInstance> dirty = living.m_21204_().getDirtyAttributes();
            if (!dirty.isEmpty()) broadcastAndSend(entity, new ClientboundUpdateAttributesPacket(entity.m_19879_(), dirty));
            dirty.clear();
        }
    }
}

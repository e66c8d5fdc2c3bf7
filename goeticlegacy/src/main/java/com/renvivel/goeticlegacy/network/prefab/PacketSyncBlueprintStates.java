/*
 * Carries blueprint states from server to client, either as a single entry or as a full set that
 * replaces the client cache. Server code calls one of the send helpers, which builds the packet
 * with a constructor. The network layer then runs encode, and decode on the receiving side. Handle
 * queues the cache update and runs it only on the client. Encode and decode must read and write
 * fields in the same order.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.util.ClientBlueprintCache;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem.BlueprintState;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Syncs blueprint states to clients, either one entry or a full set that replaces the client
 * cache.
 */
public class PacketSyncBlueprintStates {

    // 0 = single update, 1 = bulk replace
    private final int mode;
    /**
     * Lists built by the public constructors cannot be modified, while decode builds a plain
     * ArrayList.
     */
    private final List<Entry> entries;

    /**
     * Single-update form: mode 0 with exactly one entry.
     */
    public PacketSyncBlueprintStates(UUID uuid, BlueprintState state,
                                     @Nullable BlockPos pos, @Nullable ResourceKey<Level> dim) {
        this.mode    = 0;
        this.entries = List.of(new Entry(uuid, state, pos, dim));
    }

    /**
     * Builds a bulk packet keyed by states; positions or dims with no matching state are dropped,
     * and missing ones become null.
     */
    public PacketSyncBlueprintStates(Map<UUID, BlueprintState> states,
                                     Map<UUID, BlockPos> positions,
                                     Map<UUID, ResourceKey<Level>> dims) {
        this.mode = 1;
        List<Entry> list = new ArrayList<>();
        // Entries follow the iteration order of states. For example, states {A, B} with positions
        // {A, C} yields A with its position and B with a null position, while C is ignored.
        for (var e : states.entrySet()) {
            UUID uuid = e.getKey();
            list.add(new Entry(uuid, e.getValue(), positions.get(uuid), dims.get(uuid)));
        }
        this.entries = Collections.unmodifiableList(list);
    }

    /**
     * Used only by decode, which passes on the mode value exactly as it was read. Handle treats
     * any mode other than 1 like a single update.
     */
    private PacketSyncBlueprintStates(int mode, List<Entry> entries) {
        this.mode    = mode;
        this.entries = entries;
    }

    /**
     * Position and dimension are each preceded by a presence flag, so decode must read the flag
     * before the value.
     */
    public static void encode(PacketSyncBlueprintStates msg, FriendlyByteBuf buf) {
        // The mode and entry count come first, so decode can size its list and loop exactly count
        // times.
        buf.m_130130_(msg.mode);
        buf.m_130130_(msg.entries.size());
        for (Entry e : msg.entries) {
            buf.m_130077_(e.uuid);
            // The state travels as its integer value, and decode turns it back with
            // BlueprintState.fromValue.
            buf.m_130130_(e.state.getValue());
            boolean hasPos = e.pos != null;
            buf.writeBoolean(hasPos);
            if (hasPos) buf.m_130064_(e.pos);
            boolean hasDim = e.dim != null;
            buf.writeBoolean(hasDim);
            // The dimension travels as its location string and is rebuilt as a level key on
            // decode.
            if (hasDim) buf.m_130070_(e.dim.m_135782_().toString());
        }
    }

    public static PacketSyncBlueprintStates decode(FriendlyByteBuf buf) {
        // Reads mirror encode in the same order: mode, count, then per entry the uuid, state
        // value, position flag and value, and dimension flag and string.
        int mode  = buf.m_130242_();
        int count = buf.m_130242_();
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID          uuid  = buf.m_130259_();
            BlueprintState state = BlueprintState.fromValue(buf.m_130242_());
            BlockPos      pos   = buf.readBoolean() ? buf.m_130135_() : null;
            ResourceKey<Level> dim = null;
            if (buf.readBoolean()) {
                // The key is rebuilt from the parsed location string under the given registry key.
                dim = ResourceKey.m_135785_(Registries.f_256858_,
                        ResourceLocation.parse(buf.m_130277_()));
            }
            entries.add(new Entry(uuid, state, pos, dim));
        }
        return new PacketSyncBlueprintStates(mode, entries);
    }

    public static void handle(PacketSyncBlueprintStates msg, Supplier<NetworkEvent.Context> ctx) {
        // The cache update is queued onto the main thread and runs only on the client
        // distribution, so a dedicated server does nothing here.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // Bulk mode hands over states and positions, then applies decoded dimensions per entry.
            if (msg.mode == 1) {
                // The first pass collects every state, but adds a position only when one is
                // present.
                Map<UUID, BlueprintState> states    = new HashMap<>();
                Map<UUID, BlockPos>       positions = new HashMap<>();
                for (var e : msg.entries) {
                    states.put(e.uuid, e.state);
                    if (e.pos != null) positions.put(e.uuid, e.pos);
                }
                ClientBlueprintCache.bulkReplace(states, positions);
                // This second pass runs after the replace, so each entry with a dimension is
                // written again with that dimension on top of the replaced set. Entries without a
                // dimension keep whatever the replace stored.
                for (var e : msg.entries) {
                    if (e.dim != null) ClientBlueprintCache.put(e.uuid, e.state, e.pos, e.dim);
                }
            } else {
                // Mode 0, and any value other than 1, writes each entry directly, including null
                // position or dimension.
                for (var e : msg.entries) {
                    ClientBlueprintCache.put(e.uuid, e.state, e.pos, e.dim);
                }
            }
        }));
        // The packet is marked handled right away, without waiting for the queued work to run.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Sends one entry to one player only, for example to refresh a single blueprint for its
     * holder.
     */
    public static void sendToPlayer(ServerPlayer player, UUID uuid,
                                    BlueprintState state, @Nullable BlockPos pos,
                                    @Nullable ResourceKey<Level> dim) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncBlueprintStates(uuid, state, pos, dim));
    }

    /**
     * Sends a full replacement set to one player, built from the three maps keyed by uuid.
     */
    public static void sendBulkToPlayer(ServerPlayer player,
                                        Map<UUID, BlueprintState> states,
                                        Map<UUID, BlockPos> positions,
                                        Map<UUID, ResourceKey<Level>> dims) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncBlueprintStates(states, positions, dims));
    }

    public static void sendToAll(UUID uuid, BlueprintState state,
                                 @Nullable BlockPos pos, @Nullable ResourceKey<Level> dim) {
        // Sends one entry to every connected player.
        ModNetwork.INSTANCE.send(PacketDistributor.ALL.noArg(),
                new PacketSyncBlueprintStates(uuid, state, pos, dim));
    }

    public static void sendBulkToAll(Map<UUID, BlueprintState> states,
                                     Map<UUID, BlockPos> positions,
                                     Map<UUID, ResourceKey<Level>> dims) {
        // Sends the full replacement set to every connected player, so each client cache is
        // rebuilt from these maps.
        ModNetwork.INSTANCE.send(PacketDistributor.ALL.noArg(),
                new PacketSyncBlueprintStates(states, positions, dims));
    }

    /**
     * pos and dim are null when the server has no location for the blueprint.
     */
    private record Entry(UUID uuid, BlueprintState state,
                         @Nullable BlockPos pos,
                         @Nullable ResourceKey<Level> dim) {}
}

/*
 * Tells one player's client the outcome of a NightCube sacrifice: dimension, altar position,
 * capacity and the slots marked permanent. send builds the message for a single ServerPlayer.
 * decode rebuilds it through the validating constructor, so received data gets the same checks as
 * sent data. handle queues ClientDistUtil.receiveNightCubeSacrifice on the context's work queue.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketNightCubeSacrificeSuccess(
    UUID operationId,
    ResourceLocation dimension,
    BlockPos altar,
    int capacity,
    int[] permanentSlots) {

    public PacketNightCubeSacrificeSuccess {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(dimension);
        altar = Objects.requireNonNull(altar).m_7949_();
        // Capacity must be a multiple of 3 from 3 to 60, with between 1 and capacity permanent
        // slots; capacity 9 allows at most nine.
        if (capacity < 3 || capacity > 60 || capacity % 3 != 0 || permanentSlots == null || permanentSlots.length == 0 || permanentSlots.length > capacity)
            throw new IllegalArgumentException("Invalid sacrifice result size");
        // Cloning here and in the accessor stops outside code from changing the record's array
        // after the checks have run.
        permanentSlots = permanentSlots.clone();
        // Each slot must lie in 0..capacity-1 and appear only once; capacity 9 with slots {0, 4,
        // 4} throws on the second 4.
        boolean[] seen = new boolean[capacity];
        for (int slot : permanentSlots) {
            if (slot < 0 || slot >= capacity || seen[slot]) throw new IllegalArgumentException("Invalid permanent slot " + slot);
            seen[slot] = true;
        }
    }

    @Override public int[] permanentSlots() { return permanentSlots.clone(); }

    public static void encode(PacketNightCubeSacrificeSuccess msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.operationId); buf.m_130085_(msg.dimension); buf.m_130064_(msg.altar);
        buf.m_130130_(msg.capacity); buf.m_130089_(msg.permanentSlots);
    }

    public static PacketNightCubeSacrificeSuccess decode(FriendlyByteBuf buf) {
        // The 60 passed to m_130116_ matches the largest capacity the constructor accepts.
        return new PacketNightCubeSacrificeSuccess(buf.m_130259_(), buf.m_130281_(), buf.m_130135_(),
            buf.m_130242_(), buf.m_130116_(60));
    }

    public static void handle(PacketNightCubeSacrificeSuccess msg, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ClientDistUtil.receiveNightCubeSacrifice(msg));
        context.get().setPacketHandled(true);
    }

    public static void send(ServerPlayer player, UUID operationId, ResourceLocation dimension, BlockPos altar,
                            int capacity, int[] permanentSlots) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
            new PacketNightCubeSacrificeSuccess(operationId, dimension, altar, capacity, permanentSlots));
    }
}

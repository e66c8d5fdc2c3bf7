/*
 * Tells the client that a prefab visual operation has finished, giving the operation's UUID, how
 * it ended and a seed, and passes it to PrefabVisualDirector.end on the work queue.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.visual.PrefabVisualDirector;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketPrefabVisualEnd(UUID operationId, Result result, long seed) {
    public enum Result {
        COMPLETED,
        CONFLICTED,
        FAILED,
        CANCELLED,
        INTERRUPTED
    }

    /**
     * Encode and decode use the same order: id, result, seed. Changing one without the other
     * misreads every later field.
     */
    public static void encode(PacketPrefabVisualEnd value, FriendlyByteBuf buffer) {
        buffer.m_130077_(value.operationId);
        buffer.m_130068_(value.result);
        buffer.writeLong(value.seed);
    }

    public static PacketPrefabVisualEnd decode(FriendlyByteBuf buffer) {
        return new PacketPrefabVisualEnd(buffer.m_130259_(), buffer.m_130066_(Result.class), buffer.readLong());
    }

    public static void handle(PacketPrefabVisualEnd value, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> PrefabVisualDirector.end(value));
        context.get().setPacketHandled(true);
    }
}

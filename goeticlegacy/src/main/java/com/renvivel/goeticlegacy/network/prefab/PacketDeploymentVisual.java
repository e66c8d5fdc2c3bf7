/*
 * Client-bound update about one deployment operation: its id, the event kind, the chunk and origin
 * block, a progress value, a theme string of at most 64 characters and a seed. encode and decode
 * must keep the same field order. The chunk is sent as one long and rebuilt with ChunkPos's long
 * constructor. handle passes the decoded record to DeploymentVisualClient on the client work
 * queue.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.DeploymentVisualClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.network.NetworkEvent;

public record PacketDeploymentVisual(UUID operationId, Event event, ChunkPos chunk, BlockPos origin, float progress,
        String theme, long seed) {

    /**
     * Stage reported by an update; both sides decode it against this enum class, so they must
     * share the same constants in the same order.
     */
    public enum Event {
        PROGRESS,
        SEALED,
        COMPLETED,
        CONFLICTED
    }

    public static void encode(PacketDeploymentVisual value, FriendlyByteBuf buffer) {
        buffer.m_130077_(value.operationId);
        buffer.m_130068_(value.event);
        // The chunk position is packed into one long here and unpacked by the ChunkPos(long)
        // constructor in decode.
        buffer.writeLong(value.chunk.m_45588_());
        buffer.m_130064_(value.origin);
        buffer.writeFloat(value.progress);
        // The 64-character limit here matches the one in decode; changing one without the other
        // breaks reading.
        buffer.m_130072_(value.theme, 64);
        buffer.writeLong(value.seed);
    }

    public static PacketDeploymentVisual decode(FriendlyByteBuf buffer) {
        return new PacketDeploymentVisual(
                buffer.m_130259_(),
                buffer.m_130066_(Event.class),
                new ChunkPos(buffer.readLong()),
                buffer.m_130135_(),
                buffer.readFloat(),
                buffer.m_130136_(64),
                buffer.readLong());
    }

    public static void handle(PacketDeploymentVisual value, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DeploymentVisualClient.accept(value));
        context.get().setPacketHandled(true);
    }
}

/*
 * Carries a client's request for a structure preview to the server and answers it. The record
 * holds a request id, a StructurePreviewKey and a quality, and encode and decode move them through
 * the buffer in a fixed order. handle runs on the server's work queue. It asks
 * StructurePreviewResolver for the data and streams the result back to the sending player through
 * PacketStructurePreviewChunk, tagged with the same request id and cache key.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewData;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewKey;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewQuality;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewResolver;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record PacketRequestStructurePreview(int requestId, StructurePreviewKey key,
                                            StructurePreviewQuality quality) {
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketRequestStructurePreview.class);

    /**
     * Field order and string limits (256 for the cache key, 32 for the source, 256 for the
     * template name) must stay identical to decode. The blueprint id is optional, so a presence
     * flag goes first: a null id writes just false, and a set id writes true followed by the UUID.
     */
    public static void encode(PacketRequestStructurePreview message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.requestId);
        buffer.m_130072_(message.key.cacheKey(), 256);
        buffer.m_130072_(message.key.source(), 32);
        buffer.m_130072_(message.key.templateName(), 256);
        buffer.writeBoolean(message.key.blueprintId() != null);
        if (message.key.blueprintId() != null) {
            buffer.m_130077_(message.key.blueprintId());
        }
        buffer.m_130068_(message.quality);
    }

    public static PacketRequestStructurePreview decode(FriendlyByteBuf buffer) {
        int requestId = buffer.m_130242_();
        String cacheKey = buffer.m_130136_(256);
        String source = buffer.m_130136_(32);
        String template = buffer.m_130136_(256);
        UUID blueprintId = buffer.readBoolean() ? buffer.m_130259_() : null;
        return new PacketRequestStructurePreview(requestId,
                new StructurePreviewKey(cacheKey, source, template, blueprintId),
                buffer.m_130066_(StructurePreviewQuality.class));
    }

    public static void handle(PacketRequestStructurePreview message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is taken on the network thread before queueing; a null sender makes the
        // queued task do nothing.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player == null) {
                return;
            }
            try {
                StructurePreviewData data = StructurePreviewResolver.resolvePreview(player, message.key,
                        message.quality);
                // A null result from the resolver means no preview can be built, so the client
                // gets no reply for this request id.
                if (data == null) {
                    return;
                }
                PacketStructurePreviewChunk.sendChunked(
                        message.requestId,
                        message.key.cacheKey(),
                        data,
                        PacketDistributor.PLAYER.with(() -> player));
            } catch (Exception exception) {
                // Any failure in resolving or sending is logged together with the trailing
                // exception's stack trace and goes no further than this task.
                LOGGER.warn("Failed to build {} structure preview for {}", message.quality,
                        message.key.cacheKey(), exception);
            }
        });
        context.setPacketHandled(true);
    }
}

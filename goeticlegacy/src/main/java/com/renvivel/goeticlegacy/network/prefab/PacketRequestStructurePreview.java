/*
 * Serves structure preview requests from clients. decode rebuilds the StructurePreviewKey and
 * quality from the wire, and handle resolves the preview through StructurePreviewService. The
 * result is streamed back in chunks to the requesting player only, tagged with the request id and
 * cache key so replies can be matched to requests. A null result sends nothing, and failures are
 * only logged.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewData;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewKey;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewQuality;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewService;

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
    private static final Logger LOGGER =
            LoggerFactory.getLogger(PacketRequestStructurePreview.class);

    /**
     * The field order and the string limits of 256, 32 and 256 must match decode, and blueprintId
     * is preceded by a boolean because it may be null.
     */
    public static void encode(PacketRequestStructurePreview msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.requestId);
        buf.m_130072_(msg.key.cacheKey(), 256);
        buf.m_130072_(msg.key.source(), 32);
        buf.m_130072_(msg.key.templateName(), 256);
        buf.writeBoolean(msg.key.blueprintId() != null);
        if (msg.key.blueprintId() != null) {
            buf.m_130077_(msg.key.blueprintId());
        }
        buf.m_130068_(msg.quality);
    }

    public static PacketRequestStructurePreview decode(FriendlyByteBuf buf) {
        int requestId = buf.m_130242_();
        String cacheKey = buf.m_130136_(256);
        String source = buf.m_130136_(32);
        String templateName = buf.m_130136_(256);
        // The UUID is read only when the flag is true; otherwise the key gets a null blueprintId.
        UUID blueprintId = buf.readBoolean() ? buf.m_130259_() : null;
        StructurePreviewQuality quality = buf.m_130066_(StructurePreviewQuality.class);
        return new PacketRequestStructurePreview(
                requestId,
                new StructurePreviewKey(cacheKey, source, templateName, blueprintId),
                quality);
    }

    public static void handle(PacketRequestStructurePreview msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The sender is read before queuing and captured by the lambda, and a null sender ends the
        // work with no reply.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender == null) {
                return;
            }
            try {
                StructurePreviewData data =
                        StructurePreviewService.resolvePreview(sender, msg.key, msg.quality);
                // When no preview is available, no reply is sent at all, so nothing comes back for
                // this requestId.
                if (data == null) {
                    return;
                }
                // The reply goes only to the requesting player, echoing requestId and the key's
                // cacheKey.
                PacketStructurePreviewChunk.sendChunked(
                        msg.requestId,
                        msg.key.cacheKey(),
                        data,
                        PacketDistributor.PLAYER.with(() -> sender));
            } catch (Exception e) {
                // The exception comes after the two placeholder values, so SLF4J logs its stack
                // trace instead of treating it as a format argument.
                LOGGER.warn(
                        "Failed to build {} structure preview for {}",
                        msg.quality,
                        msg.key.cacheKey(),
                        e);
            }
        });
        context.setPacketHandled(true);
    }
}

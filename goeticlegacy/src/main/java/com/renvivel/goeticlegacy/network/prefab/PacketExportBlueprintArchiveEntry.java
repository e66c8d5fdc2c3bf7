/*
 * Client request to export one blueprint archive record, answered on the server thread. The
 * handler asks the archive service for the export bytes and file name and hashes the bytes with
 * SHA-256. It streams the bytes back through the chunked export packet under a fresh random id,
 * then logs the result. Any failure is logged as a warning and reported to the player as a chat
 * message; this includes the service rejecting the request.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveCategory;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveService;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record PacketExportBlueprintArchiveEntry(
        BlueprintArchiveCategory category,
        String recordId) {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(PacketExportBlueprintArchiveEntry.class);

    public static void encode(PacketExportBlueprintArchiveEntry message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.category);
        // The record id is capped at 128 characters here and in decode; the two limits must match.
        buffer.m_130072_(message.recordId, 128);
    }

    public static PacketExportBlueprintArchiveEntry decode(FriendlyByteBuf buffer) {
        return new PacketExportBlueprintArchiveEntry(
                buffer.m_130066_(BlueprintArchiveCategory.class),
                buffer.m_130136_(128));
    }

    public static void handle(PacketExportBlueprintArchiveEntry message,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            try {
                BlueprintArchiveService.Export export = BlueprintArchiveService.export(
                        player, message.category, message.recordId);
                // HexFormat.of() produces lowercase hex, so the 32-byte digest becomes a
                // 64-character string that is sent alongside the bytes.
                String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(export.bytes()));
                // Each export gets its own random UUID, along with the file name, the digest and
                // the raw bytes.
                PacketBlueprintExportChunk.send(player, UUID.randomUUID(), export.filename(),
                        sha256, export.bytes());
                LOGGER.info(
                        "[PrefabArchive] Export sent: player={} category={} record={} file={} bytes={}",
                        player.m_36316_().getName(), message.category, message.recordId,
                        export.filename(), export.bytes().length);
            } catch (Exception exception) {
                // Any exception thrown in the try block lands here, including one from the
                // MessageDigest lookup; the same message is logged and sent to the player.
                LOGGER.warn(
                        "[PrefabArchive] Export rejected: player={} category={} record={} reason={}",
                        player.m_36316_().getName(), message.category, message.recordId,
                        exception.getMessage());
                player.m_213846_(
                        Component.m_237113_("Blueprint export: " + exception.getMessage()));
            }
        });
        context.setPacketHandled(true);
    }
}

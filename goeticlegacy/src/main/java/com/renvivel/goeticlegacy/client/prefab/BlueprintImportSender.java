/*
 * Uploads one ".nbt" file from the exports directory to the server in chunks. begin checks the
 * path and size, reads and hashes the file, and stores it as the single active upload. On each
 * client tick end, clientTick sends up to 16 chunks through ModNetwork, then clears the upload and
 * reports when the last one goes out. Each chunk carries the id, name, hash, total length, index
 * and count. Logging out, or a null result from the client check in clientTick, drops the upload.
 * Errors from begin appear in chat instead of being thrown.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketBlueprintImportChunk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class BlueprintImportSender {
    /**
     * Null when idle. Only one upload can exist at a time.
     */
    private static Upload active;

    private BlueprintImportSender() {}

    public static void begin(Path source) {
        try {
            // Thrown inside the try so it reaches the player as a chat message.
            if (active != null) throw new IllegalStateException("An import is already uploading");
            Path root = exportDirectory().toAbsolutePath().normalize();
            Path file = source.toAbsolutePath().normalize();
            // Both paths are made absolute and normalized before the startsWith check, so a path
            // with ".." segments is judged by where it really points.
            if (!file.startsWith(root) || !file.getFileName().toString().endsWith(".nbt"))
                throw new IllegalArgumentException("Select a .nbt file from the export directory");
            // 64 MiB package limit
            if (Files.size(file) > 67108864L)
                throw new IllegalArgumentException("Blueprint exceeds the size limit");
            // The length is checked again on the bytes actually read, because the file can change
            // after the size check. This also rejects empty files.
            byte[] bytes = Files.readAllBytes(file);
            if (bytes.length < 1 || bytes.length > 67108864)
                throw new IllegalArgumentException("Blueprint package exceeds the size limit");
            // The hash covers the whole file and is sent with every chunk so the receiver can
            // check the joined result.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            active = new Upload(UUID.randomUUID(), file.getFileName().toString(), hash, bytes);
            message(Component.m_237110_("message.goeticlegacy.blueprint_archive.upload_started",
                    file.getFileName().toString()));
        } catch (Exception failure) {
            message(Component.m_237113_("Blueprint import: " + failure.getMessage()));
        }
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase sends, so each tick sends one batch at most.
        if (event.phase != TickEvent.Phase.END || active == null) return;
        // If this returns null the upload is discarded without any message.
        if (Minecraft.m_91087_().m_91403_() == null) {
            active = null;
            return;
        }
        // At most 16 chunks of 24576 bytes per tick
        for (int sent = 0; sent < 16 && active != null; sent++) {
            Upload upload = active;
            int count = upload.count();
            int index = upload.next++;
            // For a 50000-byte file, count is 3. The chunks cover 0..24575, 24576..49151 and
            // 49152..49999 (848 bytes), and all three go out in one tick.
            int start = index * 24576;
            byte[] chunk = Arrays.copyOfRange(upload.bytes, start,
                    Math.min(upload.bytes.length, start + 24576));
            ModNetwork.INSTANCE.sendToServer(new PacketBlueprintImportChunk(
                    upload.id, upload.filename, upload.sha256, upload.bytes.length, index, count, chunk));
            // Clearing active also ends the loop through its condition.
            if (upload.next >= count) {
                active = null;
                message(Component.m_237115_("message.goeticlegacy.blueprint_archive.upload_complete"));
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        active = null;
    }

    public static Path exportDirectory() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config/goeticlegacy/exports");
    }

    private static void message(Component text) {
        if (Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().f_91074_.m_213846_(text);
    }

    private static final class Upload {
        final UUID id;
        final String filename;
        final String sha256;
        final byte[] bytes;
        int next;

        Upload(UUID id, String filename, String sha256, byte[] bytes) {
            this.id = id;
            this.filename = filename;
            this.sha256 = sha256;
            this.bytes = bytes;
        }

        /**
         * Ceiling division: 24576 bytes gives 1 chunk and 24577 gives 2. Bytes are never empty
         * here because begin rejects that.
         */
        int count() {
            return (bytes.length + 24576 - 1)
                    / 24576;
        }
    }
}

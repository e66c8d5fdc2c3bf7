/*
 * Reassembles blueprint files that arrive as chunk packets keyed by transfer id, checks their
 * SHA-256, and saves them under config/goeticlegacy/exports with a chat notice. Each packet first
 * expires transfers older than 60 seconds and rejects bad filenames. A packet then either opens a
 * new transfer (at most two at once) or adds to an existing one. Any header mismatch or repeated
 * chunk index discards the whole transfer. Once every chunk and byte is present, the data is
 * joined and hashed, written to a temporary file and moved to a free filename. Any failure in that
 * stage is reported in chat.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.renvivel.goeticlegacy.network.prefab.PacketBlueprintExportChunk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BlueprintExportReceiver {
    private static final Map<UUID, Transfer> TRANSFERS = new HashMap<>();
    private static final long TIMEOUT_MILLIS = 60_000L;

    private BlueprintExportReceiver() {}

    public static void accept(PacketBlueprintExportChunk packet) {
        long now = System.currentTimeMillis();
        // Age counts from the first chunk, not the latest one, so a slow transfer expires even
        // while chunks keep arriving.
        TRANSFERS.values().removeIf(value -> now - value.startedAt > TIMEOUT_MILLIS);
        // Checked on every packet, not only the first, since each one carries its own filename.
        if (!validFilename(packet.filename())) return;
        Transfer transfer = TRANSFERS.get(packet.transferId());
        if (transfer == null) {
            // A third concurrent transfer is refused and its packet silently dropped.
            if (TRANSFERS.size() >= 2) return;
            transfer = new Transfer(packet.filename(), packet.sha256(), packet.totalBytes(), packet.count(), now);
            TRANSFERS.put(packet.transferId(), transfer);
        }
        // Name, hash, size and count are fixed by the first chunk. A later disagreement, or a
        // second copy of an index, aborts the transfer.
        if (!transfer.matches(packet) || transfer.chunks[packet.index()] != null) {
            TRANSFERS.remove(packet.transferId());
            return;
        }
        // Cloned so that the stored chunk is independent of the packet's array.
        transfer.chunks[packet.index()] = packet.data().clone();
        transfer.received += packet.data().length;
        if (!transfer.complete()) return;
        // Removed before writing, so a failure below leaves no half-finished entry behind.
        TRANSFERS.remove(packet.transferId());
        try {
            byte[] bytes = transfer.join();
            String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            // HexFormat.of() gives lowercase hex, so the sender's hash must use the same case to
            // match.
            if (!actual.equals(transfer.sha256)) throw new IOException("SHA-256 mismatch");
            Path directory = Minecraft.m_91087_().f_91069_.toPath().resolve("config/goeticlegacy/exports");
            Files.createDirectories(directory);
            Path target = available(directory, transfer.filename);
            // Created in the target directory before the move. The move does not replace an
            // existing file, so a name taken in the meantime fails into the catch below.
            Path temporary = Files.createTempFile(directory, "export-", ".tmp");
            try {
                Files.write(temporary, bytes);
                Files.move(temporary, target);
            } finally {
                // After a successful move the temporary path no longer exists, so this only
                // removes the leftover when the write or move failed.
                Files.deleteIfExists(temporary);
            }
            // The message is clickable and opens the exports directory rather than the file.
            message(Component.m_237110_("message.goeticlegacy.blueprint_archive.exported",
                    target.getFileName().toString()).m_130938_(style -> style.m_131162_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_FILE, directory.toAbsolutePath().toString()))));
        } catch (Exception failure) {
            message(Component.m_237113_("Blueprint export: " + failure.getMessage()));
        }
    }

    /**
     * Returns the first free name. If "house.nbt" exists, it tries "house-1.nbt", "house-2.nbt"
     * and so on up to 9999, then a random UUID suffix. Cutting four characters is valid because
     * validFilename requires the ".nbt" ending.
     */
    private static Path available(Path directory, String filename) {
        Path first = directory.resolve(filename);
        if (!Files.exists(first)) return first;
        String stem = filename.substring(0, filename.length() - 4);
        for (int suffix = 1; suffix < 10_000; suffix++) {
            Path candidate = directory.resolve(stem + "-" + suffix + ".nbt");
            if (!Files.exists(candidate)) return candidate;
        }
        return directory.resolve(stem + "-" + UUID.randomUUID() + ".nbt");
    }

    /**
     * Accepts only a bare ".nbt" name of at most 128 characters. The name must have no "..", no
     * directory part, no control characters and none of the listed reserved characters.
     */
    private static boolean validFilename(String value) {
        return value.endsWith(".nbt") && value.length() <= 128 && !value.contains("..")
                && value.equals(Path.of(value).getFileName().toString())
                && value.chars().noneMatch(character -> character < 32 || "\\/:*?\"<>|".indexOf(character) >= 0);
    }

    private static void message(Component component) {
        if (Minecraft.m_91087_().f_91074_ != null)
            Minecraft.m_91087_().f_91074_.m_213846_(component);
    }

    private static final class Transfer {
        final String filename;
        final String sha256;
        final int totalBytes;
        final byte[][] chunks;
        final long startedAt;
        /**
         * Running byte total. complete needs both this and every slot filled, because chunk sizes
         * are not fixed.
         */
        int received;

        Transfer(String filename, String sha256, int totalBytes, int count, long startedAt) {
            this.filename = filename;
            this.sha256 = sha256;
            this.totalBytes = totalBytes;
            this.chunks = new byte[count][];
            this.startedAt = startedAt;
        }

        boolean matches(PacketBlueprintExportChunk packet) {
            return filename.equals(packet.filename()) && sha256.equals(packet.sha256())
                    && totalBytes == packet.totalBytes() && chunks.length == packet.count();
        }

        boolean complete() {
            return received == totalBytes && Arrays.stream(chunks).allMatch(Objects::nonNull);
        }

        byte[] join() throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream(totalBytes);
            for (byte[] chunk : chunks) output.write(chunk);
            byte[] result = output.toByteArray();
            // Guards against chunks whose lengths add up differently from the declared total.
            if (result.length != totalBytes) throw new IOException("Size mismatch");
            return result;
        }
    }
}

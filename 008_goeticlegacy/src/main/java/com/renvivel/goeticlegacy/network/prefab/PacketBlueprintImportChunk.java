/*
 * Receives a blueprint archive that a client uploads to the server in fixed chunks of 24576 bytes
 * and rebuilds it per player. Decode checks each chunk's header and exact length on its own.
 * Handle then stores the chunk in a static map keyed by the sender's UUID. The first chunk that
 * arrives, whatever its index, fixes the transfer's filename, hash, size and chunk count, and
 * every later chunk must match them. Once all chunks are present, the joined bytes are checked
 * against the SHA-256 hash, decoded into a design, imported into the active prefab runtime's store
 * and opened in the blueprint writing menu.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionDesignStore;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.storage.PortableBlueprintFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One validated chunk of a streamed blueprint import. */
public record PacketBlueprintImportChunk(UUID transferId, String filename, String sha256, int totalBytes,
                                         int index, int count, byte[] data) {
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketBlueprintImportChunk.class);
    /**
     * Holds at most one upload per player and at most four in total. Entries are removed on
     * completion, on any mismatch, when imports are disabled, on timeout, or through the two clear
     * methods.
     */
    private static final Map<UUID, Transfer> TRANSFERS = new HashMap<>();
    /**
     * Five minutes counted from the first chunk received, not from the latest one, so a slow but
     * steady upload can still expire.
     */
    private static final long TIMEOUT_MILLIS = 5L * 60L * 1000L;

    public static void encode(PacketBlueprintImportChunk msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.transferId);
        buf.m_130072_(msg.filename, 128);
        buf.m_130072_(msg.sha256, 64);
        buf.m_130130_(msg.totalBytes);
        buf.m_130130_(msg.index);
        buf.m_130130_(msg.count);
        buf.m_130087_(msg.data);
    }

    public static PacketBlueprintImportChunk decode(FriendlyByteBuf buf) {
        var id = buf.m_130259_();
        var filename = buf.m_130136_(128);
        var sha256 = buf.m_130136_(64);
        int totalBytes = buf.m_130242_();
        int index = buf.m_130242_();
        int count = buf.m_130242_();
        var data = buf.m_130101_(24576);
        // This is ceiling division. For totalBytes 50000, (50000 + 24575) / 24576 = 3 chunks.
        int expectedCount = (totalBytes + 24576 - 1) / 24576;
        // Only the last index may be short. With 50000 bytes, index 2 must carry 50000 - 2 * 24576
        // = 848 bytes, and indexes 0 and 1 must carry exactly 24576.
        int expectedLength = index == count - 1
            ? totalBytes - index * 24576
            : 24576;
        // The size cap of 67108864 bytes limits a transfer to at most 2731 chunks, which bounds
        // the chunks array that Transfer allocates from count. The hash must be 64 lowercase hex
        // digits, the same form HexFormat.of produces for the later comparison.
        if (totalBytes < 1 || totalBytes > 67108864 || count != expectedCount ||
            index < 0 || index >= count || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid blueprint import chunk");
        }
        if (data.length != expectedLength) {
            throw new IllegalArgumentException("Invalid blueprint import chunk length");
        }
        return new PacketBlueprintImportChunk(id, filename, sha256, totalBytes, index, count, data);
    }

    public static void handle(PacketBlueprintImportChunk msg, Supplier<NetworkEvent.Context> supplier) {
        var ctx = supplier.get();
        ctx.enqueueWork(() -> {
            var player = ctx.getSender();
            if (player == null) {
                return;
            }
            // Disabling imports during an upload drops the player's partial transfer. The notice
            // is sent only for index 0, so the player is not sent one message per chunk.
            if (!Config.read(Config.PREFAB_CONFIG.enabled) || !Config.read(Config.PREFAB_CONFIG.allowBlueprintImport)) {
                TRANSFERS.remove(player.m_20148_());
                if (msg.index == 0) {
                    player.m_213846_(Component.m_237115_("gui.goeticlegacy.blueprint.import_disabled"));
                }
                return;
            }
            long now = System.currentTimeMillis();
            // Expired uploads are pruned before the size check, so abandoned ones do not hold any
            // of the four slots.
            pruneExpired(now);
            var transfer = TRANSFERS.get(player.m_20148_());
            if (transfer == null) {
                // The limit counts transfers from all players. A player who hits it gets a
                // message, and the chunk is dropped without being kept.
                if (TRANSFERS.size() >= 4) {
                    player.m_213846_(Component.m_237113_("Blueprint import: server upload limit reached"));
                    return;
                }
                transfer = new Transfer(msg, now);
                TRANSFERS.put(player.m_20148_(), transfer);
                LOGGER.info("[PrefabArchive] Import upload started: player={} transfer={} file={} bytes={} chunks={}",
                    player.m_36316_().getName(), msg.transferId, msg.filename, msg.totalBytes, msg.count);
            }
            // A header that differs from the first chunk, or a repeated index, discards everything
            // received so far. The client must restart with a new upload.
            if (!transfer.matches(msg) || transfer.chunks[msg.index] != null) {
                TRANSFERS.remove(player.m_20148_());
                player.m_213846_(Component.m_237113_("Blueprint import: inconsistent upload"));
                return;
            }
            // The chunk's array is cloned before it is stored in the transfer.
            transfer.chunks[msg.index] = msg.data.clone();
            transfer.received += msg.data.length;
            if (!transfer.complete()) {
                return;
            }
            // The entry is removed before the archive is processed, so a failed hash, decode or
            // import never leaves a completed transfer in the map.
            TRANSFERS.remove(player.m_20148_());
            try {
                byte[] zip = transfer.join();
                String actual = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(zip));
                if (!actual.equals(transfer.sha256)) {
                    throw new IOException("SHA-256 mismatch");
                }
                var runtime = PrefabJobRuntime.active();
                if (runtime == null) {
                    throw new IOException("Prefab runtime unavailable");
                }
                var store = new ConstructionDesignStore(runtime.blobs());
                var decoded = PortableBlueprintFiles.decode(zip);
                // A missing displayName is filled from the filename with its last extension
                // removed, so "house.zip" becomes "house".
                if (!decoded.metadata().has("displayName")) {
                    decoded.metadata().addProperty("displayName",
                        transfer.filename.replaceFirst("\\.[^.]+$", ""));
                }
                String imported = store.importDesign(decoded);
                var design = store.get(imported);
                BlueprintWritingMenu.open(player, design);
                LOGGER.info("[PrefabArchive] Import completed: player={} transfer={} design={} name={}",
                    player.m_36316_().getName(), msg.transferId, imported, design.name());
                player.m_213846_(Component.m_237110_("message.goeticlegacy.blueprint_archive.imported", design.name()));
            } catch (Exception exception) {
                LOGGER.warn("[PrefabArchive] Import rejected: player={} transfer={} file={} reason={}",
                    player.m_36316_().getName(), msg.transferId, msg.filename, exception.getMessage());
                player.m_213846_(Component.m_237113_("Blueprint import: " + exception.getMessage()));
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Removes the player's partial upload, if any, without notifying anyone.
     */
    public static void clearForPlayer(UUID playerId) {
        TRANSFERS.remove(playerId);
    }

    public static void clearAll() {
        TRANSFERS.clear();
    }

    /** Discards abandoned imports after the five-minute timeout. */
    public static void pruneExpired() {
        pruneExpired(System.currentTimeMillis());
    }

    private static void pruneExpired(long now) {
        TRANSFERS.values().removeIf(transfer -> now - transfer.startedAt > TIMEOUT_MILLIS);
    }

    private static final class Transfer {
        final UUID id;
        final String filename;
        final String sha256;
        final int totalBytes;
        final byte[][] chunks;
        final long startedAt;
        int received;

        Transfer(PacketBlueprintImportChunk first, long startedAt) {
            this.id = first.transferId;
            this.filename = first.filename;
            this.sha256 = first.sha256;
            this.totalBytes = first.totalBytes;
            this.chunks = new byte[first.count][];
            this.startedAt = startedAt;
        }

        /**
         * Compares every header field that decode allows to vary per chunk, so chunks from two
         * uploads by the same player cannot mix.
         */
        boolean matches(PacketBlueprintImportChunk msg) {
            return id.equals(msg.transferId) && filename.equals(msg.filename) &&
                sha256.equals(msg.sha256) && totalBytes == msg.totalBytes && chunks.length == msg.count;
        }

        /**
         * Both conditions are required. Decode ties each index to its expected length, and the
         * duplicate check stops a slot from being filled twice, so the byte count and full slots
         * normally agree.
         */
        boolean complete() {
            return received == totalBytes && Arrays.stream(chunks).allMatch(Objects::nonNull);
        }

        byte[] join() throws IOException {
            var out = new ByteArrayOutputStream(totalBytes);
            for (byte[] chunk : chunks) {
                // Chunks are written in index order, whatever order they arrived in.
                out.write(chunk);
            }
            byte[] result = out.toByteArray();
            if (result.length != totalBytes) {
                throw new IOException("Size mismatch");
            }
            return result;
        }
    }
}

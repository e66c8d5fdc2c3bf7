/*
 * Receives a blueprint file that a client uploads in chunks and, once every chunk has arrived,
 * checks it and imports it as a construction design. decode rejects any chunk whose total, index,
 * count, hash format or length disagrees with the chunk size shared with
 * PacketBlueprintExportChunk. handle keeps one Transfer per player in a static map, drops
 * transfers older than five minutes, and refuses to start a new one while four are open. When the
 * last chunk lands, the bytes are joined and their SHA-256 is compared with the announced hash.
 * The file is then decoded and stored, and the writing menu opens on the new design.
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

public record PacketBlueprintImportChunk(
        UUID transferId,
        String filename,
        String sha256,
        int totalBytes,
        int index,
        int count,
        byte[] data
) {
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketBlueprintImportChunk.class);
    /**
     * Keyed by the uploading player's UUID; it is only read and changed inside enqueueWork.
     */
    private static final Map<UUID, Transfer> TRANSFERS = new HashMap<>();
    /**
     * Five minutes, counted from the first chunk of a transfer, not from the latest one.
     */
    private static final long TIMEOUT_MILLIS = 5 * 60 * 1000L;

    public static void encode(PacketBlueprintImportChunk message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.transferId);
        buffer.m_130072_(message.filename, 128);
        buffer.m_130072_(message.sha256, 64);
        buffer.m_130130_(message.totalBytes);
        buffer.m_130130_(message.index);
        buffer.m_130130_(message.count);
        buffer.m_130087_(message.data);
    }

    public static PacketBlueprintImportChunk decode(FriendlyByteBuf buffer) {
        UUID transferId = buffer.m_130259_();
        String filename = buffer.m_130136_(128);
        String sha256 = buffer.m_130136_(64);
        int totalBytes = buffer.m_130242_();
        int index = buffer.m_130242_();
        int count = buffer.m_130242_();
        byte[] data = buffer.m_130101_(PacketBlueprintExportChunk.CHUNK_BYTES);
        // Ceiling division: with 24576-byte chunks, totalBytes 50000 gives (50000 + 24575) / 24576
        // = 3 chunks.
        int expectedCount = (totalBytes + PacketBlueprintExportChunk.CHUNK_BYTES - 1)
                / PacketBlueprintExportChunk.CHUNK_BYTES;
        // Every chunk except the last is full; in the 50000-byte example the last chunk, index 2,
        // must be 50000 - 2 * 24576 = 848 bytes.
        int expectedLength = index == count - 1
                ? totalBytes - index * PacketBlueprintExportChunk.CHUNK_BYTES
                : PacketBlueprintExportChunk.CHUNK_BYTES;
        // Unlike export, an empty file is refused here; the size cap is 67108864 bytes (64 MiB).
        if (totalBytes < 1 || totalBytes > 67108864
                || count != expectedCount || index < 0 || index >= count
                || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid blueprint import chunk");
        }
        if (data.length != expectedLength) throw new IllegalArgumentException("Invalid blueprint import chunk length");
        return new PacketBlueprintImportChunk(transferId, filename, sha256, totalBytes, index, count, data);
    }

    public static void handle(PacketBlueprintImportChunk message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!Config.PREFAB_CONFIG.allowBlueprintImport.get()) {
                // Any partial upload is dropped, so re-enabling import does not resume it; the
                // notice is sent only once, on the first chunk.
                TRANSFERS.remove(player.m_20148_());
                if (message.index == 0) {
                    player.m_213846_(Component.m_237115_("gui.goeticlegacy.blueprint.import_disabled"));
                }
                return;
            }
            long now = System.currentTimeMillis();
            // Expired transfers of every player are purged here, before the limit below is
            // counted.
            TRANSFERS.values().removeIf(transfer -> now - transfer.startedAt > TIMEOUT_MILLIS);

            Transfer transfer = TRANSFERS.get(player.m_20148_());
            // A first chunk of a different upload replaces any earlier, unfinished one.
            if (transfer != null && message.index == 0 && !transfer.id.equals(message.transferId)) {
                TRANSFERS.remove(player.m_20148_());
                transfer = null;
            }
            if (transfer == null) {
                // The limit counts open uploads across all players, not per player.
                if (TRANSFERS.size() >= 4) {
                    player.m_213846_(Component.m_237113_("Blueprint import: server upload limit reached"));
                    return;
                }
                transfer = new Transfer(message, now);
                TRANSFERS.put(player.m_20148_(), transfer);
                LOGGER.info("[PrefabArchive] Import upload started: player={} transfer={} file={} bytes={} chunks={}",
                        player.m_36316_().getName(), message.transferId, message.filename,
                        message.totalBytes, message.count);
            }
            // A chunk that contradicts the header of the first chunk, or repeats an index already
            // stored, abandons the whole upload.
            if (!transfer.matches(message) || transfer.chunks[message.index] != null) {
                TRANSFERS.remove(player.m_20148_());
                player.m_213846_(Component.m_237113_("Blueprint import: inconsistent upload"));
                return;
            }
            // Cloning keeps the stored chunk separate from the packet's own array.
            transfer.chunks[message.index] = message.data.clone();
            transfer.received += message.data.length;
            // complete needs both the byte total and no empty slot, so the transfer stays open
            // until every index is filled.
            if (!transfer.complete()) return;
            // The transfer is removed before processing, so whether the import succeeds or fails,
            // nothing is left behind and a retry starts fresh.
            TRANSFERS.remove(player.m_20148_());
            try {
                byte[] bytes = transfer.join();
                String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                if (!actual.equals(transfer.sha256)) throw new IOException("SHA-256 mismatch");
                var runtime = PrefabJobRuntime.active();
                if (runtime == null) throw new IOException("Prefab runtime unavailable");
                ConstructionDesignStore store = new ConstructionDesignStore(runtime.blobs());
                PortableBlueprintFiles.Design imported = PortableBlueprintFiles.decode(bytes);
                // Without a stored display name, the filename minus its last extension is used;
                // for example, tower.v2.bp becomes tower.v2.
                if (!imported.metadata().has("displayName")) {
                    imported.metadata().addProperty("displayName",
                            transfer.filename.replaceFirst("\\.[^.]+$", ""));
                }
                String designId = store.importDesign(imported);
                ConstructionDesignStore.Design design = store.get(designId);
                BlueprintWritingMenu.open(player, design);
                LOGGER.info("[PrefabArchive] Import completed: player={} transfer={} design={} name={}",
                        player.m_36316_().getName(), message.transferId, designId, design.name());
                player.m_213846_(Component.m_237110_(
                        "message.goeticlegacy.blueprint_archive.imported", design.name()));
            } catch (Exception failure) {
                LOGGER.warn("[PrefabArchive] Import rejected: player={} transfer={} file={} reason={}",
                        player.m_36316_().getName(), message.transferId, message.filename,
                        failure.getMessage());
                player.m_213846_(Component.m_237113_("Blueprint import: " + failure.getMessage()));
            }
        });
        context.setPacketHandled(true);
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

        boolean matches(PacketBlueprintImportChunk packet) {
            return id.equals(packet.transferId) && filename.equals(packet.filename)
                    && sha256.equals(packet.sha256) && totalBytes == packet.totalBytes
                    && chunks.length == packet.count;
        }

        boolean complete() {
            // received sums the lengths of the stored chunks, so matching totalBytes with no null
            // slot means every chunk arrived.
            return received == totalBytes && Arrays.stream(chunks).allMatch(Objects::nonNull);
        }

        byte[] join() throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream(totalBytes);
            for (byte[] chunk : chunks) output.write(chunk);
            byte[] result = output.toByteArray();
            if (result.length != totalBytes) throw new IOException("Size mismatch");
            return result;
        }
    }
}

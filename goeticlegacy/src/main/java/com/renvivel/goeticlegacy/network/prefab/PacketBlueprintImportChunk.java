/*
 * Reassembles a blueprint file that a client uploads in fixed-size chunks, checks it, and imports
 * it as a design. decode rejects any chunk whose size, count, index, length or digest format does
 * not fit. handle then files each chunk into a per-player Transfer kept in the shared static
 * TRANSFERS map, which is touched only from queued work and the clear and prune methods. Once
 * every chunk has arrived, the bytes are joined, compared with the declared SHA-256, decoded,
 * given a display name if they lack one, stored and opened in BlueprintWritingMenu. Any failure on
 * that path is logged and its message is passed to the player through m_213846_.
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

public record PacketBlueprintImportChunk(UUID transferId, String filename, String sha256, int totalBytes,
        int index, int count, byte[] data) {
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketBlueprintImportChunk.class);
    /**
     * Holds at most one in-progress upload per player, keyed by the player's m_20148_ value, and
     * handle refuses to start a new one once four are held server-wide.
     */
    private static final Map<UUID, Transfer> TRANSFERS = new HashMap<>();
    /**
     * This is five minutes, measured from the first chunk received and not the latest, so a slow
     * upload can be dropped partway through.
     */
    private static final long TIMEOUT_MILLIS = 300_000L;

    /**
     * The write order and the string limits of 128 and 64 must match the reads in decode exactly.
     */
    public static void encode(PacketBlueprintImportChunk packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.transferId);
        buffer.m_130072_(packet.filename, 128);
        buffer.m_130072_(packet.sha256, 64);
        buffer.m_130130_(packet.totalBytes);
        buffer.m_130130_(packet.index);
        buffer.m_130130_(packet.count);
        buffer.m_130087_(packet.data);
    }

    public static PacketBlueprintImportChunk decode(FriendlyByteBuf buffer) {
        UUID transferId = buffer.m_130259_();
        String filename = buffer.m_130136_(128);
        String sha256 = buffer.m_130136_(64);
        int totalBytes = buffer.m_130242_();
        int index = buffer.m_130242_();
        int count = buffer.m_130242_();
        byte[] data = buffer.m_130101_(24_576);
        // Every chunk is 24576 bytes except the last, which carries the remainder.
        int expectedCount = (totalBytes + 24_575) / 24_576;
        // For that upload, the last chunk (index 2) must hold 50000 - 2 * 24576 = 848 bytes, and
        // indices 0 and 1 must hold 24576 each.
        int expectedLength = index == count - 1 ? totalBytes - index * 24_576 : 24_576;
        // Size is capped at 64 MiB (67108864 bytes), and the digest must be 64 lowercase hex
        // characters, the form HexFormat produces in handle, so the later check is plain string
        // equality.
        if (totalBytes < 1
                || totalBytes > 67_108_864
                || count != expectedCount
                || index < 0
                || index >= count
                || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid blueprint import chunk");
        }
        // This check runs after the range checks, so a chunk with a bad index or count is reported
        // as invalid rather than as a length error.
        if (data.length != expectedLength) {
            throw new IllegalArgumentException("Invalid blueprint import chunk length");
        }
        return new PacketBlueprintImportChunk(transferId, filename, sha256, totalBytes, index, count, data);
    }

    public static void handle(PacketBlueprintImportChunk packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Every read and write of TRANSFERS for incoming chunks happens inside this queued work,
        // not on the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // When import is disabled, this player's pending upload is discarded, and only the
            // chunk with index 0 triggers the notice, so a multi-chunk upload does not produce one
            // message per chunk.
            if (!Config.PREFAB_CONFIG.allowBlueprintImport.get()) {
                TRANSFERS.remove(player.m_20148_());
                if (packet.index == 0) {
                    player.m_213846_(Component.m_237115_("gui.goeticlegacy.blueprint.import_disabled"));
                }
                return;
            }
            long now = System.currentTimeMillis();
            // Expired uploads of all players are removed before the limit check, so stale entries
            // do not hold any of the four slots.
            pruneExpired(now);
            Transfer transfer = TRANSFERS.get(player.m_20148_());
            if (transfer == null) {
                // A transfer is created from whichever chunk arrives first, not necessarily index
                // 0, and that chunk's metadata becomes the reference for every later chunk.
                if (TRANSFERS.size() >= 4) {
                    player.m_213846_(Component.m_237113_("Blueprint import: server upload limit reached"));
                    return;
                }
                transfer = new Transfer(packet, now);
                TRANSFERS.put(player.m_20148_(), transfer);
                LOGGER.info(
                        "[PrefabArchive] Import upload started: player={} transfer={} file={} bytes={} chunks={}",
                        player.m_36316_().getName(),
                        packet.transferId,
                        packet.filename,
                        packet.totalBytes,
                        packet.count);
            }
            // A chunk that disagrees with the stored metadata (including a different transferId)
            // or repeats an index already filled aborts the whole upload, which then has to start
            // again.
            if (!transfer.matches(packet) || transfer.chunks[packet.index] != null) {
                TRANSFERS.remove(player.m_20148_());
                player.m_213846_(Component.m_237113_("Blueprint import: inconsistent upload"));
                return;
            }
            // The cloned array keeps the stored chunk separate from the packet's array.
            transfer.chunks[packet.index] = packet.data.clone();
            // Because repeated indices were rejected above, received only grows by distinct
            // chunks.
            transfer.received += packet.data.length;
            if (!transfer.complete()) {
                return;
            }
            // The entry is removed before verification, so a failed import also frees the player's
            // slot.
            TRANSFERS.remove(player.m_20148_());
            try {
                byte[] bytes = transfer.join();
                String digest = HexFormat.of()
                        .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                if (!digest.equals(transfer.sha256)) {
                    throw new IOException("SHA-256 mismatch");
                }
                PrefabJobRuntime runtime = PrefabJobRuntime.active();
                if (runtime == null) {
                    throw new IOException("Prefab runtime unavailable");
                }
                ConstructionDesignStore store = new ConstructionDesignStore(runtime.blobs());
                PortableBlueprintFiles.Design design = PortableBlueprintFiles.decode(bytes);
                // Without a displayName, the file name minus its last extension is used:
                // "tower.bp" becomes "tower", "a.b.c" becomes "a.b", and a name with no dot is
                // kept whole.
                if (!design.metadata().has("displayName")) {
                    design.metadata().addProperty(
                            "displayName", transfer.filename.replaceFirst("\\.[^.]+$", ""));
                }
                String designId = store.importDesign(design);
                ConstructionDesignStore.Design imported = store.get(designId);
                BlueprintWritingMenu.open(player, imported);
                LOGGER.info(
                        "[PrefabArchive] Import completed: player={} transfer={} design={} name={}",
                        player.m_36316_().getName(),
                        packet.transferId,
                        designId,
                        imported.name());
                player.m_213846_(Component.m_237110_(
                        "message.goeticlegacy.blueprint_archive.imported", new Object[]{imported.name()}));
            } catch (Exception e) {
                LOGGER.warn(
                        "[PrefabArchive] Import rejected: player={} transfer={} file={} reason={}",
                        player.m_36316_().getName(),
                        packet.transferId,
                        packet.filename,
                        e.getMessage());
                player.m_213846_(Component.m_237113_("Blueprint import: " + e.getMessage()));
            }
        });
        // The packet is marked handled at once, while the queued work runs later.
        context.setPacketHandled(true);
    }

    /**
     * Drops the pending upload for that player id, if there is one, and does nothing otherwise.
     */
    public static void clearForPlayer(UUID playerId) {
        TRANSFERS.remove(playerId);
    }

    public static void clearAll() {
        TRANSFERS.clear();
    }

    /**
     * Public entry point for periodic cleanup that uses the current clock.
     */
    public static void pruneExpired() {
        pruneExpired(System.currentTimeMillis());
    }

    private static void pruneExpired(long now) {
        TRANSFERS.values().removeIf(transfer -> now - transfer.startedAt > TIMEOUT_MILLIS);
    }

    /**
     * Per-player upload state: metadata copied from the first chunk, one slot per expected chunk,
     * and a running byte total.
     */
    private static final class Transfer {
        final UUID id;
        final String filename;
        final String sha256;
        final int totalBytes;
        final byte[][] chunks;
        final long startedAt;
        int received;

        Transfer(PacketBlueprintImportChunk packet, long startedAt) {
            this.id = packet.transferId;
            this.filename = packet.filename;
            this.sha256 = packet.sha256;
            this.totalBytes = packet.totalBytes;
            this.chunks = new byte[packet.count][];
            this.startedAt = startedAt;
        }

        boolean matches(PacketBlueprintImportChunk packet) {
            return id.equals(packet.transferId)
                    && filename.equals(packet.filename)
                    && sha256.equals(packet.sha256)
                    && totalBytes == packet.totalBytes
                    && chunks.length == packet.count;
        }

        /**
         * Both tests must pass, so a matching byte total with an empty slot still counts as
         * incomplete.
         */
        boolean complete() {
            return received == totalBytes && Arrays.stream(chunks).allMatch(Objects::nonNull);
        }

        /**
         * Concatenates the chunks in index order, relying on complete() having confirmed every
         * slot is filled, and the final size check rejects chunks whose lengths add up
         * differently.
         */
        byte[] join() throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream(totalBytes);
            for (byte[] chunk : chunks) {
                output.write(chunk);
            }
            byte[] bytes = output.toByteArray();
            if (bytes.length != totalBytes) {
                throw new IOException("Size mismatch");
            }
            return bytes;
        }
    }
}

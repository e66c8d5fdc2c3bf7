/*
 * Sends a blueprint file from the server to one client in chunks, the reverse direction of
 * PacketBlueprintImportChunk. send splits the bytes into CHUNK_BYTES pieces and sends each one
 * with the same transfer ID, hash and totals. decode checks each chunk against those totals, and
 * handle passes it to BlueprintExportReceiver, on the client only.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.BlueprintExportReceiver;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketBlueprintExportChunk(
        UUID transferId,
        String filename,
        String sha256,
        int totalBytes,
        int index,
        int count,
        byte[] data
) {
    /**
     * 24576 bytes; the import packet decodes with this same size, so both directions split files
     * the same way.
     */
    public static final int CHUNK_BYTES = 24 * 1024;
    /**
     * The chunk count at the 64 MiB cap: 67108864 / 24576 rounded up is 2731.
     */
    public static final int MAX_CHUNKS = 2731;

    public static void encode(PacketBlueprintExportChunk message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.transferId);
        buffer.m_130072_(message.filename, 128);
        buffer.m_130072_(message.sha256, 64);
        buffer.m_130130_(message.totalBytes);
        buffer.m_130130_(message.index);
        buffer.m_130130_(message.count);
        buffer.m_130087_(message.data);
    }

    public static PacketBlueprintExportChunk decode(FriendlyByteBuf buffer) {
        UUID transferId = buffer.m_130259_();
        String filename = buffer.m_130136_(128);
        String sha256 = buffer.m_130136_(64);
        int totalBytes = buffer.m_130242_();
        int index = buffer.m_130242_();
        int count = buffer.m_130242_();
        byte[] data = buffer.m_130101_(CHUNK_BYTES);
        // Math.max keeps an empty file at one chunk: totalBytes 0 gives count 1, and its only
        // chunk, index 0, must be 0 bytes long.
        int expectedCount = Math.max(1, (totalBytes + CHUNK_BYTES - 1) / CHUNK_BYTES);
        int expectedLength = index == count - 1 ? totalBytes - index * CHUNK_BYTES : CHUNK_BYTES;
        if (totalBytes < 0 || totalBytes > 67108864
                || count != expectedCount || index < 0 || index >= count
                || data.length > CHUNK_BYTES || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid blueprint export chunk");
        }
        if (data.length != expectedLength) throw new IllegalArgumentException("Invalid blueprint export chunk length");
        return new PacketBlueprintExportChunk(transferId, filename, sha256, totalBytes, index, count, data);
    }

    public static void handle(PacketBlueprintExportChunk message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor runs the receiver only on the client side, so the client class is not used
        // when this runs elsewhere.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BlueprintExportReceiver.accept(message)));
        context.setPacketHandled(true);
    }

    public static void send(ServerPlayer player, UUID transferId, String filename, String sha256, byte[] bytes) {
        // Uses the same count rule as decode, so an empty array still sends one empty chunk that
        // passes its checks.
        int count = Math.max(1, (bytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        for (int index = 0; index < count; index++) {
            int start = index * CHUNK_BYTES;
            byte[] data = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + CHUNK_BYTES));
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketBlueprintExportChunk(transferId, filename, sha256, bytes.length, index, count, data));
        }
    }
}

/*
 * Sends the full list of blueprint archive entries from the server to the client, where
 * ClientDistUtil.openBlueprintArchive receives it. encode writes a count and then sixteen fields
 * per entry; decode reads them back in the same order and rejects counts outside 0 to 1024. handle
 * queues the work and runs it only on the client dist.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveCategory;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketSyncBlueprintArchive(List<BlueprintArchiveEntry> entries) {
    /**
     * List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't reach
     * the packet; it throws on a null list or a null entry.
     */
    public PacketSyncBlueprintArchive { entries = List.copyOf(entries); }

    public static void encode(PacketSyncBlueprintArchive message, FriendlyByteBuf buffer) {
        // The count is not capped here, so a sender with more than 1024 entries will have decode
        // throw on the other side.
        buffer.m_130130_(message.entries.size());
        for (BlueprintArchiveEntry entry : message.entries) {
            // Each string limit is repeated by decode for the same field, and field order must
            // match the constructor arguments there; change both sides together.
            buffer.m_130068_(entry.category());
            buffer.m_130072_(entry.recordId(), 128);
            buffer.m_130072_(entry.blueprintId(), 64);
            buffer.m_130072_(entry.displayName(), 256);
            buffer.m_130072_(entry.status(), 64);
            buffer.m_130072_(entry.dimension(), 256);
            buffer.writeBoolean(entry.exportable());
            buffer.m_130072_(entry.unavailableReason(), 256);
            buffer.m_130072_(entry.dimensions(), 64);
            buffer.m_130072_(entry.artifactStatus(), 32);
            buffer.m_130072_(entry.contentId(), 64);
            buffer.writeBoolean(entry.design());
            buffer.m_130103_(entry.revision());
            buffer.writeBoolean(entry.renamable());
            buffer.writeBoolean(entry.archiveMutable());
            buffer.m_130072_(entry.mutationUnavailableReason(), 64);
        }
    }

    public static PacketSyncBlueprintArchive decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // Checked before the ArrayList is sized; for example a count of 2000 throws
        // IllegalArgumentException.
        if (count < 0 || count > 1024) throw new IllegalArgumentException("Invalid archive size");
        List<BlueprintArchiveEntry> entries = new ArrayList<>(count);
        // Arguments are evaluated left to right, so the reads follow encode field by field; the
        // record constructor then copies the list again.
        for (int i = 0; i < count; i++) entries.add(new BlueprintArchiveEntry(
                buffer.m_130066_(BlueprintArchiveCategory.class), buffer.m_130136_(128),
                buffer.m_130136_(64), buffer.m_130136_(256), buffer.m_130136_(64),
                buffer.m_130136_(256), buffer.readBoolean(), buffer.m_130136_(256),
                buffer.m_130136_(64), buffer.m_130136_(32), buffer.m_130136_(64),
                buffer.readBoolean(), buffer.m_130258_(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.m_130136_(64)));
        return new PacketSyncBlueprintArchive(entries);
    }

    public static void handle(PacketSyncBlueprintArchive message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor keeps the client-only call from running on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientDistUtil.openBlueprintArchive(message.entries)));
        context.setPacketHandled(true);
    }
}

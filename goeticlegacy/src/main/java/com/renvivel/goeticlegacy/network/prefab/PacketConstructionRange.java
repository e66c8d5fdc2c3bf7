/*
 * Sends the client a set of block positions in a named dimension around an anchor, for the
 * construction range renderer. The positions are split into available and unavailable lists. Each
 * list goes on the wire as a count followed by its positions, and decode rebuilds both lists in
 * the same order.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.ConstructionRangeRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketConstructionRange(String dimension, BlockPos anchor,
        List<BlockPos> available, List<BlockPos> unavailable) {

    public static void encode(PacketConstructionRange packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.dimension, 256);
        buffer.m_130064_(packet.anchor);
        buffer.m_236828_(packet.available, (target, position) -> target.m_130064_(position));
        buffer.m_236828_(packet.unavailable, (target, position) -> target.m_130064_(position));
    }

    public static PacketConstructionRange decode(FriendlyByteBuf buffer) {
        return new PacketConstructionRange(buffer.m_130136_(256), buffer.m_130135_(),
                positions(buffer), positions(buffer));
    }

    private static List<BlockPos> positions(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // Counts outside 0 to 729 are rejected before the list is allocated, so a malformed count
        // fails the decode instead of reserving a huge list.
        if (count < 0 || count > 729) {
            throw new IllegalArgumentException("Invalid range positions");
        }
        List<BlockPos> positions = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            positions.add(buffer.m_130135_());
        }
        return positions;
    }

    public static void handle(PacketConstructionRange packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ConstructionRangeRenderer.accept(packet));
        context.setPacketHandled(true);
    }
}

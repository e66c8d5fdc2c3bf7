/*
 * Client-to-server message carrying a page number, a menu id and a revision. send builds the
 * message and hands it to ModNetwork for delivery, while encode and decode define its wire layout.
 */
package com.renvivel.goeticlegacy.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketChangePage {
    private final int page;
    private final int menuId;
    private final int revision;

    public PacketChangePage(int page, int menuId, int revision) {
        this.page = page;
        this.menuId = menuId;
        this.revision = revision;
    }

    /**
     * page is written as a plain four-byte int, while menuId and revision go through m_130130_.
     * decode must read them in the same order with the matching readers: readInt, then m_130242_
     * twice.
     */
    public static void encode(PacketChangePage msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.page);
        buf.m_130130_(msg.menuId);
        buf.m_130130_(msg.revision);
    }

    public static PacketChangePage decode(FriendlyByteBuf buf) {
        return new PacketChangePage(buf.readInt(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(PacketChangePage msg, Supplier<NetworkEvent.Context> ctx) {
        // Marking the packet handled stops the network layer from treating it as unprocessed.
        ctx.get().setPacketHandled(true);
    }

    public static void send(int page, int menuId, int revision) {
        ModNetwork.INSTANCE.sendToServer(new PacketChangePage(page, menuId, revision));
    }
}

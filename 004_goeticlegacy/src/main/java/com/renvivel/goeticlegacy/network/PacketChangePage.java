/*
 * Carries a client's request to change the page of an open NightCubeMenu to the server. send()
 * builds the packet and sends it to the server, and handle() runs there. The menu id and revision
 * are passed to acceptsAction, which decides whether the page change goes through or the menu's
 * rejectAction is called instead.
 */
package com.renvivel.goeticlegacy.network;

import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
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
     * The write order here (page, menuId, revision) must match the read order in decode. The first
     * value uses writeInt/readInt and the next two use the m_130130_/m_130242_ pair.
     */
    public static void encode(PacketChangePage packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.page);
        buffer.m_130130_(packet.menuId);
        buffer.m_130130_(packet.revision);
    }

    public static PacketChangePage decode(FriendlyByteBuf buffer) {
        return new PacketChangePage(buffer.readInt(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(PacketChangePage packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // getSender is null when no server player is attached to the context, so the packet
            // then does nothing.
            if (context.get().getSender() != null) {
                AbstractContainerMenu container = context.get().getSender().f_36096_;
                // Nothing happens if the player has since closed the menu or opened a different
                // kind of container.
                if (container instanceof NightCubeMenu menu) {
                    if (menu.acceptsAction(packet.menuId, packet.revision))
                        menu.setPage(packet.page);
                    else
                        menu.rejectAction();
                }
            }
        });

        // The packet is marked handled right away, before the queued work runs on the main thread.
        context.get().setPacketHandled(true);
    }

    public static void send(int page, int menuId, int revision) {
        ModNetwork.INSTANCE.sendToServer(new PacketChangePage(page, menuId, revision));
    }

}

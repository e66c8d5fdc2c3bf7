/*
 * Carries a page number from client to server. `send` builds the packet for the server, and
 * `encode` and `decode` move the page as one int. On the server's main thread, `handle` passes the
 * page to `setPage` when the sender's menu, read through `f_36096_`, is a `NightCubeMenu`.
 */
package com.renvivel.goeticlegacy.network;

import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public class PacketChangePage {

    private final int page;

    public PacketChangePage(int page) {
        this.page = page;
    }

    public static void encode(PacketChangePage msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.page);
    }

    public static PacketChangePage decode(FriendlyByteBuf buf) {
        return new PacketChangePage(buf.readInt());
    }

    public static void handle(PacketChangePage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            AbstractContainerMenu menu = ctx.get().getSender().f_36096_;
            // Any other menu type ignores the page, so a packet that arrives after the screen has
            // changed does nothing.
            if (menu instanceof NightCubeMenu nm) {
                nm.setPage(msg.page);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void send(int page) {
        ModNetwork.INSTANCE.sendToServer(new PacketChangePage(page));
    }
}

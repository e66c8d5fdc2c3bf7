/*
 * Client-to-server message holding a physical slot, a menu id and a revision. The buffer
 * constructor and toBytes must keep the same field order, and handle only marks the packet as
 * handled.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

public class PacketToggleContentFeature {

    private final int physicalSlot;
    private final int menuId;
    private final int revision;

    public PacketToggleContentFeature(int physicalSlot, int menuId, int revision) {
        this.physicalSlot = physicalSlot;
        this.menuId = menuId;
        this.revision = revision;
    }

    /**
     * Reads the fields in the order toBytes writes them. physicalSlot uses readInt to match
     * writeInt, while the other two use the paired methods below.
     */
    public PacketToggleContentFeature(FriendlyByteBuf buf) {
        this.physicalSlot = buf.readInt();
        this.menuId = buf.m_130242_();
        this.revision = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(physicalSlot);
        buf.m_130130_(menuId);
        buf.m_130130_(revision);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The packet is only acknowledged; no server-side action is taken.
        ctx.get().setPacketHandled(true);
    }

    public static void send(int physicalSlot, int menuId, int revision) {
        // Sends only from a client distribution; on a dedicated server this call does nothing.
        if (FMLEnvironment.dist.isClient()) {
            ModNetwork.INSTANCE.sendToServer(new PacketToggleContentFeature(physicalSlot, menuId, revision));
        }
    }
}

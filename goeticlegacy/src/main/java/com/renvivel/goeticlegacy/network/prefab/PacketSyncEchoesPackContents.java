/*
 * Sends a pack identifier string and a CompoundTag of its slot contents, and on receipt passes
 * both to EchoesPackClientCache.update. encode writes the identifier and then the tag, and decode
 * reads them back in that same order.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.gui.screen.echoespack.EchoesPackClientCache;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncEchoesPackContents {

    private final String uuid;
    private final CompoundTag slotsNbt;

    public PacketSyncEchoesPackContents(String uuid, CompoundTag slotsNbt) {
        this.uuid     = uuid;
        this.slotsNbt = slotsNbt;
    }

    public static void encode(PacketSyncEchoesPackContents msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.uuid);
        buf.m_130079_(msg.slotsNbt);
    }

    public static PacketSyncEchoesPackContents decode(FriendlyByteBuf buf) {
        String      uuid     = buf.m_130277_();
        CompoundTag slotsNbt = buf.m_130260_();
        return new PacketSyncEchoesPackContents(uuid, slotsNbt);
    }

    public static void handle(PacketSyncEchoesPackContents msg, Supplier<NetworkEvent.Context> ctx) {
        // The update is queued, not run directly. It runs on the main thread after handle has
        // returned and the packet has been marked handled.
        ctx.get().enqueueWork(() ->
                EchoesPackClientCache.update(msg.uuid, msg.slotsNbt));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Delivers a construction menu state to the client as an NBT tag paired with a menu id. The
 * construction screen takes it on the main thread. Encode and decode handle the id and then the
 * tag, in that order.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.gui.prefabtool.ConstructionScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketConstructionSnapshot(int menuId, CompoundTag state) {

    public static void encode(PacketConstructionSnapshot packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.menuId);
        buffer.m_130079_(packet.state);
    }

    public static PacketConstructionSnapshot decode(FriendlyByteBuf buffer) {
        return new PacketConstructionSnapshot(buffer.m_130242_(), buffer.m_130260_());
    }

    public static void handle(PacketConstructionSnapshot packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ConstructionScreen.accept(packet));
        context.setPacketHandled(true);
    }
}

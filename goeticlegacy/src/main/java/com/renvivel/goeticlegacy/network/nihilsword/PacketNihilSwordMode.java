package com.renvivel.goeticlegacy.network.nihilsword;

import com.renvivel.goeticlegacy.common.item.nihilsword.NihilSwordInput;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server notice of the sender's left-click wave setting. The server keeps it per player
 * in NihilSwordInput, which then decides whether left or right click launches the wave.
 */
public record PacketNihilSwordMode(boolean leftClickWave) {

    public static void encode(PacketNihilSwordMode msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.leftClickWave);
    }

    public static PacketNihilSwordMode decode(FriendlyByteBuf buf) {
        return new PacketNihilSwordMode(buf.readBoolean());
    }

    public static void handle(PacketNihilSwordMode msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                NihilSwordInput.setLeftClick(player, msg.leftClickWave);
            }
        });
        ctx.setPacketHandled(true);
    }
}

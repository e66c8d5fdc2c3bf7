package com.renvivel.goeticlegacy.network.nihilsword;

import com.renvivel.goeticlegacy.common.item.nihilsword.NihilSwordInput;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server left click with the Nihil sword. Carries no data; the server launches the wave
 * only if the sender is in left-click mode and can launch now.
 */
public record PacketNihilSwordAttack() {

    public static void encode(PacketNihilSwordAttack msg, FriendlyByteBuf buf) {
    }

    public static PacketNihilSwordAttack decode(FriendlyByteBuf buf) {
        return new PacketNihilSwordAttack();
    }

    public static void handle(PacketNihilSwordAttack msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                NihilSwordInput.launch(player, true);
            }
        });
        ctx.setPacketHandled(true);
    }
}

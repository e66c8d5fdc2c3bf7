package com.renvivel.goeticlegacy.network.spear;

import com.renvivel.goeticlegacy.common.item.spear.SpearCombat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S packet — an attack press with a spear in the main hand. Carries no data; the server
 * decides through SpearCombat.tryJab whether the jab happens.
 */
public class PacketSpearAttack {

    public PacketSpearAttack() {
    }

    public static void encode(PacketSpearAttack msg, FriendlyByteBuf buf) {
    }

    public static PacketSpearAttack decode(FriendlyByteBuf buf) {
        return new PacketSpearAttack();
    }

    public static void handle(PacketSpearAttack msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                SpearCombat.tryJab(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}

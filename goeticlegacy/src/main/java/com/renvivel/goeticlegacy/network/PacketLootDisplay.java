/*
 * Sends a loot snapshot to clients: a list of chance doubles, a charge range and a list of
 * weights. On the client it is passed to a display bridge on the main thread. The format carries
 * no counts, so both sides must agree on every list size.
 */
package com.renvivel.goeticlegacy.network;

import com.renvivel.goeticlegacy.loot.LootChance;
import com.renvivel.goeticlegacy.loot.LootDisplayBridge;
import com.renvivel.goeticlegacy.loot.LootDisplaySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketLootDisplay(LootDisplaySnapshot snapshot) {
    public static void encode(PacketLootDisplay packet, FriendlyByteBuf buffer) {
        // Every chance in the list is written, while decode reads exactly one per enum constant.
        // The list must therefore hold one entry per constant, or every later field is misread.
        packet.snapshot.chances().forEach(buffer::writeDouble);
        buffer.m_130130_(packet.snapshot.chargeMin());
        buffer.m_130130_(packet.snapshot.chargeMax());
        packet.snapshot.wandWeights().forEach(buffer::m_130130_);
    }

    public static PacketLootDisplay decode(FriendlyByteBuf buffer) {
        List<Double> chances = new ArrayList<>();
        // One chance per loot category, in enum order.
        for (LootChance ignored : LootChance.values()) {
            chances.add(buffer.readDouble());
        }
        int chargeMin = buffer.m_130242_();
        int chargeMax = buffer.m_130242_();
        // Exactly three weights are read here, so the list that encode writes must hold three
        // entries.
        List<Integer> wandWeights = List.of(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        return new PacketLootDisplay(new LootDisplaySnapshot(chances, chargeMin, chargeMax, wandWeights));
    }

    public static void handle(PacketLootDisplay packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> {
                LootDisplayBridge.receive(packet.snapshot);
            });
        }
        context.setPacketHandled(true);
    }
}

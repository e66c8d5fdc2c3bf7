/*
 * Carries the outcome of one golden ritual from the server to clients near the altar. send builds
 * the packet from the level and the altar position and hands it to the NEAR distributor. encode
 * and decode write and read the four fields in the same order. handle passes each decoded packet
 * straight to GoldenDiceNetwork.deliver.
 */
package com.renvivel.goeticlegacy.network.item;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The outcome of one golden ritual, sent to players within 32 blocks of the altar.
 */
public record PacketGoldenRitualResult(ResourceLocation dimension, BlockPos altar, boolean success, boolean wash) {
    public static void send(ServerLevel level, BlockPos altar, boolean success, boolean wash) {
        var packet = new PacketGoldenRitualResult(level.m_46472_().m_135782_(), altar, success, wash);
        // The +0.5 offsets put the target point at the centre of the altar block, so the 32-block
        // radius is measured from the block's middle rather than from its corner.
        GoldenDiceNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                altar.m_123341_() + 0.5, altar.m_123342_() + 0.5, altar.m_123343_() + 0.5, 32, level.m_46472_())), packet);
    }

    /**
     * The write order here (dimension, position, success, wash) must match the read order in
     * decode, because the fields carry no tags.
     */
    static void encode(PacketGoldenRitualResult packet, FriendlyByteBuf buf) {
        buf.m_130085_(packet.dimension);
        buf.m_130064_(packet.altar);
        buf.writeBoolean(packet.success);
        buf.writeBoolean(packet.wash);
    }

    /**
     * The two readBoolean calls run left to right as Java evaluates arguments, so the first one
     * fills success and the second fills wash.
     */
    static PacketGoldenRitualResult decode(FriendlyByteBuf buf) {
        return new PacketGoldenRitualResult(
                buf.m_130281_(), buf.m_130135_(), buf.readBoolean(), buf.readBoolean());
    }

    static void handle(PacketGoldenRitualResult packet, Supplier<NetworkEvent.Context> context) {
        // Unlike the scroll packets, nothing here checks the direction or the contents before
        // delivery.
        GoldenDiceNetwork.deliver(packet, context);
    }
}

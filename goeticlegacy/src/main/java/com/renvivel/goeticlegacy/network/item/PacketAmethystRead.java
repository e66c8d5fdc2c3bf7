/*
 * Captures a player's state when send is called and broadcasts it to that player and every client
 * tracking them. Each client hands the message to a client helper on the main thread. The message
 * carries the player's UUID, dimension, position, yaw, which side the used hand is on and the
 * level's tick at send time, plus a fresh random receipt UUID. encode and decode share one field
 * order.
 */
package com.renvivel.goeticlegacy.network.item;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketAmethystRead(
        UUID playerId,
        ResourceLocation dimension,
        UUID receiptId,
        Vec3 origin,
        float yaw,
        boolean leftHand,
        long startedTick
) {
    /**
     * The leftHand comparison chain evaluates as (hand is main) == (arm test is LEFT). A
     * right-handed player using the off hand gives false == false, so leftHand is true. The same
     * player's main hand gives true == false, so leftHand is false.
     */
    public static void send(ServerPlayer player, InteractionHand hand) {
        // The used hand is on the left when it is the main hand of a left-handed player or the off hand of a right-handed one.
        boolean leftHand = hand == InteractionHand.MAIN_HAND
                == (player.m_5737_() == HumanoidArm.LEFT);
        PacketAmethystRead packet = new PacketAmethystRead(
                player.m_20148_(),
                player.m_9236_().m_46472_().m_135782_(),
                UUID.randomUUID(),
                player.m_20182_(),
                player.m_146908_(),
                leftHand,
                player.m_9236_().m_46467_()
        );
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
    }

    public static void encode(PacketAmethystRead packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId);
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.receiptId);
        // The three coordinates are written in order, and the Vec3 constructor in decode reads
        // them back in the same order because Java evaluates arguments left to right.
        buffer.writeDouble(packet.origin.f_82479_);
        buffer.writeDouble(packet.origin.f_82480_);
        buffer.writeDouble(packet.origin.f_82481_);
        buffer.writeFloat(packet.yaw);
        buffer.writeBoolean(packet.leftHand);
        buffer.writeLong(packet.startedTick);
    }

    public static PacketAmethystRead decode(FriendlyByteBuf buffer) {
        return new PacketAmethystRead(
                buffer.m_130259_(),
                buffer.m_130281_(),
                buffer.m_130259_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat(),
                buffer.readBoolean(),
                buffer.readLong()
        );
    }

    public static void handle(PacketAmethystRead packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ClientDistUtil.amethystRead(packet)
            ));
        }
        context.setPacketHandled(true);
    }
}

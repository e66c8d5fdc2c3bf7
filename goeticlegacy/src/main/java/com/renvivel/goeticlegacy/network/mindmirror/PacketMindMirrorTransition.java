/*
 * Tells clients a target reflectiveness for the mind mirror effect. The server sends it either to
 * one player or to every player in a level's dimension. On receipt, the client hands the float to
 * MirrorPhaseManager.setTarget, but only when running on the client distribution, so the
 * client-only manager is never touched on a server.
 */
package com.renvivel.goeticlegacy.network.mindmirror;

import com.renvivel.goeticlegacy.client.mindmirror.MirrorPhaseManager;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketMindMirrorTransition {
    private final float reflectiveness;

    public PacketMindMirrorTransition(float reflectiveness) {
        this.reflectiveness = reflectiveness;
    }

    public static void encode(PacketMindMirrorTransition msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.reflectiveness);
    }

    public static PacketMindMirrorTransition decode(FriendlyByteBuf buf) {
        return new PacketMindMirrorTransition(buf.readFloat());
    }

    public static void handle(PacketMindMirrorTransition msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // This check keeps a server-side handler from calling the client-only manager.
            if (FMLEnvironment.dist.isClient()) {
                MirrorPhaseManager.setTarget(msg.reflectiveness);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void sendToPlayer(ServerPlayer player, float reflectiveness) {
        // Delivers the packet to just this player.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketMindMirrorTransition(reflectiveness));
    }

    public static void sendToAllInDimension(ServerLevel level, float reflectiveness) {
        // Targets the dimension by the level's dimension key, so every player in that dimension,
        // and only there, receives the same target.
        ModNetwork.INSTANCE.send(PacketDistributor.DIMENSION.with(level::m_46472_), new PacketMindMirrorTransition(reflectiveness));
    }
}

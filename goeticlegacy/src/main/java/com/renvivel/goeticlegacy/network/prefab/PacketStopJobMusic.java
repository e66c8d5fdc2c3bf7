/*
 * Tells one client to stop job music by passing a single immediate flag to
 * ClientDistUtil.stopJobMusic.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketStopJobMusic {
    private final boolean immediate;

    public PacketStopJobMusic(boolean immediate) {
        this.immediate = immediate;
    }

    /**
     * The whole payload is that one boolean, read back by decode.
     */
    public static void encode(PacketStopJobMusic msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.immediate);
    }

    public static PacketStopJobMusic decode(FriendlyByteBuf buf) {
        return new PacketStopJobMusic(buf.readBoolean());
    }

    public static void handle(PacketStopJobMusic msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The stop call is only made on a client dist. On a dedicated server the queued work
            // does nothing.
            if (FMLEnvironment.dist.isClient()) {
                ClientDistUtil.stopJobMusic(msg.immediate);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * sendFadeOut sends immediate as false and sendImmediate sends it as true. The client's
     * stopJobMusic decides what each value does.
     */
    public static void sendFadeOut(ServerPlayer player) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketStopJobMusic(false));
    }

    public static void sendImmediate(ServerPlayer player) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketStopJobMusic(true));
    }
}

/*
 * Tells one client to start job music. The server calls sendLoop or sendOneShot, which differ only
 * in the loop flag, and the client passes the sound id and flag to ClientDistUtil.startJobMusic.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketStartJobMusic {
    private final ResourceLocation soundId;
    private final boolean loop;

    public PacketStartJobMusic(ResourceLocation soundId, boolean loop) {
        this.soundId = soundId;
        this.loop = loop;
    }

    /**
     * The sound id is written first and the loop flag second, and decode reads them back in that
     * order.
     */
    public static void encode(PacketStartJobMusic msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.soundId);
        buf.writeBoolean(msg.loop);
    }

    public static PacketStartJobMusic decode(FriendlyByteBuf buf) {
        return new PacketStartJobMusic(buf.m_130281_(), buf.readBoolean());
    }

    public static void handle(PacketStartJobMusic msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Only a client dist makes the music call, so on a dedicated server the queued work
            // does nothing.
            if (FMLEnvironment.dist.isClient()) {
                ClientDistUtil.startJobMusic(msg.soundId, msg.loop);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * loop is true here and false in sendOneShot. Both send only to the given player.
     */
    public static void sendLoop(ServerPlayer player, ResourceLocation soundId) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketStartJobMusic(soundId, true));
    }

    public static void sendOneShot(ServerPlayer player, ResourceLocation soundId) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketStartJobMusic(soundId, false));
    }
}

/*
 * Sends a chat Component, a slot id and a tick count from the server to a single player, whose
 * client passes them to ClientDistUtil.showPrefabMessage. The server side uses the sendToPlayer
 * overloads, and handle only acts when it runs on a client dist.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketShowPrefabMessage {
    private final Component text;
    private final int slotId;
    private final int ticks;

    public PacketShowPrefabMessage(Component text, int slotId, int ticks) {
        this.text = text;
        this.slotId = slotId;
        this.ticks = ticks;
    }

    /**
     * Encode and decode both keep the order text, slotId, ticks, so the three fields must stay in
     * step across the two methods.
     */
    public static void encode(PacketShowPrefabMessage msg, FriendlyByteBuf buf) {
        buf.m_130083_(msg.text);
        buf.m_130130_(msg.slotId);
        buf.m_130130_(msg.ticks);
    }

    public static PacketShowPrefabMessage decode(FriendlyByteBuf buf) {
        Component text = buf.m_130238_();
        int slotId = buf.m_130242_();
        int ticks = buf.m_130242_();
        return new PacketShowPrefabMessage(text, slotId, ticks);
    }

    public static void handle(PacketShowPrefabMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The dist check keeps the client-only call out of the queued work when this handler
            // runs on a dedicated server.
            if (FMLEnvironment.dist.isClient()) {
                ClientDistUtil.showPrefabMessage(msg.text, msg.slotId, msg.ticks);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void sendToPlayer(ServerPlayer player, Component text, int slotId, int ticks) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketShowPrefabMessage(text, slotId, ticks));
    }

    /**
     * Convenience overload: it builds a Component from langKey with args as its arguments, then
     * sends it through the overload above.
     */
    public static void sendToPlayer(ServerPlayer player, String langKey, int slotId, int ticks, Object... args) {
        sendToPlayer(player, Component.m_237110_(langKey, args), slotId, ticks);
    }
}

/*
 * Shows text chosen by the server in the client's `EL_QUOTE` message slot for a given number of
 * ticks. The `sendToPlayer` overloads build the packet for one player from a component, a
 * component with a duration, or a key with arguments. `encode` and `decode` carry the component,
 * then the tick count. `handle` calls `showReplace` on the client's main thread and does nothing
 * on other distributions.
 */
package com.renvivel.goeticlegacy.network.biome;

import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketWildBiomeMessage {
    private final Component text;
    private final int ticks;

    public PacketWildBiomeMessage(Component text, int ticks) {
        this.text = text;
        this.ticks = ticks;
    }

    public static void encode(PacketWildBiomeMessage msg, FriendlyByteBuf buf) {
        buf.m_130083_(msg.text);
        buf.m_130130_(msg.ticks);
    }

    public static PacketWildBiomeMessage decode(FriendlyByteBuf buf) {
        Component text = buf.m_130238_();
        int ticks = buf.m_130242_();
        return new PacketWildBiomeMessage(text, ticks);
    }

    public static void handle(PacketWildBiomeMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (FMLEnvironment.dist.isClient()) {
                ClientMessageManager.MessageSlot.EL_QUOTE.showReplace(msg.text, msg.ticks);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void sendToPlayer(ServerPlayer player, Component text) {
        // Defaults to 120 ticks, which is six seconds at the standard 20 ticks per second.
        sendToPlayer(player, text, 120);
    }

    public static void sendToPlayer(ServerPlayer player, Component text, int ticks) {
        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketWildBiomeMessage(text, ticks)
        );
    }

    public static void sendToPlayer(ServerPlayer player, String langKey, int ticks, Object... args) {
        // The key and arguments become a `Component` here on the server, so the packet carries the
        // finished component rather than the raw key.
        Component message = Component.m_237110_(langKey, args);
        sendToPlayer(player, message, ticks);
    }
}

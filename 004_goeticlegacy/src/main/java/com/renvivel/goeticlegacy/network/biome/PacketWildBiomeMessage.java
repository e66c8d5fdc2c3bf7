/*
 * Carries a text component and a display duration from server to client, where the handler shows
 * the text in the EL_QUOTE slot of ClientMessageManager and replaces what that slot held. The
 * sendToPlayer overloads build the packet on the server and send it through ModNetwork to a single
 * player. The lang-key overload first turns the key and its arguments into a translatable
 * component. encode and decode must keep the same field order.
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

/** Server -> client packet that displays a hud line via {@link ClientMessageManager.MessageSlot#EL_QUOTE}. */
public class PacketWildBiomeMessage {

    private final Component text;
    /**
     * Display duration in ticks, passed straight to showReplace; the two-argument sendToPlayer
     * uses 120.
     */
    private final int ticks;

    public PacketWildBiomeMessage(Component text, int ticks) {
        this.text = text;
        this.ticks = ticks;
    }

    public static void encode(PacketWildBiomeMessage msg, FriendlyByteBuf buf) {
        // Text is written first and ticks second, and decode reads them back in this order, so
        // changing one side alone would misread the buffer.
        buf.m_130083_(msg.text);
        buf.m_130130_(msg.ticks);
    }

    public static PacketWildBiomeMessage decode(FriendlyByteBuf buf) {
        Component text = buf.m_130238_();
        int ticks = buf.m_130242_();
        return new PacketWildBiomeMessage(text, ticks);
    }

    public static void handle(PacketWildBiomeMessage msg, Supplier<NetworkEvent.Context> ctx) {
        // The body runs on the main thread through enqueueWork, and the dist check keeps
        // client-only message code from running when this handler runs on a dedicated server.
        ctx.get().enqueueWork(() -> {
            if (FMLEnvironment.dist.isClient()) {
                ClientMessageManager.MessageSlot.EL_QUOTE.showReplace(msg.text, msg.ticks);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /** Server-side helper: dispatch a Goetic message to one player. */
    public static void sendToPlayer(ServerPlayer player, Component text) {
        // Default of 120 ticks, which is six seconds at the standard 20 ticks per second.
        sendToPlayer(player, text, 120);
    }

    public static void sendToPlayer(ServerPlayer player, Component text, int ticks) {
        // PacketDistributor.PLAYER sends to this one player's connection only.
        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketWildBiomeMessage(text, ticks)
        );
    }

    /** Server-side helper that resolves a Goetic lang key with positional args. */
    public static void sendToPlayer(ServerPlayer player, String langKey, int ticks, Object... args) {
        // Builds a translatable component from the key, with args filling its placeholders in
        // order, then delegates to the Component overload.
        sendToPlayer(player, Component.m_237110_(langKey, args), ticks);
    }
}

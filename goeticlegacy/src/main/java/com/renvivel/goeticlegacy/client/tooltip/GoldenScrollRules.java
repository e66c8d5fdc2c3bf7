package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Holds the golden scroll maximum sent by the server and drops it when the client's active connection
changes or the player logs out. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenScrollRules {
    /**
     * Stored with the maximum so the value stays tied to the connection it arrived on.
     */
    private static ClientPacketListener connection;
    private static Integer maximum;

    private GoldenScrollRules() {}

    public static void receive(PacketGoldenScrollRules packet) {
        ClientPacketListener current = Minecraft.m_91087_().m_91403_();
        // Packets with no current connection or a maximum outside 0 to 19 are ignored and leave
        // the previous value.
        if (current == null || packet.maximum() < 0
                || packet.maximum() > 19) return;
        connection = current;
        maximum = packet.maximum();
    }

    /** @return the maximum the server sent on the current connection, or {@code null} when none was received. */
    public static Integer maximum() {
        // Cleared lazily once the current connection differs from the stored one, which covers a
        // reconnect that skipped logout.
        if (connection != Minecraft.m_91087_().m_91403_()) {
            connection = null;
            maximum = null;
        }
        return maximum;
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        connection = null;
        maximum = null;
    }
}

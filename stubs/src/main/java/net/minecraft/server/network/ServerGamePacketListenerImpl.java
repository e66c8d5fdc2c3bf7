// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (host type; only what the mod uses).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// The server side of a player's connection; the stand-in host has no client, so sent packets go nowhere.
public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
        player.connection = this;
    }

    public void m_9829_(Packet<?> packet) {
    }

    public void send(Packet<?> packet) {
        m_9829_(packet);
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }
}

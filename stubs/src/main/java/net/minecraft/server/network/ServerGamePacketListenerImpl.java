// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (host type; only what the mod uses).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// The server side of a player's connection: packets reach the game client when one runs in this
// process (FMLEnvironment.dist is CLIENT, as for the stand-in network) and plays as this player.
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

    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        if (!net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()) {
            return;
        }
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        if (minecraft.player != null && minecraft.connection != null && minecraft.f_91073_ != null
                && minecraft.player.m_20148_().equals(f_9743_.m_20148_())) {
            minecraft.execute(() -> ((Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>) packet)
                    .m_5797_(minecraft.connection));
        }
    }

    public void send(Packet<?> packet) {
        m_9829_(packet);
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }
}

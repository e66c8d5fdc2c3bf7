// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundMovePlayerPacket (host type; where the player moved, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;

    public ServerboundMovePlayerPacket(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }
}

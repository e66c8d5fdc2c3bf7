// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundMovePlayerPacket (host type; where the player moved and whether it is on the ground, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final boolean onGround;

    public ServerboundMovePlayerPacket(double x, double y, double z, boolean onGround) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.onGround = onGround;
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

    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }
}

// Stand-in for net.minecraft.network.protocol.game.ClientboundSetTimePacket (host/library type; only what the mod uses).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<ClientGamePacketListener> {
    private final long gameTime;
    private final long dayTime;
    private final boolean doDaylightCycle;

    public ClientboundSetTimePacket(long gameTime, long dayTime, boolean doDaylightCycle) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
        this.doDaylightCycle = doDaylightCycle;
    }
}

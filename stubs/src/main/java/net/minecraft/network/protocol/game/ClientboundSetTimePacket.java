// Stand-in for net.minecraft.network.protocol.game.ClientboundSetTimePacket (host/library type; a level's clock sent to a client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The game time and the day time, the latter negative (at least -1) while the daylight cycle is off. */
public class ClientboundSetTimePacket implements Packet<ClientGamePacketListener> {
    private final long gameTime;
    private final long dayTime;

    public ClientboundSetTimePacket(long gameTime, long dayTime, boolean doDaylightCycle) {
        this.gameTime = gameTime;
        this.dayTime = doDaylightCycle ? dayTime : Math.min(-dayTime, -1L);
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetTime(this);
    }
}

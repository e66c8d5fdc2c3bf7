// Stand-in for Minecraft's net.minecraft.world.item.ServerItemCooldowns (host type; cooldowns owned by a server player).
package net.minecraft.world.item;

import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerItemCooldowns extends ItemCooldowns {
    private final ServerPlayer player;

    public ServerItemCooldowns(ServerPlayer player) {
        this.player = player;
    }

    /** A cooldown's start and end go to the player's client (ClientboundCooldownPacket; 0 ticks: it ended). */
    @Override
    protected void onCooldownStarted(Item item, int ticks) {
        super.onCooldownStarted(item, ticks);
        toClient(new ClientboundCooldownPacket(item, ticks));
    }

    @Override
    protected void onCooldownEnded(Item item) {
        super.onCooldownEnded(item);
        toClient(new ClientboundCooldownPacket(item, 0));
    }

    /** A player with no connection has no client. */
    private void toClient(ClientboundCooldownPacket packet) {
        if (player.f_8906_ != null) player.f_8906_.m_9829_(packet);
    }
}

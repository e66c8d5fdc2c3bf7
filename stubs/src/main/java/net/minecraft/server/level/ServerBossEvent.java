// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent (host type; only what the mod uses).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/**
 * A boss bar and the players it is shown to: while it is visible, a player added gets the bar, a player
 * taken off loses it, and a change goes to every player; turning it visible or not shows or takes it off.
 */
public class ServerBossEvent extends BossEvent {
    /**
     * Players are kept here in the order they were added, so each packet reaches them in that
     * order; the game keeps them in a hash set, which has no set order.
     */
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    private void broadcast(Function<BossEvent, ClientboundBossEventPacket> packet) {
        if (visible) {
            players.forEach(player -> player.connection.m_9829_(packet.apply(this)));
        }
    }

    @Override
    public void m_142711_(float progress) {
        if (progress != f_146638_) {
            super.m_142711_(progress);
            broadcast(ClientboundBossEventPacket::createUpdateProgressPacket);
        }
    }

    @Override
    public void m_6451_(BossEvent.BossBarColor color) {
        if (color != f_18842_) {
            super.m_6451_(color);
            broadcast(ClientboundBossEventPacket::createUpdateStylePacket);
        }
    }

    @Override
    public void m_5648_(BossEvent.BossBarOverlay overlay) {
        if (overlay != f_18843_) {
            super.m_5648_(overlay);
            broadcast(ClientboundBossEventPacket::createUpdateStylePacket);
        }
    }

    @Override
    public ServerBossEvent m_7003_(boolean darkenScreen) {
        if (darkenScreen != f_18844_) {
            super.m_7003_(darkenScreen);
            broadcast(ClientboundBossEventPacket::createUpdatePropertiesPacket);
        }
        return this;
    }

    @Override
    public void m_6456_(Component name) {
        if (!name.equals(f_18840_)) {
            super.m_6456_(name);
            broadcast(ClientboundBossEventPacket::createUpdateNamePacket);
        }
    }

    public void m_6543_(ServerPlayer player) {
        if (players.add(player) && visible) {
            player.connection.m_9829_(ClientboundBossEventPacket.createAddPacket(this));
        }
    }

    public void m_6539_(ServerPlayer player) {
        if (players.remove(player) && visible) {
            player.connection.m_9829_(ClientboundBossEventPacket.createRemovePacket(m_18860_()));
        }
    }

    public void m_7706_() {
        new ArrayList<>(players).forEach(this::m_6539_);
    }

    public boolean m_8323_() {
        return visible;
    }

    public void m_8321_(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            for (ServerPlayer player : players) {
                player.connection.m_9829_(visible ? ClientboundBossEventPacket.createAddPacket(this)
                        : ClientboundBossEventPacket.createRemovePacket(m_18860_()));
            }
        }
    }

    public Collection<ServerPlayer> m_8324_() {
        return Collections.unmodifiableSet(players);
    }
}

// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket (host type; a player's abilities, server to client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

/** Whether the player takes no harm, is flying, may fly and builds at once. */
public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean flying, boolean canFly, boolean instabuild)
        implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.f_35934_, abilities.f_35935_, abilities.f_35936_, abilities.f_35937_);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handlePlayerAbilities(this);
    }
}

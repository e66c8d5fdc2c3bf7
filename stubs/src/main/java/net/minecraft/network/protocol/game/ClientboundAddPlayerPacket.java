// Stand-in for net.minecraft.network.protocol.game.ClientboundAddPlayerPacket (host type; how a client is told of another player).
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;

/** A client is to make its copy of another player: id, profile, place and facing. */
public record ClientboundAddPlayerPacket(int id, GameProfile profile, double x, double y, double z, float yRot, float xRot)
        implements Packet<ClientGamePacketListener> {
    public ClientboundAddPlayerPacket(Player player) {
        this(player.m_19879_(), player.m_36316_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_());
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleAddPlayer(this);
    }
}

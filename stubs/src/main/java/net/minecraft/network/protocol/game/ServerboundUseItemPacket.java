// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemPacket (host type; a player's use of the item in a hand, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public class ServerboundUseItemPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;

    public ServerboundUseItemPacket(InteractionHand hand) {
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleUseItem(this);
    }
}

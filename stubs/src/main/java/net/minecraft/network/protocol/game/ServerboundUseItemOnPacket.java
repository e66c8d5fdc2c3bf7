// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemOnPacket (host type; a player's right-click on a block with a hand, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public class ServerboundUseItemOnPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private final BlockHitResult hitResult;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult) {
        this.hand = hand;
        this.hitResult = hitResult;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleUseItemOn(this);
    }
}

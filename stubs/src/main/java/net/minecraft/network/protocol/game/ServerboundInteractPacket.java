// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundInteractPacket (host type; a player's attack on an entity, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    private final boolean usingSecondaryAction;

    private ServerboundInteractPacket(int entityId, boolean usingSecondaryAction) {
        this.entityId = entityId;
        this.usingSecondaryAction = usingSecondaryAction;
    }

    /** An attack on the entity, with the sneak key as the client holds it. */
    public static ServerboundInteractPacket createAttackPacket(Entity target, boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(target.m_19879_(), usingSecondaryAction);
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isUsingSecondaryAction() {
        return usingSecondaryAction;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleInteract(this);
    }
}

// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundInteractPacket (host type; a player's attack on or right-click at an entity, client to server).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    private final boolean usingSecondaryAction;
    private final InteractionHand hand;
    private final Vec3 location;

    private ServerboundInteractPacket(int entityId, boolean usingSecondaryAction, InteractionHand hand, Vec3 location) {
        this.entityId = entityId;
        this.usingSecondaryAction = usingSecondaryAction;
        this.hand = hand;
        this.location = location;
    }

    /** An attack on the entity, with the sneak key as the client holds it. */
    public static ServerboundInteractPacket createAttackPacket(Entity target, boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(target.m_19879_(), usingSecondaryAction, null, null);
    }

    /** A right-click on the entity with the hand. */
    public static ServerboundInteractPacket createInteractionPacket(Entity target, boolean usingSecondaryAction, InteractionHand hand) {
        return new ServerboundInteractPacket(target.m_19879_(), usingSecondaryAction, hand, null);
    }

    /** A right-click with the hand at the point of the entity (relative to its position). */
    public static ServerboundInteractPacket createInteractionPacket(Entity target, boolean usingSecondaryAction, InteractionHand hand,
            Vec3 location) {
        return new ServerboundInteractPacket(target.m_19879_(), usingSecondaryAction, hand, location);
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isUsingSecondaryAction() {
        return usingSecondaryAction;
    }

    /** The hand of a right-click; null for an attack. */
    public InteractionHand getHand() {
        return hand;
    }

    /** The point of a right-click at the entity; null for an attack or a plain right-click. */
    public Vec3 getLocation() {
        return location;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleInteract(this);
    }
}

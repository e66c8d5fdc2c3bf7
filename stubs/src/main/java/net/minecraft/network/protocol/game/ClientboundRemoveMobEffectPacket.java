// Stand-in for net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket (host/library type; only what the mod uses).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;

/**
 * Unlike Minecraft's class, this stub has no buffer constructor or write method, so nothing is
 * encoded.
 */
public class ClientboundRemoveMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final MobEffect effect;

    public ClientboundRemoveMobEffectPacket(int entityId, MobEffect effect) {
        this.entityId = entityId;
        this.effect = effect;
    }

    public int getEntityId() {
        return entityId;
    }

    public MobEffect getEffect() {
        return effect;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleRemoveMobEffect(this);
    }
}

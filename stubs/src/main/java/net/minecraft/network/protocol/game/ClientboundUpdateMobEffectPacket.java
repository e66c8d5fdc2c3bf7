// Stand-in for net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket (host/library type; only what the mod uses).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final MobEffectInstance effect;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect) {
        this.entityId = entityId;
        this.effect = new MobEffectInstance(effect);
    }

    public int getEntityId() {
        return entityId;
    }

    /** The effect as the client decodes it: its own instance. */
    public MobEffectInstance getEffect() {
        return new MobEffectInstance(effect);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleUpdateMobEffect(this);
    }
}

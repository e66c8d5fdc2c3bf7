package com.renvivel.goeticlegacy.common.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A short-lived arcane barrier sphere. It only carries the visual: it does not collide, cannot be
 * hit, and is removed once its 40-tick lifetime, the one its renderer fades over, is up.
 */
public class ArcaneBarrierEntity extends Entity {
    public static final int LIFETIME = 40;

    public ArcaneBarrierEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= LIFETIME) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_6097_() { return false; }

    @Override
    protected MovementEmission m_142319_() {
        return MovementEmission.NONE;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.util.AbstractTrap (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.util;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class AbstractTrap extends Entity {
    public AbstractTrap(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    protected UUID ownerUUID;
    protected int ownerClientId = -1;

    public LivingEntity getOwner() {
        Entity owner = null;
        if (this.ownerUUID != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            owner = serverLevel.m_8791_(this.ownerUUID);
        } else if (this.ownerClientId >= 0) {
            owner = this.m_9236_().m_6815_(this.ownerClientId);
        }
        return owner instanceof LivingEntity living ? living : null;
    }

    public void setOwner(LivingEntity owner) {
        this.ownerUUID = owner == null ? null : owner.m_20148_();
        this.ownerClientId = owner == null ? -1 : owner.m_19879_();
    }

    public UUID getOwnerId() {
        return this.ownerUUID;
    }

    private int duration;
    private float damage;
    private float radius;

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getDamage() {
        return this.damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public float radius() {
        return this.radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
        tag.m_128405_("Duration", this.duration);
        tag.m_128350_("Damage", this.damage);
        tag.m_128350_("Radius", this.radius);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.duration = tag.m_128451_("Duration");
        this.damage = tag.m_128457_("Damage");
        this.radius = tag.m_128457_("Radius");
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.AbstractCyclone (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;

public class AbstractCyclone extends SpellHurtingProjectile {
    private UUID ownerId;
    private UUID targetId;
    private LivingEntity target;
    private int boltSpeed;
    private float damage;
    private float size;
    private int totalLife;

    public AbstractCyclone(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(LivingEntity owner) {
        this.m_5602_(owner);
        this.ownerId = owner == null ? null : owner.m_20148_();
    }

    public UUID getOwnerId() {
        return this.ownerId;
    }

    public LivingEntity getTrueOwner() {
        Entity owner = this.m_19749_();
        return owner instanceof LivingEntity living ? living : null;
    }

    public LivingEntity getTarget() {
        return this.target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
        this.targetId = target == null ? null : target.m_20148_();
    }

    public UUID getTargetId() {
        return this.targetId;
    }

    public void setTargetId(UUID targetId) {
        this.targetId = targetId;
        if (this.target != null && !this.target.m_20148_().equals(targetId)) {
            this.target = null;
        }
    }

    public int getBoltSpeed() {
        return this.boltSpeed;
    }

    public void setBoltSpeed(int boltSpeed) {
        this.boltSpeed = boltSpeed;
    }

    public float getDamage() {
        return this.damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public float getSize() {
        return this.size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public int getTotalLife() {
        return this.totalLife;
    }

    public void setTotalLife(int totalLife) {
        this.totalLife = totalLife;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.ownerId != null) {
            tag.m_128362_("OwnerId", this.ownerId);
        }
        if (this.targetId != null) {
            tag.m_128362_("TargetId", this.targetId);
        }
        tag.m_128405_("BoltSpeed", this.boltSpeed);
        tag.m_128350_("Damage", this.damage);
        tag.m_128350_("Size", this.size);
        tag.m_128405_("TotalLife", this.totalLife);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.ownerId = tag.m_128403_("OwnerId") ? tag.m_128342_("OwnerId") : null;
        this.targetId = tag.m_128403_("TargetId") ? tag.m_128342_("TargetId") : null;
        this.boltSpeed = tag.m_128451_("BoltSpeed");
        this.damage = tag.m_128457_("Damage");
        this.size = tag.m_128457_("Size");
        this.totalLife = tag.m_128451_("TotalLife");
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.ScatterMine (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ScatterMine extends Entity {
    public ScatterMine(EntityType<? extends Entity> type, Level level) {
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

    public int growTick;
    public int lifeTicks;
    private float extraDamage;
    private float extraRadius;

    public float getExtraDamage() {
        return this.extraDamage;
    }

    public void setExtraDamage(float extraDamage) {
        this.extraDamage = extraDamage;
    }

    public float getExtraRadius() {
        return this.extraRadius;
    }

    public void setExtraRadius(float extraRadius) {
        this.extraRadius = extraRadius;
    }

    // The burst belongs to the engine; a triggered mine is used up.
    public void trigger() {
        this.m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
        tag.m_128350_("ExtraDamage", this.extraDamage);
        tag.m_128350_("ExtraRadius", this.extraRadius);
        tag.m_128405_("LifeTicks", this.lifeTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.extraDamage = tag.m_128457_("ExtraDamage");
        this.extraRadius = tag.m_128457_("ExtraRadius");
        this.lifeTicks = tag.m_128451_("LifeTicks");
    }
}

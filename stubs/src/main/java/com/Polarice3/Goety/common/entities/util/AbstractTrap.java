// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.util.AbstractTrap (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.util;

import com.Polarice3.Goety.common.entities.OwnedEntityBase;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractTrap extends OwnedEntityBase {
    public AbstractTrap(EntityType<? extends Entity> type, Level level) {
        super(type, level);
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
        tag.m_128405_("Duration", this.duration);
        tag.m_128350_("Damage", this.damage);
        tag.m_128350_("Radius", this.radius);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.duration = tag.m_128451_("Duration");
        this.damage = tag.m_128457_("Damage");
        this.radius = tag.m_128457_("Radius");
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.ScatterMine (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.common.entities.OwnedEntityBase;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScatterMine extends OwnedEntityBase {
    public ScatterMine(EntityType<? extends Entity> type, Level level) {
        super(type, level);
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
        tag.m_128350_("ExtraDamage", this.extraDamage);
        tag.m_128350_("ExtraRadius", this.extraRadius);
        tag.m_128405_("LifeTicks", this.lifeTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.extraDamage = tag.m_128457_("ExtraDamage");
        this.extraRadius = tag.m_128457_("ExtraRadius");
        this.lifeTicks = tag.m_128451_("LifeTicks");
    }
}

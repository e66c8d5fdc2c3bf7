// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.neutral.TotemicBomb (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.neutral;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TotemicBomb extends AbstractMonolith {
    private float explosionPower;

    public TotemicBomb(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    public float getExplosionPower() {
        return this.explosionPower;
    }

    public void setExplosionPower(float explosionPower) {
        this.explosionPower = explosionPower;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("ExplosionPower", this.explosionPower);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.explosionPower = tag.m_128457_("ExplosionPower");
    }
}

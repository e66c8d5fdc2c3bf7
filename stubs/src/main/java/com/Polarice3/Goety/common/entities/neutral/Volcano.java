// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.neutral.Volcano (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.neutral;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Volcano extends AbstractMonolith {
    private float explosionPower;
    private int flaming;
    private int potency;
    private boolean upgraded;

    public Volcano(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    public float getExplosionPower() {
        return this.explosionPower;
    }

    public void setExplosionPower(float explosionPower) {
        this.explosionPower = explosionPower;
    }

    public int getFlaming() {
        return this.flaming;
    }

    public void setFlaming(int flaming) {
        this.flaming = flaming;
    }

    public int getPotency() {
        return this.potency;
    }

    public void setPotency(int potency) {
        this.potency = potency;
    }

    public boolean isUpgraded() {
        return this.upgraded;
    }

    public void setUpgraded(boolean upgraded) {
        this.upgraded = upgraded;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("ExplosionPower", this.explosionPower);
        tag.m_128405_("Flaming", this.flaming);
        tag.m_128405_("Potency", this.potency);
        tag.m_128379_("Upgraded", this.upgraded);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.explosionPower = tag.m_128457_("ExplosionPower");
        this.flaming = tag.m_128451_("Flaming");
        this.potency = tag.m_128451_("Potency");
        this.upgraded = tag.m_128471_("Upgraded");
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.Pyroclast (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Pyroclast extends SpellThrowableProjectile {
    public Pyroclast(EntityType<? extends SpellThrowableProjectile> type, Level level) {
        super(type, level);
    }

    public Pyroclast(double x, double y, double z, Level level) {
        this(ModEntityType.PYROCLAST.get(), level);
        this.m_6034_(x, y, z);
    }

    public Pyroclast(LivingEntity owner, Level level) {
        this(ModEntityType.PYROCLAST.get(), level);
        this.m_5602_(owner);
        this.m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1D, owner.m_20189_());
    }

    private float explosionPower;
    private int flaming;
    private int potency;
    private boolean upgraded;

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

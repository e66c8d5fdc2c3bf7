// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.SpellHurtingProjectile (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class SpellHurtingProjectile extends AbstractHurtingProjectile implements ISpellEntity {
    public SpellHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    private float extraDamage;

    public float getExtraDamage() {
        return this.extraDamage;
    }

    public void setExtraDamage(float extraDamage) {
        this.extraDamage = extraDamage;
    }

    protected void setPower(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length != 0.0D) {
            this.f_36813_ = x / length * 0.1D;
            this.f_36814_ = y / length * 0.1D;
            this.f_36815_ = z / length * 0.1D;
        }
    }

    @Override
    public void m_8119_() {
        this.hitDetection();
        this.travel();
    }

    public void hitDetection() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        Vec3 from = this.m_20182_();
        Vec3 to = from.m_82549_(this.m_20184_());
        EntityHitResult hit = ProjectileUtil.m_37304_(this.m_9236_(), this, from, to, this.m_20191_().m_82369_(this.m_20184_()).m_82400_(1.0D), this::m_5603_);
        if (hit != null) {
            this.m_6532_(hit);
        }
    }

    public void travel() {
        Vec3 motion = this.m_20184_();
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        this.m_20256_(motion.m_82520_(this.f_36813_, this.f_36814_, this.f_36815_).m_82490_(0.95D));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("ExtraDamage", this.extraDamage);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.extraDamage = tag.m_128457_("ExtraDamage");
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.VoidShock (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class VoidShock extends SpellEntity {
    public VoidShock(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    public VoidShock(LivingEntity owner, LivingEntity target, Level level) {
        this(ModEntityType.VOID_SHOCK.get(), level);
        this.setOwner(owner);
        this.m_6034_(owner.m_20185_(), owner.m_20188_(), owner.m_20189_());
        if (target != null) {
            this.setTargetId(target.m_20148_());
            this.setTargetClientId(target.m_19879_());
            this.hasTarget = true;
        }
    }

    public boolean hasTarget;
    public double xPower;
    public double yPower;
    public double zPower;
    private float extraDamage;
    private float extraRadius;

    /** Sets the push the shock travels with: the direction scaled by the speed. */
    public void setPower(Vec3 direction, int speed) {
        this.xPower = direction.f_82479_ * speed;
        this.yPower = direction.f_82480_ * speed;
        this.zPower = direction.f_82481_ * speed;
    }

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
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.FireTornado (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;

public class FireTornado extends AbstractCyclone {
    public FireTornado(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    public FireTornado(Level level, LivingEntity owner, double xPower, double yPower, double zPower) {
        this(ModEntityType.FIRE_TORNADO.get(), level);
        this.setOwner(owner);
        this.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), owner.m_146908_(), owner.m_146909_());
        this.setPower(xPower, yPower, zPower);
    }
}

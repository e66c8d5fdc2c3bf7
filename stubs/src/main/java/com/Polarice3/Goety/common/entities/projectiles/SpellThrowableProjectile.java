// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.SpellThrowableProjectile (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;

public class SpellThrowableProjectile extends ThrowableProjectile implements ISpellEntity {
    public SpellThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    public LivingEntity getOwner() {
        Entity owner = this.m_19749_();
        return owner instanceof LivingEntity living ? living : null;
    }

    public void setOwner(LivingEntity owner) {
        this.m_5602_(owner);
    }
}

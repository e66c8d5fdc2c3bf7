// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.SurgingOrb (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;

public class SurgingOrb extends SpellHurtingProjectile {
    public SurgingOrb(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    private LivingEntity target;

    public LivingEntity getTarget() {
        return this.target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.LightProjectile (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;

public class LightProjectile extends SpellHurtingProjectile {
    public LightProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }
}

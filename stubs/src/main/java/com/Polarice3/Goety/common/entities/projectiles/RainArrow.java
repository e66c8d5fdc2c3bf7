// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.RainArrow (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

public class RainArrow extends AbstractArrow {
    public RainArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }
}

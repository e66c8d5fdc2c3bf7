// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.GroundProjectile (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GroundProjectile extends SpellEntity {
    public GroundProjectile(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.MagmaBomb (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MagmaBomb extends SpellThrowableProjectile {
    public MagmaBomb(EntityType<? extends SpellThrowableProjectile> type, Level level) {
        super(type, level);
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.ViciousTooth (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ViciousTooth extends SpellEntity {
    public ViciousTooth(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.util.MagicGround (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** One of Goety's spell entities; this add-on only names it as a mixin target. */
public class MagicGround extends Entity {
    public MagicGround(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }
}

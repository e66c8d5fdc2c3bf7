// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.neutral.TotemicWall (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.neutral;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TotemicWall extends AbstractMonolith {
    public TotemicWall(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }
}

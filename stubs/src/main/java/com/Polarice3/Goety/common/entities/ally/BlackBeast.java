// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.BlackBeast (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BlackBeast extends Summoned {
    public BlackBeast(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }
}

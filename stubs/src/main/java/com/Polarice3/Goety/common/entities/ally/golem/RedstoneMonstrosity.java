// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.golem.RedstoneMonstrosity (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally.golem;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RedstoneMonstrosity extends AbstractGolemServant {
    public RedstoneMonstrosity(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.golem.StoneMinistrosity (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally.golem;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class StoneMinistrosity extends AbstractGolemServant {
    public StoneMinistrosity(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.spider.BroodMotherServant (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally.spider;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BroodMotherServant extends AbstractSpiderServant {
    public BroodMotherServant(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }
}

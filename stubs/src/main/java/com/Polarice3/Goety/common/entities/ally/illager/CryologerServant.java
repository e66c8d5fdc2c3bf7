// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.illager.CryologerServant (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally.illager;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CryologerServant extends AbstractIllagerServant {
    public CryologerServant(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }
}

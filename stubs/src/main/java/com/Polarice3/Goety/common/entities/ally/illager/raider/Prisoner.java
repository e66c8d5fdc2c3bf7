// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.illager.raider.Prisoner (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally.illager.raider;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Prisoner extends AbstractIllagerServant {
    public Prisoner(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    public int mineTimes;
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.illager.raider.ModRavager (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally.illager.raider;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ModRavager extends Summoned {
    public ModRavager(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.hostile.illagers.HostileRedstoneMonstrosity (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.hostile.illagers;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class HostileRedstoneMonstrosity extends Monster {
    public HostileRedstoneMonstrosity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}

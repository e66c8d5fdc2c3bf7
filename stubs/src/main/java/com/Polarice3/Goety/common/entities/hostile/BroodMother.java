// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.hostile.BroodMother (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.hostile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class BroodMother extends Monster {
    public BroodMother(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}

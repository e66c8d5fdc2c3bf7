// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.boss.EnderKeeper (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.boss;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class EnderKeeper extends Monster {
    public EnderKeeper(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public int moddedInvul;
    private boolean intro;

    /** True while the keeper plays its intro. */
    public boolean isIntro() {
        return this.intro;
    }
}

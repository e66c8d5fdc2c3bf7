// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.boss.Apostle (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.boss;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Apostle extends Monster {
    public Apostle(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public int moddedInvul;
    public int obsidianInvul;
    private int titleNumber;
    private boolean settingUpSecond;

    /** True while the apostle prepares its second phase. */
    public boolean isSettingUpSecond() {
        return this.settingUpSecond;
    }

    /** Which of the apostle's titles it bears. */
    public int getTitleNumber() {
        return this.titleNumber;
    }

    public void setTitleNumber(int titleNumber) {
        this.titleNumber = titleNumber;
    }
}

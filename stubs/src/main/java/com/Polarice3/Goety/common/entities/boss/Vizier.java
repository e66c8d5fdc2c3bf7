// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.boss.Vizier (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.boss;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Vizier extends Monster {
    public Vizier(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public int moddedInvul;
    private int invulnerableTicks;

    public int getInvulnerableTicks() {
        return this.invulnerableTicks;
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ai.ModMeleeAttackGoal (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ai;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class ModMeleeAttackGoal extends Goal {
    public final PathfinderMob mob;

    protected ModMeleeAttackGoal(PathfinderMob mob) {
        this.mob = mob;
    }
}

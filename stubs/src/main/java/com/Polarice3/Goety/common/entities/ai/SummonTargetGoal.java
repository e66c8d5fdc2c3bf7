// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ai.SummonTargetGoal (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ai;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.utils.MobUtil;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;

public class SummonTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
    protected final Owned summoned;

    public SummonTargetGoal(Owned summoned) {
        this(summoned, target -> target instanceof Enemy && !MobUtil.areAllies(summoned, target));
    }

    public SummonTargetGoal(Owned summoned, Predicate<LivingEntity> predicate) {
        super(summoned, LivingEntity.class, 10, true, false, predicate);
        this.summoned = summoned;
    }
}

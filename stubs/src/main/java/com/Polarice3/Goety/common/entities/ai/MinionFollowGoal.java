// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ai.MinionFollowGoal (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ai;

import com.Polarice3.Goety.common.entities.neutral.Minion;
import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class MinionFollowGoal extends Goal {
    private final Minion minion;
    private final double speed;
    private final float startDistance;
    private final float stopDistance;
    private final boolean teleport;
    private LivingEntity owner;

    public MinionFollowGoal(Minion minion, double speed, float startDistance, float stopDistance, boolean teleport) {
        this.minion = minion;
        this.speed = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        this.teleport = teleport;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity living = this.minion.getTrueOwner();
        if (living == null || living.m_5833_() || this.minion.m_5448_() != null
                || this.minion.m_20280_(living) < (double) (this.startDistance * this.startDistance)) {
            return false;
        }
        this.owner = living;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return this.owner != null && this.minion.m_5448_() == null
                && this.minion.m_20280_(this.owner) > (double) (this.stopDistance * this.stopDistance);
    }

    @Override
    public void m_8041_() {
        this.owner = null;
    }

    @Override
    public void m_8037_() {
        if (this.owner == null) {
            return;
        }
        if (this.teleport && this.minion.m_20280_(this.owner) > 144.0D) {
            this.minion.m_6034_(this.owner.m_20185_(), this.owner.m_20188_(), this.owner.m_20189_());
            return;
        }
        Vec3 toward = this.owner.m_146892_().m_82546_(this.minion.m_20182_()).m_82541_().m_82490_(this.speed * 0.1D);
        this.minion.m_20256_(this.minion.m_20184_().m_82549_(toward));
        this.minion.m_21563_().m_24960_(this.owner, 10.0F, 10.0F);
    }
}

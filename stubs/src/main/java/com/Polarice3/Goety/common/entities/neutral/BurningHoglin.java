// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.neutral.BurningHoglin (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.neutral;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BurningHoglin extends Summoned {
    private boolean charging;
    private int windUpTime;
    private LivingEntity priorityTarget;
    private BlockPos priorityPos;
    private int priorityTime;
    private float explosionPower;
    private boolean spawnCancelled;

    public BurningHoglin(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    public boolean isSpawnCancelled() {
        return this.spawnCancelled;
    }

    public boolean isCharging() {
        return this.charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public int getWindUpTime() {
        return this.windUpTime;
    }

    public void setWindUpTime(int windUpTime) {
        this.windUpTime = windUpTime;
    }

    public LivingEntity getPriorityTarget() {
        return this.priorityTarget;
    }

    public void setPriorityTarget(LivingEntity priorityTarget) {
        this.priorityTarget = priorityTarget;
    }

    public BlockPos getPriorityPos() {
        return this.priorityPos;
    }

    public void setPriorityPos(BlockPos priorityPos) {
        this.priorityPos = priorityPos;
    }

    public int getPriorityTime() {
        return this.priorityTime;
    }

    public void setPriorityTime(int priorityTime) {
        this.priorityTime = priorityTime;
    }

    public float getExplosionPower() {
        return this.explosionPower;
    }

    public void setExplosionPower(float explosionPower) {
        this.explosionPower = explosionPower;
    }

    // The blast itself belongs to the engine; the hoglin is used up by it.
    public void explode(float power) {
        this.m_146870_();
    }

    public static class BHChargeGoal extends Goal {
        public static final int CHARGE_TIME = 40;
        protected final BurningHoglin hoglin;
        protected double minRange = 4.0D;
        protected int windup;
        protected LivingEntity chargeTarget;
        protected Vec3 chargePos = Vec3.f_82478_;
        protected boolean hasAttacked;
        protected int chargeTick;
        protected int coolDown;

        public BHChargeGoal(BurningHoglin hoglin) {
            this.hoglin = hoglin;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = this.hoglin.m_5448_();
            if (this.coolDown > 0) {
                --this.coolDown;
                return false;
            }
            return target != null && target.m_6084_() && this.hoglin.m_20280_(target) >= this.minRange * this.minRange;
        }

        @Override
        public boolean m_8045_() {
            return this.chargeTick < CHARGE_TIME && this.chargeTarget != null && this.chargeTarget.m_6084_();
        }

        @Override
        public void m_8056_() {
            this.chargeTarget = this.hoglin.m_5448_();
            this.chargeTick = 0;
            this.hasAttacked = false;
            if (this.chargeTarget != null) {
                this.chargePos = this.findChargePoint(this.hoglin, this.chargeTarget);
            }
        }

        @Override
        public void m_8041_() {
            this.chargeTarget = null;
            this.chargePos = Vec3.f_82478_;
            this.chargeTick = 0;
            this.windup = 0;
            this.hoglin.setCharging(false);
        }

        @Override
        public void m_8037_() {
            ++this.chargeTick;
            this.hoglin.m_20256_(this.chargePos);
        }

        protected Vec3 findChargePoint(Entity attacker, Entity target) {
            return target.m_20182_().m_82546_(attacker.m_20182_()).m_82541_();
        }
    }
}

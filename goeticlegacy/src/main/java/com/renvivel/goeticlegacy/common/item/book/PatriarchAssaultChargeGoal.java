/*
 * A charge goal for assault hoglins that eases the hoglin into its charge and explodes it only
 * after a complete charge at a target validTarget still accepts.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.neutral.BurningHoglin;
import com.Polarice3.Goety.utils.MobUtil;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Charge goal for assault hoglins: ramps up speed and explodes at the end of a full charge. */
final class PatriarchAssaultChargeGoal extends BurningHoglin.BHChargeGoal {
    PatriarchAssaultChargeGoal(BurningHoglin hoglin) {
        super(hoglin);
        // A minimum range of 0 lets the charge start however close the target is.
        this.minRange = 0.0D;
    }

    @Override
    public boolean m_8036_() {
        return PatriarchBookAssault.validTarget(this.hoglin, this.hoglin.m_5448_()) && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        // Continues only while the hoglin is present, the charge is short of CHARGE_TIME, its
        // current target is still the charge target, and that target stays valid and visible.
        return !this.hoglin.m_213877_()
                && this.chargeTick < CHARGE_TIME && this.hoglin.m_5448_() == this.chargeTarget
                && PatriarchBookAssault.validTarget(this.hoglin, this.chargeTarget)
                && this.hoglin.m_142582_(this.chargeTarget);
    }

    @Override
    public void m_8056_() {
        super.m_8056_();
        this.hoglin.m_21573_().m_26573_();
        this.faceTarget();
    }

    @Override
    public void m_8037_() {
        if (!this.m_8045_()) return;
        this.faceTarget();
        // Scales the horizontal charge vector by (chargeTick + 1) / 4, capped at 1: ticks 0, 1 and
        // 2 move at a quarter, a half and three quarters of full speed, and tick 3 onward at full
        // speed. The finally restores the full vector, so the ramp never compounds across ticks.
        Vec3 fullSpeed = this.chargePos;
        this.chargePos = new Vec3(
                fullSpeed.f_82479_ * Math.min(1.0D, (this.chargeTick + 1) / 4.0D),
                fullSpeed.f_82480_,
                fullSpeed.f_82481_ * Math.min(1.0D, (this.chargeTick + 1) / 4.0D));
        try {
            this.hoglin.setCharging(true);
            super.m_8037_();
        } finally {
            this.chargePos = fullSpeed;
        }
    }

    private void faceTarget() {
        if (this.chargeTarget == null) return;
        MobUtil.instaLook(this.hoglin, this.chargeTarget.m_20182_());
        this.hoglin.m_5618_(this.hoglin.m_146908_());
        this.hoglin.m_5616_(this.hoglin.m_146908_());
    }

    @Override
    protected Vec3 findChargePoint(Entity attacker, Entity target) {
        // Attacker and target share a position, so there is no direction to charge along.
        return attacker.m_20182_().m_82557_(target.m_20182_()) < 1.0E-8D
                ? Vec3.f_82478_
                : super.findChargePoint(attacker, target);
    }

    @Override
    public void m_8041_() {
        // Explodes only when the charge ran its full CHARGE_TIME and the target is still valid; a
        // charge cut short only resets.
        if (!this.hoglin.m_213877_() && this.chargeTick >= CHARGE_TIME
                && PatriarchBookAssault.validTarget(this.hoglin, this.chargeTarget)) {
            this.hoglin.explode(this.hoglin.getExplosionPower());
        }
        this.windup = 0;
        this.chargeTarget = null;
        this.chargePos = Vec3.f_82478_;
        this.hasAttacked = false;
        this.chargeTick = 0;
        this.coolDown = 0;
        this.hoglin.m_6858_(false);
        this.hoglin.setCharging(false);
        // Horizontal motion is zeroed so the hoglin does not slide on after the charge; vertical
        // motion is kept.
        if (!this.hoglin.m_213877_()) {
            Vec3 motion = this.hoglin.m_20184_();
            this.hoglin.m_20334_(0.0D, motion.f_82480_, 0.0D);
        }
    }
}

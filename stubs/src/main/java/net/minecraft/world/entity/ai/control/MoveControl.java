// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl (host type; only what the mod uses).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    protected float f_24979_;
    protected float f_24980_;
    protected Operation f_24981_ = Operation.WAIT;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    // The SRG and readable fields name the same state; setting a target writes both, and a target is
    // held while neither name has been reset.
    public boolean m_24995_() {
        return f_24981_ == Operation.MOVE_TO && operation == Operation.MOVE_TO;
    }

    public boolean hasWanted() {
        return m_24995_();
    }

    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speed;
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        if (f_24981_ != Operation.JUMPING) {
            f_24981_ = Operation.MOVE_TO;
            operation = Operation.MOVE_TO;
        }
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        m_6849_(x, y, z, speed);
    }

    public void m_8126_() {
        tick();
    }

    /**
     * Walks towards the wanted position; where it is higher than the mob's step and within about a block, the mob
     * jumps (it jumps only in the tick that asks, as the game's jump control lets it) and keeps going until it lands.
     */
    public void tick() {
        f_24974_.m_6862_(false);
        if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            operation = Operation.WAIT;
            double dx = f_24975_ - f_24974_.m_20185_();
            double dz = f_24977_ - f_24974_.m_20189_();
            if (dx * dx + dz * dz >= 2.5E-7D) {
                float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
                f_24974_.m_146922_(m_24991_(f_24974_.m_146908_(), yaw, 90.0F));
                f_24974_.m_7910_((float) (f_24978_ * f_24974_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)));
                if (f_24976_ - f_24974_.m_20186_() > f_24974_.m_274421_()
                        && dx * dx + dz * dz < Math.max(1.0F, f_24974_.m_20205_())) {
                    f_24974_.m_6862_(true);
                    f_24981_ = Operation.JUMPING;
                    operation = Operation.JUMPING;
                }
            } else {
                f_24974_.m_21564_(0.0F);
            }
        } else if (f_24981_ == Operation.JUMPING) {
            f_24974_.m_7910_((float) (f_24978_ * f_24974_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)));
            if (f_24974_.m_20096_()) {
                f_24981_ = Operation.WAIT;
                operation = Operation.WAIT;
            }
        } else if (f_24981_ == Operation.STRAFE) {
            f_24981_ = Operation.WAIT;
            operation = Operation.WAIT;
        } else {
            f_24974_.m_21564_(0.0F);
        }
    }

    protected float m_24991_(float current, float target, float maxChange) {
        float delta = target - current;
        delta %= 360.0F;
        if (delta >= 180.0F) {
            delta -= 360.0F;
        }
        if (delta < -180.0F) {
            delta += 360.0F;
        }
        delta = Math.max(-maxChange, Math.min(maxChange, delta));
        float result = current + delta;
        if (result < 0.0F) {
            result += 360.0F;
        } else if (result > 360.0F) {
            result -= 360.0F;
        }
        return result;
    }

    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }
}

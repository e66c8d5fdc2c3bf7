// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl (host type; only what the mod uses).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob f_24937_;
    protected float f_24938_;
    protected float f_24939_;
    protected int f_186068_;
    protected double f_24941_;
    protected double f_24942_;
    protected double f_24943_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24946_(double x, double y, double z) {
        // This stub fixes the turn speed and pitch limit at 10 and 40, while the game asks the mob
        // for its own head turn speed and maximum head pitch.
        m_24950_(x, y, z, 10.0F, 40.0F);
    }

    public void m_24950_(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.f_24941_ = x;
        this.f_24942_ = y;
        this.f_24943_ = z;
        this.f_24938_ = yMaxRotSpeed;
        this.f_24939_ = xMaxRotAngle;
        this.f_186068_ = 2;
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        m_24950_(x, y, z, yMaxRotSpeed, xMaxRotAngle);
    }

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        m_24960_(entity, yMaxRotSpeed, xMaxRotAngle);
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.HellBlast (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;

public class HellBlast extends SpellHurtingProjectile {
    public HellBlast(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    public HellBlast(double x, double y, double z, double xPower, double yPower, double zPower, Level level) {
        this(ModEntityType.HELL_BLAST.get(), level);
        this.m_7678_(x, y, z, this.m_146908_(), this.m_146909_());
        this.setPower(xPower, yPower, zPower);
    }

    private int fiery;

    public int getFiery() {
        return this.fiery;
    }

    public void setFiery(int fiery) {
        this.fiery = fiery;
    }

    private float radius;

    public float getRadius() {
        return this.radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}

// Stand-in for the Goety mod's com.Polarice3.Goety.utils.SpellExplosion (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A damage-only blast: building one hurts every entity in its radius, weaker towards the edge. */
public class SpellExplosion {
    public SpellExplosion(Level level, Entity source, DamageSource damageSource, BlockPos pos, float radius, float damage) {
        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 0.5D;
        double z = pos.m_123343_() + 0.5D;
        Vec3 center = new Vec3(x, y, z);
        for (Entity target : explosionRangeEntities(level, source, x, y, z, radius)) {
            double distance = Math.sqrt(target.m_20182_().m_82557_(center));
            double falloff = radius <= 0.0F ? 0.0D : 1.0D - distance / radius;
            if (falloff > 0.0D) {
                this.explodeHurt(target, damageSource, x, y, z, 1.0D, (float) (damage * falloff));
            }
        }
    }

    public static List<Entity> explosionRangeEntities(Level level, Entity source, double x, double y, double z, float radius) {
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        return level.m_6249_(source, area, entity -> entity.m_20182_().m_82531_(x, y, z) <= (double) (radius * radius));
    }

    public void explodeHurt(Entity target, DamageSource source, double x, double y, double z, double seen, float amount) {
        target.m_6469_(source, amount);
        MobUtil.push(target, (target.m_20185_() - x) * 0.1D * seen, 0.1D * seen, (target.m_20189_() - z) * 0.1D * seen);
    }
}

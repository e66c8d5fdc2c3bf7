// Stand-in for Minecraft's net.minecraft.world.entity.ai.util.DefaultRandomPos (host type; only what the mod uses).
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

// Picks a random spot within the given ranges around the mob (the stand-in does no pathing checks).
public class DefaultRandomPos {
    public static Vec3 m_148407_(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 avoid) {
        Vec3 away = mob.m_20182_().m_82546_(avoid);
        return towards(mob, horizontalRange, verticalRange, away);
    }

    /**
     * maxAngle is ignored: the spot lies on the line toward the target, not anywhere within that
     * angle as in the game.
     */
    public static Vec3 m_148412_(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 target,
                                 double maxAngle) {
        Vec3 direction = target.m_82492_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
        return towards(mob, horizontalRange, verticalRange, direction);
    }

    private static Vec3 towards(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 direction) {
        Vec3 flat = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (flat.m_82556_() < 1.0E-7D) {
            return m_148403_(mob, horizontalRange, verticalRange);
        }
        RandomSource random = mob.m_217043_();
        Vec3 step = flat.m_82541_().m_82490_(1 + random.m_188503_(Math.max(1, horizontalRange)));
        double y = mob.m_20186_() + random.m_188503_(2 * verticalRange + 1) - verticalRange;
        return new Vec3(Math.floor(mob.m_20185_() + step.f_82479_) + 0.5D, Math.floor(y),
                Math.floor(mob.m_20189_() + step.f_82481_) + 0.5D);
    }

    /**
     * Never null here; the game's gives null when no try finds a walkable spot.
     */
    public static Vec3 m_148403_(PathfinderMob mob, int horizontalRange, int verticalRange) {
        RandomSource random = mob.m_217043_();
        double x = mob.m_20185_() + random.m_188503_(2 * horizontalRange + 1) - horizontalRange;
        double y = mob.m_20186_() + random.m_188503_(2 * verticalRange + 1) - verticalRange;
        double z = mob.m_20189_() + random.m_188503_(2 * horizontalRange + 1) - horizontalRange;
        return new Vec3(Math.floor(x) + 0.5D, Math.floor(y), Math.floor(z) + 0.5D);
    }
}

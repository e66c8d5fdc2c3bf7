// Stand-in for Minecraft's net.minecraft.world.entity.ai.util.LandRandomPos (host type; only what the mod uses).
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

// Picks a random spot within the given ranges that stands on a non-air block; null when the tries miss.
public class LandRandomPos {
    public static Vec3 m_148488_(PathfinderMob mob, int horizontalRange, int verticalRange) {
        RandomSource random = mob.m_217043_();
        for (int i = 0; i < 10; i++) {
            BlockPos pos = BlockPos.m_274561_(
                    mob.m_20185_() + random.m_188503_(2 * horizontalRange + 1) - horizontalRange,
                    mob.m_20186_() + random.m_188503_(2 * verticalRange + 1) - verticalRange,
                    mob.m_20189_() + random.m_188503_(2 * horizontalRange + 1) - horizontalRange);
            if (mob.m_9236_().m_8055_(pos).m_60795_() && !mob.m_9236_().m_8055_(pos.m_7495_()).m_60795_()) {
                return Vec3.m_82539_(pos);
            }
        }
        return null;
    }
}

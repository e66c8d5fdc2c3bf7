// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder (host type; only what the mod uses).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border around a centre; a new border has the vanilla maximum size, centred on 0,0. */
public class WorldBorder {
    private static final double MAX_COORDINATE = 2.9999984E7;
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double m_61955_() {
        return Math.max(centerX - size / 2.0, -MAX_COORDINATE);
    }

    public double m_61956_() {
        return Math.max(centerZ - size / 2.0, -MAX_COORDINATE);
    }

    public double m_61957_() {
        return Math.min(centerX + size / 2.0, MAX_COORDINATE);
    }

    public double m_61958_() {
        return Math.min(centerZ + size / 2.0, MAX_COORDINATE);
    }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }

    public boolean isWithinBounds(AABB box) {
        return m_61935_(box);
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_()
                && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_();
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor (host type; only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    default int getHeight() {
        return m_141928_();
    }

    default int getMinBuildHeight() {
        return m_141937_();
    }

    default int getMaxBuildHeight() {
        return m_151558_();
    }

    default boolean m_151570_(BlockPos pos) {
        return m_151562_(pos.m_123342_());
    }

    default boolean m_151562_(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    default int m_151559_() {
        return m_151561_() - m_151560_();
    }

    default int m_151560_() {
        return Math.floorDiv(m_141937_(), 16);
    }

    default int m_151561_() {
        return Math.floorDiv(m_151558_() - 1, 16) + 1;
    }

    default int m_151564_(int y) {
        return Math.floorDiv(y, 16) - m_151560_();
    }

    default int m_151568_(int sectionIndex) {
        return sectionIndex + m_151560_();
    }
}

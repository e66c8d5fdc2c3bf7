// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel (host type; only what the mod uses).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_();
}

// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine (host type; only what the mod uses).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** Works out light levels; the stand-in keeps no light data, so a check has nothing to update. */
public class LevelLightEngine {
    public void m_7174_(BlockPos pos) {
    }
}

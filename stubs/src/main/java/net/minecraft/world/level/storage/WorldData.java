// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData (host type; the saved settings of a world).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    WorldOptions m_246337_();
}

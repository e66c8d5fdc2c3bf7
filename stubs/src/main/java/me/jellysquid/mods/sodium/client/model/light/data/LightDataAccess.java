// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.model.light.data;

import net.minecraft.core.BlockPos;

/** A cache of packed light data by block position; the renderer supplies it. */
public abstract class LightDataAccess {
    public abstract int get(BlockPos pos);
}

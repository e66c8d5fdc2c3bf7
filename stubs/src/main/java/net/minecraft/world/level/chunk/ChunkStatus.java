// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkStatus (host type; only what the mod uses).
package net.minecraft.world.level.chunk;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The generation steps a chunk goes through, in order. */
public class ChunkStatus {
    public static final ChunkStatus f_62315_ = register("structure_starts", 1);
    public static final ChunkStatus f_62322_ = register("features", 8);
    public static final ChunkStatus f_62326_ = register("full", 12);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    private static ChunkStatus register(String name, int index) {
        return Registry.m_122965_(BuiltInRegistries.f_256940_, new ResourceLocation(name), new ChunkStatus(name, index));
    }

    public boolean m_62427_(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        // Gives the bare name, such as full, while Minecraft gives the registry key, such as
        // minecraft:full.
        return name;
    }
}

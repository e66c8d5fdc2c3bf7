// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions (host type; the world's generation options).
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) {
        this.seed = seed;
    }

    public long m_245499_() {
        return seed;
    }
}

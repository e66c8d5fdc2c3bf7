// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate (host type; only what the mod uses).
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples the climate noise of a world; the stand-in generates no terrain, so it holds nothing. */
    public static class Sampler {
    }
}

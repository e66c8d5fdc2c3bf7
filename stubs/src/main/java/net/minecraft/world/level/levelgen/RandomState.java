// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState (host type; only what the mod uses).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The noise state a world generates with. */
public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    public Climate.Sampler m_224579_() {
        return sampler;
    }
}

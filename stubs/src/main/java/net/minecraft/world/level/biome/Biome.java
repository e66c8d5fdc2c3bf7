// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (host type; only what the mod uses).
package net.minecraft.world.level.biome;

public class Biome {
    private final BiomeSpecialEffects specialEffects;

    public Biome(BiomeSpecialEffects specialEffects) {
        this.specialEffects = specialEffects;
    }

    public BiomeSpecialEffects m_47557_() {
        return specialEffects;
    }
}

// Stand-in for net.minecraft.world.level.levelgen.synth.ImprovedNoise (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.synth;

public class ImprovedNoise {
}

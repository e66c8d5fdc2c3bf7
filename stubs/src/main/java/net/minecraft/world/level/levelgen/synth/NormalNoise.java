// Stand-in for net.minecraft.world.level.levelgen.synth.NormalNoise (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
}

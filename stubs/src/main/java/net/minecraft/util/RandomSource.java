// Stand-in for net.minecraft.util.RandomSource (host/library type; only what the mod uses).
package net.minecraft.util;

public class RandomSource {
}

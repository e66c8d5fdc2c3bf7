// Stand-in for net.minecraft.util.FastColor (host/library type; only what the mod uses).
package net.minecraft.util;

public class FastColor {
}

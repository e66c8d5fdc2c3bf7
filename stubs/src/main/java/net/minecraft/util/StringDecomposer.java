// Stand-in for net.minecraft.util.StringDecomposer (host/library type; only what the mod uses).
package net.minecraft.util;

public class StringDecomposer {
}

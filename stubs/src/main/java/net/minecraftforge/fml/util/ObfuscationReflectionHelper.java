// Stand-in for net.minecraftforge.fml.util.ObfuscationReflectionHelper (host/library type; only what the mod uses).
package net.minecraftforge.fml.util;

public class ObfuscationReflectionHelper {
}

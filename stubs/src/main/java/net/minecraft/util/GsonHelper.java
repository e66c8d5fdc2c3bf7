// Stand-in for net.minecraft.util.GsonHelper (host/library type; only what the mod uses).
package net.minecraft.util;

public class GsonHelper {
}

// Stand-in for net.minecraft.Util (host/library type; only what the mod uses).
package net.minecraft;

public class Util {
}

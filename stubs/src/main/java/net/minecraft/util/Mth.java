// Stand-in for net.minecraft.util.Mth (host/library type; only what the mod uses).
package net.minecraft.util;

public class Mth {
}

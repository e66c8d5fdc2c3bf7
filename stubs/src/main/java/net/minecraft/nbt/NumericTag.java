// Stand-in for net.minecraft.nbt.NumericTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class NumericTag {
}

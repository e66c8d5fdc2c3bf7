// Stand-in for net.minecraft.nbt.DoubleTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class DoubleTag {
}

// Stand-in for net.minecraft.nbt.IntArrayTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class IntArrayTag {
}

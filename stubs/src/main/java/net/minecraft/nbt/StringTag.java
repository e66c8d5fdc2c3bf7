// Stand-in for net.minecraft.nbt.StringTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class StringTag {
}

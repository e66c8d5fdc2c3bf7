// Stand-in for net.minecraft.nbt.ListTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class ListTag {
}

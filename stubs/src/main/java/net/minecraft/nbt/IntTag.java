// Stand-in for net.minecraft.nbt.IntTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class IntTag {
}

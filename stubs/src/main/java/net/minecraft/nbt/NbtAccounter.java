// Stand-in for net.minecraft.nbt.NbtAccounter (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class NbtAccounter {
}

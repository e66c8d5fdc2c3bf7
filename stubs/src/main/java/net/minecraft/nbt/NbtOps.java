// Stand-in for net.minecraft.nbt.NbtOps (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class NbtOps {
}

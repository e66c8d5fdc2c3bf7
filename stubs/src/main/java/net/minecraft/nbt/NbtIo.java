// Stand-in for net.minecraft.nbt.NbtIo (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class NbtIo {
}
